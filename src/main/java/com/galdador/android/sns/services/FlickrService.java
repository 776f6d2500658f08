/*
 * Flickr back end of the Service interface. getUserID turns an account name into the owner NSID by
 * reading the public photo page, and getStatusInfo asks the REST API for the newest photo of that
 * id. handleUploadTask sends uploads by mail to the address saved in the flickr preferences. init
 * must be called first, because hasPermission and handleUploadTask read preferences through the
 * context it stores.
 */
package com.galdador.android.sns.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.galdador.android.sns.MediaItem;
import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.io.IOException;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FlickrService implements Service {
    public static final String PERMISSION_PAGE = "com.galdador.android.sns.FLICKR_SETUP";
    private static final String ACCOUNT_SETUP = "com.galdador.android.sns.FLICKR_ACCOUT_SETUP";
    public static final String PREFERENCE_NAME = "flickr";
    public static final String PUBLISH_EMAIL = "email";
    public static final int SERIAL = 1;
    /**
     * One static ServiceItem shared by all instances; getServiceInfo writes the setup and serial
     * fields into it, and FlickrAccount reads its name.
     */
    static final ServiceItem mServiceInfo = new ServiceItem(
            "Flickr", "", "http://m.flickr.com", true, SERIAL);

    private static final String API_KEY = "YOUR_FLICKR_API_KEY";

    private Context mContext;

    @Override
    public ServiceItem getServiceInfo() {
        mServiceInfo.mPermissions = PERMISSION_PAGE;
        mServiceInfo.mAccountSetup = ACCOUNT_SETUP;
        mServiceInfo.mSerial = SERIAL;
        return mServiceInfo;
    }

    /**
     * Returns the owner NSID that replaces the account name in API calls. Returns "" when the name
     * can't be part of the page's address, the page can't be fetched or the marker text is not found.
     */
    @Override
    public String getUserID(String account) {
        String userID = "";
        // Scrapes the owner NSID from the user's public photo page
        try {
            String link = "http://www.flickr.com/photos/".concat(account);

            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(link);
            HttpResponse response = client.execute(request);

            String content = EntityUtils.toString(response.getEntity());

            // The id is the text between this marker and the next double quote.
            String pattern = "photostream_owner_nsid = \"";
            int start1 = content.indexOf(pattern);
            if (start1 != -1) {
                start1 += pattern.length();
                int end1 = content.indexOf("\"", start1);
                if (end1 != -1) {
                    userID = content.substring(start1, end1);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return userID;
    }

    @Override
    public boolean hasPermission(int type) {
        // Type 0 is always allowed, types 2 and 3 only once a publish email is saved, and any
        // other type is refused.
        boolean hasPermission = false;
        switch (type) {
            case 0:
                hasPermission = true;
                break;
            case 2:
            case 3:
                SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME,
                        Context.MODE_PRIVATE);
                String email = settings.getString(PUBLISH_EMAIL, null);
                if (email != null) {
                    hasPermission = true;
                }
                break;
            default:
        }
        return hasPermission;
    }

    @Override
    public HashMap<String, Object> getStatusInfo(StatusItem statusItem) {
        if (statusItem != null && statusItem.mUserId != null) {
            return doQuery(statusItem);
        } else {
            return null;
        }
    }

    @Override
    public int handleUploadTask(ServiceItem serviceItem, UploadTask taskItem) {
        SharedPreferences settings = mContext.getSharedPreferences(PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Read on each upload, so a changed address applies to the next task.
        String email = settings.getString(PUBLISH_EMAIL, null);
        boolean ret = Utils.uploadByMail(mContext, email, taskItem.mContentTitle,
                taskItem.mContentDescription, "image/jpeg", taskItem.mContentUrl);
        // 0 reports success and 128 failure to the caller.
        return ret ? 0 : 128;
    }

    @Override
    public boolean init(Context context) {
        mContext = context;
        // Registers two image cache entries under this service's name and serial.
        Utils.addImageCache(mContext, mServiceInfo.mName, SERIAL, 1);
        Utils.addImageCache(mContext, mServiceInfo.mName, SERIAL, 3);
        return true;
    }

    /**
     * Returns the quoted value that follows key= in input, e.g. key id in id="42" secret="ab"
     * gives 42. The first occurrence of key= is used, and if any step throws, the empty string is
     * returned.
     */
    private String getField(String input, String key) {
        String output = "";
        try {
            int start = input.indexOf(key + "=");
            int first = input.indexOf("\"", start + key.length() + 1);
            int last = input.indexOf("\"", first + 1);
            output = input.substring(first + 1, last);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Requests one photo sorted by upload date, newest first, so the single result is the latest
     * upload. A result map is returned only for HTTP 200 with an ok rsp status and a photo tag; in
     * every other case, including any exception, the result is null.
     */
    private HashMap<String, Object> doQuery(StatusItem input) {
        HashMap<String, Object> result = null;
        HttpClient client = new DefaultHttpClient();
        try {
            String link = "http://api.flickr.com/services/rest/?method=flickr.photos.search"
                    + "&api_key=" + API_KEY
                    + "&user_id=" + input.mUserId
                    + "&sort=date_posted_desc"
                    + "&extras=date_upload&per_page=1";
            HttpGet request = new HttpGet(link);
            HttpResponse response = client.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String content = EntityUtils.toString(response.getEntity());
                if (content.contains("<rsp stat=\"ok\"")) {
                    String pattern = "<photo ";
                    int start = content.indexOf(pattern);
                    int end = content.indexOf('>', start);
                    if (start != -1 && end != -1) {
                        // getField searches only the attributes inside the first photo tag, up to
                        // its closing bracket.
                        content = content.substring(start, end);
                        String id = getField(content, "id");
                        String secret = getField(content, "secret");
                        String server = getField(content, "server");
                        String farm = getField(content, "farm");
                        String title = getField(content, "title");
                        // dateupload is in seconds; multiplying by 1000L gives milliseconds in a
                        // long, e.g. 1300000000 becomes 1300000000000, which would overflow an
                        // int.
                        long date = Integer.parseInt(getField(content, "dateupload")) * 1000L;
                        String url = "http://m.flickr.com/photos/" + input.mUserId + "/" + id;
                        // The thumbnail address is built from the farm, server, id and secret
                        // attributes.
                        String src = "http://farm" + farm + ".static.flickr.com/"
                                + server + "/" + id + "_" + secret + "_t.jpg";
                        MediaItem mediaItem = new MediaItem(1,
                                title, "", date, src, url, 0, 0);
                        result = new HashMap<String, Object>();
                        result.put("media", mediaItem);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the connections of the client created for
            // this call.
            client.getConnectionManager().shutdown();
        }
        return result;
    }
}
