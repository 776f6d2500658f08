/*
 * Looks up a user's newest YouTube video in a JSON feed and maps it to a MediaItem stored under
 * "media". doQuery walks the feed with small lookup helpers: a missing node yields null, and
 * getString then turns a null parent or missing key into a default. Uploads go out as mail through
 * Utils.uploadByMail, using the context saved by init. init must therefore run before
 * handleUploadTask.
 */
package com.galdador.android.sns.services;

import android.content.Context;

import com.galdador.android.sns.MediaItem;
import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeService implements Service
{

	private Context mContext;
	
	private static final String ACCOUNT_SETUP = "com.galdador.android.sns.YOUTUBE_ACCOUT_SETUP";
	
	/**
	 * The serial tags this service's ServiceItem, MediaItem and image cache rows.
	 */
	static final int serial = 3;
	
	public static final ServiceItem mServiceInfo = new ServiceItem("YouTube", "", "http://m.youtube.com", 
	                                                                  true, 0);
	
	@Override
	public ServiceItem getServiceInfo() 
	{
		mServiceInfo.mSerial = serial;
		mServiceInfo.mAccountSetup = ACCOUNT_SETUP;
		return mServiceInfo;
	}

	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
	
	@Override
	public HashMap<String, Object> getStatusInfo(StatusItem statusItem) 
	{
		// A null item or user id returns null without any network call.
		if (statusItem == null || statusItem.mUserId == null) return null;
		return doQuery(statusItem); 
	}

	/**
	 * Returns null when the key is absent or its value is not an object; base must be non-null, or
	 * has throws NullPointerException, which doQuery's catch turns into a null result.
	 */
	private JSONObject getJSONObject(JSONObject base, String name) {
		JSONObject rc = null;
		if (base.has(name)) {
			try {
				rc = base.getJSONObject(name);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rc;
	}

	/**
	 * An out-of-range index or a non-array value raises JSONException, which is logged, and null
	 * is returned.
	 */
	private JSONObject getJSONObject(JSONObject base, String name, int index) {
		JSONObject rc = null;
		if (base.has(name)) {
			try {
				rc = base.getJSONArray(name).getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rc;
	}

	/**
	 * Any failure, including a null base, falls back to def, so callers always get a non-null
	 * string when def is non-null.
	 */
	private String getString(JSONObject base, String name, String def) {
		String rc;
		
		try {
			if (base != null) {
				if (base.has(name)) {
					rc = base.getString(name);
				}
				else {
					rc = def;
				}
			} else {
				rc = def;
			}
		} catch (Exception e) {
			rc = def;
			e.printStackTrace();
		}
		return rc;
	}

	private HashMap<String,Object> doQuery(StatusItem statusItem) {
		HashMap<String,Object> value = null;
		try {
			// max-results=1 with orderby=published asks for just the newest upload by this author.
			String url = new StringBuilder().
												append("http://gdata.youtube.com/feeds/api/videos?alt=json&max-results=1&orderby=published&author="). 
												append(statusItem.mUserId).
												toString();
			final HttpClient client = new DefaultHttpClient();
			final HttpGet getJSONResultRequest = new HttpGet(url);
			final HttpResponse resp = client.execute(getJSONResultRequest);
			int code = resp.getStatusLine().getStatusCode();
			// Any status other than 200 leaves value null.
			if (code == HttpStatus.SC_OK) {
				String jsonResults = EntityUtils.toString(resp.getEntity());
				JSONObject base = new JSONObject(jsonResults);
				JSONObject feed = getJSONObject(base, "feed");
				JSONObject entry = getJSONObject(feed, "entry", 0);
				JSONObject oPublished = getJSONObject(entry, "published");
				JSONObject oGroup = getJSONObject(entry, "media$group");
				JSONObject oPlayer = getJSONObject(oGroup, "media$player", 0);
				JSONObject oTitle = getJSONObject(oGroup, "media$title");
				JSONObject oDescription = getJSONObject(oGroup, "media$description");
				JSONObject oThumb = getJSONObject(oGroup, "media$thumbnail", 0);
				JSONObject oDuration = getJSONObject(oGroup, "yt$duration");
				JSONObject oRating = getJSONObject(entry, "gd$rating");
				
				String sPublished = getString(oPublished, "$t", "");
				// Each "www" in the player URL becomes "m", matching the mobile host in
				// mServiceInfo.
				String sPlayer = getString(oPlayer, "url", "").replace("www", "m");
				String sTitle = getString(oTitle, "$t", "");
				String sDescription = getString(oDescription, "$t", "");
				String sThumb = getString(oThumb, "url", "");
				// The "0" defaults keep the number parsing below from throwing when duration or
				// rating is missing.
				String sDuration = getString(oDuration, "seconds", "0");
				String sRating = getString(oRating, "average", "0");
				
				// A missing published value leaves sPublished empty, so parse throws and the
				// result is null. The 'Z' is read as UTC, and milliseconds must be present.
				Date datePublished = dateFormat.parse(sPublished);
				int iDuration = Integer.parseInt(sDuration);
				// The average is scaled by ten and truncated, e.g. 4.56 becomes 45.6 and then 45.
				int iRating = (int)((Double.parseDouble(sRating) * 10.0)); 
				MediaItem mediaItem = new MediaItem(serial, sTitle, sDescription, 
															  datePublished.getTime(), sThumb, sPlayer, iDuration, iRating);
				value = new HashMap<String,Object>();
				value.put("media", mediaItem);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}   
	   @Override
	   public boolean hasPermission(int type) {
		   return true;
	   }

	
	@Override
	public String getUserID(String account) {
		return account;
	}

	@Override
	public int handleUploadTask(ServiceItem serviceItem, UploadTask taskItem) {
		// Mails to the service's publish address, using the task's title, description and content
		// URI.
		boolean rc = Utils.uploadByMail(mContext, serviceItem.mPublishEmail, taskItem.mContentTitle,
				taskItem.mContentDescription, "video/3gpp", taskItem.mContentUrl);
		// 0 on success, 128 when the upload failed
		return rc ? 0 : 128;
	}

	@Override
	public boolean init(Context context) 
	{
		// Saved for handleUploadTask, which passes it to uploadByMail.
		mContext = context;
		// tag 1: small icon, tag 3: original icon
		Utils.addImageCache(context, mServiceInfo.mName, serial, 1);
		Utils.addImageCache(context, mServiceInfo.mName, serial, 3);
		return true;
	}
	
}
