/*
 * Picasa back end of the Service interface. The account name is used directly as the user id.
 * getStatusInfo fetches the user's public JSON feed limited to one entry and turns it into a
 * MediaItem with title, description, update time, thumbnail and link. Uploads are mailed to the
 * publish email of the ServiceItem passed in, and every permission type is granted.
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

public class PicasaService implements Service {
    private static final String ACCOUNT_SETUP = "com.galdador.android.sns.PICASA_ACCOUT_SETUP";
    /**
     * Built with serial 0; getServiceInfo overwrites that with serial before returning it.
     */
    public static final ServiceItem mServiceInfo = new ServiceItem(
            "Picasa", "", "http://picasaweb.google.com", true, 0);
    static final int serial = 4;
    private Context mContext;
    /**
     * Matches timestamps with milliseconds and a zone, 'Z' for UTC, the form the feed's "updated"
     * field is parsed with.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");

    @Override
    public boolean init(Context context) {
        mContext = context;
        Utils.addImageCache(mContext, mServiceInfo.mName, serial, 1);
        Utils.addImageCache(mContext, mServiceInfo.mName, serial, 3);
        return true;
    }

    @Override
    public ServiceItem getServiceInfo() {
        mServiceInfo.mSerial = serial;
        mServiceInfo.mAccountSetup = ACCOUNT_SETUP;
        return mServiceInfo;
    }

    @Override
    public HashMap<String, Object> getStatusInfo(StatusItem item) {
        if (item != null && item.mUserId != null) {
            return doQuery(item);
        } else {
            return null;
        }
    }

    @Override
    public boolean hasPermission(int type) {
        return true;
    }

    @Override
    public String getUserID(String userName) {
        return userName;
    }

    @Override
    public int handleUploadTask(ServiceItem serviceItem, UploadTask taskItem) {
        boolean ret = Utils.uploadByMail(mContext, serviceItem.mPublishEmail, taskItem.mContentTitle,
                taskItem.mContentDescription, "image/jpg", taskItem.mContentUrl);
        return ret ? 0 : 128;
    }

    /**
     * Returns null when input lacks name or holds a non-object there; input itself must not be
     * null.
     */
    private JSONObject getJSONObject(JSONObject input, String name) {
        if (input.has(name)) {
            try {
                return input.getJSONObject(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the element at index of the named array, or null when the name is missing, is not an
     * array or the index is out of range.
     */
    private JSONObject getJSONObject(JSONObject input, String name, int index) {
        if (input.has(name)) {
            try {
                return input.getJSONArray(name).getJSONObject(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to defVal when input is null, the name is missing or reading fails, so missing
     * parts of the feed become empty strings.
     */
    private String getString(JSONObject input, String name, String defVal) {
        String ret = defVal;
        try {
            if (input != null) {
                if (input.has(name)) {
                    ret = input.getString(name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private HashMap<String, Object> doQuery(StatusItem item) {
        HashMap<String, Object> result = null;
        try {
            // max-results=1 keeps only the first entry, the one read below.
            String link = "http://picasaweb.google.com/data/feed/api/user/"
                + item.mUserId + "?alt=json&max-results=1";

            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(link);
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();
            // Non-200 responses return null without reading the body.
            if (statusCode == HttpStatus.SC_OK) {
                String content = EntityUtils.toString(response.getEntity());

                JSONObject feed = new JSONObject(content);
                JSONObject f_feed = getJSONObject(feed, "feed");
                JSONObject f_entry = getJSONObject(f_feed, "entry", 0);
                JSONObject f_updated = getJSONObject(f_entry, "updated");
                // Takes the second element of the entry's link array as the item link.
                JSONObject f_link_1 = getJSONObject(f_entry, "link", 1);
                JSONObject f_media = getJSONObject(f_entry, "media$group");
                JSONObject f_title = getJSONObject(f_media, "media$title");
                JSONObject f_description = getJSONObject(f_media, "media$description");
                JSONObject f_thumbnail = getJSONObject(f_media, "media$thumbnail", 0);

                String updated = getString(f_updated, "$t", "");
                String link_1 = getString(f_link_1, "href", ""); 
                String title = getString(f_title, "$t", "");
                String description = getString(f_description, "$t", "");
                String thumbnail = getString(f_thumbnail, "url", "");

                // A missing updated field leaves an empty string, which makes parse throw, so the
                // query returns null.
                Date date = dateFormat.parse(updated);
                MediaItem mediaItem = new MediaItem(2,
                        title, description, date.getTime(), thumbnail, link_1, 0, 0);
                result = new HashMap<String, Object>();
                result.put("media", mediaItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
