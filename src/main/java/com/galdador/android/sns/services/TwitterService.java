/*
 * Fetches a Twitter user's latest status over HTTP and returns it as an SNSItem, and describes the
 * service through a shared static ServiceItem. getStatusInfo requests a JSON array limited to one
 * entry, then reads the text and creation time of its first element. init stores the context and
 * loads two icon assets into the image cache under this service's name and SERIAL.
 */
package com.galdador.android.sns.services;

import android.content.Context;
import android.util.Log;

import com.galdador.android.sns.SNSItem;
import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterService implements Service
{
	private Context mContext;
		
	public static final String TAG = "TWITTER";
	
	public static final int SERIAL = 5;
	
	private static final String ACCOUNT_SETUP = "com.galdador.android.sns.TWITTER_ACCOUT_SETUP";

	/**
	 * Shared by all instances; mSerial and mAccountSetup are only filled in when getServiceInfo
	 * runs, so earlier readers see the constructor values.
	 */
	public static final ServiceItem mServiceInfo = new ServiceItem("Twitter", "","http://twitter.com",
																       false, 0);
	
	@Override
	public ServiceItem getServiceInfo() 
	{
		mServiceInfo.mSerial = SERIAL;
		mServiceInfo.mAccountSetup = ACCOUNT_SETUP;
		return mServiceInfo;
	}

	@Override
	public HashMap<String, Object> getStatusInfo(StatusItem statusItem) 
	{
		// A fresh client is built per call, so nothing is kept between requests.
		DefaultHttpClient httpclient = new DefaultHttpClient();

                String url = "http://twitter.com/statuses/user_timeline/"+statusItem.mUserId+".json?count=1";
		HttpGet httpget = new HttpGet(url);
	
		try {
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			
			String jsonResults = EntityUtils.toString(entity);
			Log.i(TAG, jsonResults);
			// Any network, non-array or parse failure lands in the catch below and the method
			// returns null.
			JSONArray result = new JSONArray(jsonResults);
			// An empty array also ends in a null return.
			if(result.length() > 0)
			{
				JSONObject base = result.getJSONObject(0);
				String message = base.getString("text");
				String createAt = base.getString("created_at");
				// The pattern expects English day and month names, then a zone, then the year.
				Date date = dateFormat.parse(createAt);
				
				// Only the status time (milliseconds since the epoch) and the message are filled;
				// the other constructor values stay zero or empty.
				SNSItem snsItem = new SNSItem(0L, 0L, "");
				snsItem.mStatusDate = date.getTime();
				snsItem.mStatusMessage = message;
				
				HashMap<String,Object> value = new HashMap<String,Object>();
				// Results are keyed "sns"; YouTubeService uses "media" instead.
				value.put("sns", snsItem);				
				return value;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}

	/**
	 * Day and month names are parsed in English, as the service sends them.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy", Locale.US);
	
	@Override
	public String getUserID(String account) {
		return account;
	}

	@Override
	public int handleUploadTask(ServiceItem serviceItem, UploadTask taskItem) 
	{
		// Returns 0 without performing any upload.
		return 0;
	}

	@Override
	public boolean hasPermission(int type) {
		
		return true;
	}

	@Override
	public boolean init(Context context) 
	{
		// The return values of addImageCache are ignored, so init returns true even if an icon
		// fails to load.
		mContext = context;
		// tag 1: small icon, tag 3: original icon
		Utils.addImageCache(mContext, mServiceInfo.mName, SERIAL, 1);
		Utils.addImageCache(mContext, mServiceInfo.mName, SERIAL, 3);
		return true;
	}

}
