/*
 * Links the user's Facebook friends to local contacts by name and records one status entry for
 * each match. onResume starts a worker thread running run(). The worker fetches the friend list
 * through two API calls, collects local contacts that have no status record for this service yet,
 * and compares every friend against those contact names. The worker reports progress only by
 * posting message codes to mHandler, which updates the views on the main thread. currentRecord and
 * friends are kept in the saved-instance bundle, so a restarted worker skips the fetch and resumes
 * at the saved friend, while onDestroy clears runSync to stop it.
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.SocialNetwork;
import com.galdador.android.sns.StatusItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSync extends Activity implements Runnable, View.OnClickListener {
	public static final String TAG = "FACEBOOK";

	/**
	 * Non-null while a worker is running; run() resets it to null after a full pass, and onResume
	 * only starts a thread when it is null.
	 */
	private Thread mThread = null;
	private ArrayList<Contact> friends = null;
	private int serviceId;
	private String sessionKey, secretKey;
	/**
	 * currentRecord is the 1-based position of the friend being matched and doubles as the resume
	 * point; totalRecord is the friend count that run() sets.
	 */
	private int totalRecord, currentRecord = 1;
	/**
	 * runSync is cleared by onDestroy to stop the worker; matchDone is set once every friend has
	 * been compared.
	 */
	private boolean runSync = true, matchDone = false;

	private TextView statusText;
	private ProgressBar progressBar;
	private Button cancelButton;
	private static final int UPDATE_STATUS_MSG = 0;
	private static final int PROGRESS_START_MSG = 1;
	private static final int PROGRESS_STOP_MSG = 2;

	/**
	 * Created on the main thread, so handleMessage touches the views there while the worker only
	 * sends a message code. The status text is read from the fields when the message is handled,
	 * e.g. friend 3 of 40 shows 3/40.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_STATUS_MSG) {
				statusText.setText(currentRecord + "/" + totalRecord);
			} else if (msg.what == PROGRESS_START_MSG) {
				progressBar.setVisibility(View.VISIBLE);
			} else if (msg.what == PROGRESS_STOP_MSG) {
				progressBar.setVisibility(View.INVISIBLE);
				// The cancel button becomes the done button once the pass ends; onClick still just
				// finishes the activity.
				cancelButton.setText(R.string.done);
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.facebook_sync);
		// Must run before onResume starts the worker, since run() needs serviceId and the stored
		// keys.
		init();
		statusText = (TextView) findViewById(R.id.status);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Once a full pass has finished, coming back to the activity does not start another sync,
		// nor does coming back while one is still running.
		if (matchDone == false && mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentRecord", currentRecord);
		// Keeping friends lets run() skip refetching the list, and currentRecord makes the loop
		// restart at the same friend, which is compared again from its first contact.
		outState.putParcelableArrayList("friends", friends);
		outState.putParcelable("statusText", statusText.onSaveInstanceState());
		outState.putParcelable("progressBar", progressBar.onSaveInstanceState());
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentRecord = savedInstanceState.getInt("currentRecord");
		friends = savedInstanceState.getParcelableArrayList("friends");
		statusText.onRestoreInstanceState(savedInstanceState.getParcelable("statusText"));
		progressBar.onRestoreInstanceState(savedInstanceState.getParcelable("progressBar"));
	}

	public void onDestroy() {
		super.onDestroy();
		// The worker checks this before each name comparison and returns at once, leaving
		// matchDone false and never sending the stop message.
		runSync = false;
	}

	private void init() {
		// The Facebook ServiceItem supplies the id that new status records are tagged with; both
		// keys are null when they are not stored in preferences.
		ServiceItem info = SocialNetwork.Services.getServiceByName(getContentResolver(), "Facebook");
		serviceId = info.mId;
		SharedPreferences settings = this.getSharedPreferences(FacebookService.PREFERENCE_NAME, MODE_PRIVATE);
		sessionKey = settings.getString(FacebookService.SESSION_KEY, null);
		secretKey = settings.getString(FacebookService.SECRET_KEY, null);
	}

	public void run() {
		Message msg = new Message();
		msg.what = PROGRESS_START_MSG;
		mHandler.sendMessage(msg);
		// Null only on a first run; after a restore the saved list is reused.
		if (friends == null) {
			friends = getFriends();
		}
		// Rebuilt on every run, so contacts linked by an earlier pass are left out.
		Map<String, String> contacts = getLocalContactsWithNoFacebook();
		String[] keys = contacts.keySet().toArray(new String[0]);
		totalRecord = friends.size();
		// Starts at the saved position, e.g. currentRecord 5 from a restored bundle starts at
		// index 4 and skips the first four friends.
		for (int i = currentRecord - 1; i < totalRecord; i++) {
			currentRecord = i + 1;
			Message msg1 = new Message();
			msg1.what = UPDATE_STATUS_MSG;
			mHandler.sendMessage(msg1);
			Contact contact = friends.get(i);
			for (int j = 0; j < keys.length; j++) {
				if (!runSync)
					return;
				if (!contact.compare(keys[j]))
					continue;
				Log.i(TAG, "[Matched] " + contact.getName() + "->" + keys[j]);
				String userName = contact.getUid();
				// The map value is the contact's _ID column as text.
				int contactId = Integer.parseInt(contacts.get(keys[j]));
				StatusItem item = new StatusItem(contactId, serviceId);
				item.setUserName(userName);
				SocialNetwork.Status.addStatusRecord(getContentResolver(), item);
				// Stops at the first matching name, so each friend is linked to at most one local
				// contact.
				break;
			}
		}
		// Only reached when the loop completes; onResume then never starts another pass.
		matchDone = true;
		Message msg2 = new Message();
		msg2.what = PROGRESS_STOP_MSG;
		mHandler.sendMessage(msg2);
		mThread = null;
	}

	/**
	 * Returns display name mapped to contact id for each local contact that has no status record
	 * for this service, and leaves out contacts without a name. Names are map keys, so when two
	 * contacts share a name the later row's id replaces the earlier one.
	 */
	private Map<String, String> getLocalContactsWithNoFacebook() {
		Map<String, String> contacts = new HashMap<String, String>();
		String[] proj = new String[] { Contacts.People._ID, Contacts.People.NAME };
		Cursor cursor = getContentResolver().query(Contacts.People.CONTENT_URI, proj, null, null, null);
		int idColumn = cursor.getColumnIndex(Contacts.People._ID);
		int nameColumn = cursor.getColumnIndex(Contacts.People.NAME);
		while (cursor.moveToNext()) {
			boolean found = false;
			String id = cursor.getString(idColumn);
			String name = cursor.getString(nameColumn);
			ArrayList<StatusItem> items = SocialNetwork.Status.getStatusWithContactId(getContentResolver(),
					Integer.parseInt(id));
			for (StatusItem item : items) {
				if (item.mServiceId == serviceId) {
					found = true;
					break;
				}
			}
			if (!found) {
				Log.i(TAG, "[name] " + name);
				if (name != null)
					contacts.put(name, id);
			}
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Calls friends.get for the friend uids, then users.getInfo for their names, and builds one
	 * Contact per returned user. On a JSONException the list holds only the users parsed before
	 * the error.
	 */
	private ArrayList<Contact> getFriends() {
		ArrayList<Contact> output = new ArrayList<Contact>();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "friends.get");
		params = FacebookService.addBasicParameters(params, sessionKey, secretKey);
		String json = FacebookService.doGet(params);
		// Drops the first and last characters, the brackets of the returned JSON array, leaving a
		// comma-separated uid list, e.g. [11,22] becomes 11,22.
		json = json.substring(1, json.length() - 1);
		params.clear();
		params.put("method", "users.getInfo");
		params.put("uids", json);
		params.put("fields", "uid,first_name,last_name,name");
		json = FacebookService.doGet(FacebookService.addBasicParameters(params, sessionKey, secretKey));
		try {
			JSONArray users = new JSONArray(json);
			int size = users.length();
			for (int idx = 0; idx < size; idx++) {
				JSONObject user = users.getJSONObject(idx);
				String uid = user.getString("uid");
				String fname = user.getString("first_name");
				String lname = user.getString("last_name");
				Contact contact = new Contact(uid, fname, lname);
				output.add(contact);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return output;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		}
	}

	/**
	 * Parcelable so that the friend list can be stored in the saved-instance bundle.
	 */
	private static class Contact implements Parcelable {

		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			public Contact createFromParcel(Parcel in) {
				return new Contact(in);
			}

			public Contact[] newArray(int size) {
				return new Contact[size];
			}
		};

		String uid;
		/**
		 * The normalized name in both orders, first+last and last+first, which compare() matches
		 * against.
		 */
		String combination1;
		String combination2;
		String name;

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(uid);
			dest.writeString(combination1);
			dest.writeString(combination2);
			dest.writeString(name);
		}

		public Contact(Parcel in) {
			uid = in.readString();
			combination1 = in.readString();
			combination2 = in.readString();
			name = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public Contact(String uid, String fname, String lname) {
			this.uid = uid;
			this.name = fname + " " + lname;
			// format lowercases the name and removes hyphens and spaces, e.g. Mary-Ann and Smith
			// give maryannsmith and smithmaryann.
			String fname1 = format(fname);
			String lname1 = format(lname);
			combination1 = fname1.concat(lname1);
			combination2 = lname1.concat(fname1);
		}

		public String toString() {
			return uid + ", " + combination1 + ", " + combination2 + ", " + name;
		}

		public String getUid() {
			return this.uid;
		}

		public String getName() {
			return name;
		}

		// Matches a local contact name against both first/last name orders
		public boolean compare(String name) {
			String[] list = { null, null, null };
			// Splits on semicolons or spaces and builds up to three candidates: all tokens in
			// order, the last token moved to the front, and the first token moved to the end. For
			// Mary Ann Smith that gives MaryAnnSmith, SmithMaryAnn and AnnSmithMary; a
			// single-token name yields only itself.
			String[] tokens = name.split(";| ");
			if (tokens.length == 1) {
				list[0] = tokens[0];
			} else {
				int i;
				String s1, s2;
				s1 = "";
				for (i = 0; i < tokens.length - 1; i++)
					s1 = s1.concat(tokens[i]);
				s2 = tokens[tokens.length - 1];
				list[0] = s1.concat(s2);
				list[1] = s2.concat(s1);
				s1 = tokens[0];
				s2 = "";
				for (i = 1; i < tokens.length; i++)
					s2 = s2.concat(tokens[i]);
				list[2] = s2.concat(s1);
			}
			// Slots left unfilled in the single-token case stay null and are skipped; each
			// candidate is normalized like the friend's name before it is tested against either
			// order.
			for (int i = 0; i < list.length; i++) {
				if (list[i] == null)
					continue;
				list[i] = format(list[i]);
				if (list[i].equals(combination1))
					return true;
				else if (list[i].equals(combination2))
					return true;
			}
			return false;
		}

		private String format(String name) {
			return name.toLowerCase().replaceAll("-", "").replaceAll(" ", "");
		}
	}
}
