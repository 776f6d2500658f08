/*
 * Shows the user's Facebook friends in a list and returns the chosen friend's uid to the calling
 * activity. On resume the list is filled from a private preferences file that maps name to uid. If
 * that file is empty, or the user picks Reload, a Loading thread calls friends.get and then
 * users.getInfo through FacebookService, stores each square picture in the image cache and writes
 * the names back to preferences. It then posts this activity to mHandler so that run() copies
 * loadedList into friendsList on the UI thread. The adapter reads friendsList and the image cache
 * directly.
 */
package com.galdador.android.sns.services;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.android.sns.ImageCache;
import com.galdador.android.sns.SocialNetwork;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAccount extends ListActivity implements Runnable{
	private final static String TAG = "FACEBOOK_ACCOUNT";
	private final static String PREFERENCE_NAME = "FacebookAccount";
	/**
	 * Each loadPhoto call allocates one buffer of this size and reads the whole picture into it
	 * before copying.
	 */
	private static int BUFFER_SIZE = 2 * 1024 * 1024;
	
	private static final int MENU_RELOAD = Menu.FIRST;
	private final static byte mutex[] = new byte[0]; 

	/**
	 * Read in init() from FacebookService's preferences; null if nothing was stored there.
	 */
	private String sessionKey;
	private String secretKey;
	private ArrayList<Item> friendsList;
	/** Filled by the loading thread; run() moves it into friendsList on the UI thread. */
	private ArrayList<Item> loadedList;
	private Handler mHandler;
	
	private ProgressDialog progressDialog;

	private AccountAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_account);
		
		friendsList = new ArrayList<Item>();
		
		// Runs before onResume, so the keys are set before any load can start.
		init();
		adapter = new AccountAdapter();
		setListAdapter(adapter);
		
		// Created on the UI thread, so everything posted to it from the loading thread runs there.
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Saved friends mean no network request; the server is only contacted when nothing is
		// saved.
		if (!loadFromPreference())
			startLoad();
	}
	private void init() {
		SharedPreferences pref = getSharedPreferences(FacebookService.PREFERENCE_NAME, MODE_PRIVATE);
		sessionKey = pref.getString(FacebookService.SESSION_KEY, null);
		secretKey = pref.getString(FacebookService.SECRET_KEY, null);
		
	}
	@Override
	public void run() {
		// Only reached through mHandler.post in endLoad, after loadedList is complete.
		friendsList.clear();
		friendsList.addAll(loadedList);
		adapter.notifyDataSetChanged();
	}
	
	private void getFriends() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "friends.get");
		params = FacebookService.addBasicParameters(params, sessionKey, secretKey);
		// friends.get returns a JSON array of uids, for example [11,22,33]; the substring below
		// turns it into "11,22,33" for the uids parameter.
		String jsonString = FacebookService.doGet(params);

		// remove square bracket
		jsonString = jsonString.substring(1, jsonString.length() - 1);

		// The same map is reused for the second call, so the first call's entries are cleared
		// first and the basic parameters are added again.
		params.clear();
		params.put("method", "users.getInfo");
		params.put("uids", jsonString);
		params.put("fields", "uid,name,pic_square");
		
		jsonString = FacebookService.doGet(FacebookService.addBasicParameters(params, sessionKey, secretKey));
		
		try {
			JSONArray      jsonArray = new JSONArray(jsonString);
			int size = jsonArray.length();
			for( int i=0 ; i<size ; i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				// A missing uid, name or pic_square key throws JSONException, which ends the loop
				// but keeps the items already added.
				String uid = obj.getString("uid");
				String name = obj.getString("name");
				String pic = obj.getString("pic_square");
				Log.i(TAG, name+" "+pic);
				Item item = new Item(uid, name);
				// The item is added before its picture is fetched, so a failed download still
				// lists the friend, shown without a photo.
				loadedList.add(item);
				byte[] picture = loadPhoto(pic);
				Log.i(TAG, "uid : "+uid);
				if (picture != null) {
					// The cache entry is keyed by the uid parsed as a long plus type 4; startLoad
					// and getView look pictures up with the same pair.
					ImageCache imageCache = new ImageCache(Long.parseLong(uid), 4, picture);
					SocialNetwork.ImgCache.addImageCache(getContentResolver(), imageCache);
				} 
					
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position indexes friendsList directly; the result carries the service name and the uid.
		Item item = friendsList.get(position);
		String uid = item.uid;
		Intent intent = new Intent();
		intent.putExtra("service", FacebookService.mServiceInfo.mName);
		intent.putExtra("data", uid);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_RELOAD, 0, R.string.reload);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case MENU_RELOAD:
			startLoad();
			result = true;
			break;
		}
		return result;
	}
	
	private void startLoad() {
		Log.i(TAG, "start load");
		// Removes the first cached type-4 picture of every listed friend so the reload fetches
		// fresh ones.
		int size = friendsList.size();
		for (int i = 0; i < size; i++) {
			Item item = friendsList.get(i);
			long id = Long.parseLong(item.uid);
			ArrayList<ImageCache> list = SocialNetwork.ImgCache.getImageCache(getContentResolver(),  id, 4);
			if (list.size() > 0)
				SocialNetwork.ImgCache.removeImageCache(getContentResolver(), list.get(0));

		}
		// The list stays empty on screen until run() fills it after the load.
		friendsList.clear();
		adapter.notifyDataSetChanged();
		// A fresh list must exist before the thread starts, because getFriends appends to it.
		loadedList = new ArrayList<Item>();

		String loading = getString(R.string.loading);

		// Dismissed in endLoad once the thread has saved its results.
		progressDialog = ProgressDialog.show(FacebookAccount.this, "", loading);

		new Loading().start();
	}
	
	private boolean loadFromPreference() {
		boolean result = false;

		SharedPreferences pref = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
		// Keys are friend names and values are uids, as written by endLoad; two friends with the
		// same name share one key, so only one of them survives.
		Map<String, String> accounts = (Map) pref.getAll();

		if (accounts.size() > 0) {
			Set<String> keys = accounts.keySet();

			// saved entries replace what is already listed
			friendsList.clear();
			// The listed order follows the key set, not the order of the server response.
			String[] names = keys.toArray(new String[] {});
			for (int i = 0; i < names.length; i++) {
				String uid = accounts.get(names[i]);
				Item item = new Item(uid, names[i]);
				friendsList.add(item);
			}

			result = true;
		}

		return result;
	}

	
	private void endLoad() {
		SharedPreferences pref = getSharedPreferences(FacebookAccount.PREFERENCE_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Clearing first makes the saved file match this load exactly; friends missing from the
		// new response are dropped.
		editor.clear();
		
		for( int i = 0, size = loadedList.size() ; i < size ; i++ ){
			Item item = loadedList.get(i);

			// If two friends share a name, the later uid overwrites the earlier one.
			editor.putString(item.name, item.uid);
		}
		editor.commit();

		// The list update and adapter refresh are posted through the handler so that run() executes
		// on the thread that created it in onCreate.
		mHandler.post(this);
		progressDialog.dismiss();
	}

	private class Loading extends Thread {
		public void run() {
			getFriends();
			
			// Runs even when getFriends stopped on a JSON error, so a partial list is saved and
			// shown.
			endLoad();
		}
	}

	private class Item {
		public String name;
		public String uid;
		
		public Item(String uid, String name) {
			this.name = name;
			this.uid = uid;
		}
	}
	
	private class AccountAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public AccountAdapter() {
			mInflater = LayoutInflater.from(FacebookAccount.this);
		}

		@Override
		public int getCount() {
			return friendsList.size();
		}

		@Override
		public Item getItem(int position) {
			return friendsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the uid; onListItemClick reads the uid from
			// friendsList.
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.facebook_account_list_item, null);
			
			ImageView photo = (ImageView)convertView.findViewById(R.id.photo);
			TextView name = (TextView)convertView.findViewById(R.id.name);
			
			Item item = friendsList.get(position);
			String uid = item.uid;
			long id =  Long.parseLong(uid);
			ArrayList<ImageCache> list = SocialNetwork.ImgCache.getImageCache(getContentResolver(),  id, 4);
			// Rows are recycled, so the image is set to null when there is no cached picture;
			// otherwise the previous friend's photo would stay visible.
			if (list.size() > 0) {
				byte[] blob = list.get(0).mData;
				Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				photo.setImageBitmap(bitmap);
			}
			else
				photo.setImageBitmap(null);
			
			name.setText( item.name);
			
			return convertView;
		}
	}
	
	/**
	 * Downloads the URL into a byte array of exactly the bytes read, or returns null when the URL
	 * is malformed or an IOException occurs. Being static and synchronized, calls run one at a
	 * time.
	 */
	public synchronized static byte [] loadPhoto(String picStr) {
		Log.i(TAG, "[loadPhoto] start");
        int n = 0;
        byte [] data = null;
        byte[] buffer = new byte[BUFFER_SIZE];
        HttpURLConnection conn = null;

        try {
			URL url = new URL(picStr);
			conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            BufferedInputStream bufferedStream = new BufferedInputStream(is);
            
            Log.i(TAG, "available : "+bufferedStream.available());
            Log.i(TAG, "buffer : "+buffer.length);
            int len=0;
            // Each read continues at offset len, so the bytes build up in order until end of
            // stream; a 5,000-byte picture ends with len equal to 5,000.
            while (( n = bufferedStream.read(buffer, len, buffer.length-len)) != -1) {
            	len += n;
            }
            
            // Copies only the first len bytes, so the returned array is sized to the picture and
            // not to the buffer.
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer, 0, len);
            data = new byte[len];
            bais.read(data, 0, len);

            bais.close();


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		Log.i(TAG, "[loadPhoto] finish");
		
		return data;
	}

	
}
