/*
 * Signs and sends requests to the Facebook REST server for one account, whose session key, secret
 * and uid are read from the private "facebook" shared preferences. Each call fills a parameter
 * map, passes it through addBasicParameters to add the common fields and the MD5 signature, then
 * sends it with doGet as a query string or with doPost as a multipart upload. init must run first,
 * because every preference read goes through mContext. getStatusInfo fetches the latest status and
 * the latest photo and keeps whichever is newer, hasPermission asks the server about extended
 * permissions, and handleUploadTask streams a content URI up as a photo or a video.
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android.sns.MediaItem;
import com.galdador.android.sns.SNSItem;
import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.StatusItem;
import com.galdador.android.sns.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService implements Service {
    private static final String TAG = "FACEBOOK";
    public static final String API_KEY = "YOUR_FACEBOOK_API_KEY";
    public static final String SECRET = "YOUR_FACEBOOK_SECRET";
    public static final String SESSION_KEY = "session_key";
    public static final String SECRET_KEY = "secret_key";
    public static final String UID = "uid";
    public static final String PUBLISH_STREAM_PERMISSION = "publish_stream";
    public static final String READ_STREAM_PERMISSION = "read_stream";
    public static final String OFFLINE_ACCESS_PERMISSION = "offline_access";

    public static final String PREFERENCE_NAME = "facebook";

    private static final String API_SERVER = "https://api.facebook.com/restserver.php";
    private static final String VIDEO_API_SERVER = "https://api-video.facebook.com/restserver.php";
    private static final String PERMISSION_PAGE = "com.galdador.android.sns.FACEBOOK_SETUP";
    private static final String ACCOUNT_SETUP = "com.galdador.android.sns.FACEBOOK_ACCOUT_SETUP";
    /**
     * Shared static instance, so getServiceInfo's field writes are seen by every holder of this
     * object.
     */
    public static final ServiceItem mServiceInfo = new ServiceItem("Facebook", "", "http://m.facebook.com", false, 3);
    private static final int SERIAL = 2;

    /**
     * Set by init; each method that reads preferences dereferences it.
     */
    private Context mContext;

    /**
     * Fills the permission and account-setup intent actions and the serial into the shared
     * mServiceInfo on each call, then returns that same object.
     */
    @Override
    public ServiceItem getServiceInfo() {
        mServiceInfo.mPermissions = PERMISSION_PAGE;
        mServiceInfo.mAccountSetup = ACCOUNT_SETUP;
        mServiceInfo.mSerial = SERIAL;
        return mServiceInfo;
    }

    /**
     * Returns a map with a single entry: "media" holding a MediaItem when the newest photo is
     * later than the status (or there is no status), otherwise "sns" holding an SNSItem, or null
     * when both lookups fail.
     */
    @Override
    public HashMap<String, Object> getStatusInfo(StatusItem status_item) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        String sessionKey = pref.getString(SESSION_KEY, null);
        String secretKey = pref.getString(SECRET_KEY, null);
        SNSItem sns_item = null;
        MediaItem media_item = null;

        if (true) {
            // add parameters
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("method", "Status.get");
            parameters.put("uid", status_item.mUserId);
            parameters.put("limit", "1");

            // addBasicParameters must be the last change to the map, because the signature covers
            // exactly the keys present when it is computed.
            parameters = addBasicParameters(parameters, sessionKey, secretKey);
            String res = doGet(parameters);
            Log.i(TAG, String.valueOf(res));
            // The length check skips empty replies such as "[]" or "{}" (2 characters) before
            // getJSONObject reads the first character.
            if (!TextUtils.isEmpty(res) && res.length() > 5) {
                try {
                    JSONObject json = getJSONObject(res);
                    if (json != null) {
                        // The server time is in seconds and is scaled to milliseconds, e.g.
                        // 1300000000 becomes 1300000000000.
                        long status_date = json.getLong("time") * 1000;
                        String status_msg = json.getString("message");
                        sns_item = new SNSItem(0, 0, "");
                        sns_item.mStatusDate = status_date;
                        sns_item.mStatusMessage = status_msg;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String query = null;
        Map<String, String> parameters = new HashMap<String, String>();
        // The user id is spliced straight into the query text, so it is expected to be a numeric
        // id.
        query = "SELECT src_small, created, caption, link FROM photo WHERE aid IN (SELECT aid FROM album WHERE owner=" + status_item.mUserId + ") ORDER BY created DESC LIMIT 1";
        parameters.put("method", "fql.query");
        parameters.put("query", query);

        parameters = addBasicParameters(parameters, sessionKey, secretKey);
        String res = doGet(parameters);
        Log.i(TAG, "fql: " + query);
        Log.i(TAG, "[" + status_item.mUserId + "]: " + res);
        if (!TextUtils.isEmpty(res) && res.length() > 5) {
            try {
                JSONObject json = getJSONObject(res);
                if (json != null) {
                    String image_url = json.getString("src_small");
                    long date = json.getLong("created") * 1000;
                    String caption = json.getString("caption");
                    String photo_url = json.getString("link");
                    String media_url = "";
                    int mediaCount = 1;

                    // Strictly later wins: if the photo and the status have the same millisecond
                    // timestamp, the status is kept.
                    if (sns_item == null || date > sns_item.mStatusDate) {
                        media_item = new MediaItem(2, caption, media_url, date, image_url, photo_url, mediaCount, 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        HashMap<String, Object> map_info = null;
        if (media_item != null) {
            map_info = new HashMap<String, Object>();
            map_info.put("media", media_item);
        } else if (sns_item != null) {
            map_info = new HashMap<String, Object>();
            map_info.put("sns", sns_item);
        }
        return map_info;
    }

    /**
     * Request 0 needs both offline_access and read_stream, and requests 2 and 3 need
     * publish_stream; any other value returns false. Each checkPermission call is a network round
     * trip, and && skips them when no session key is stored.
     */
    @Override
    public boolean hasPermission(int request) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        String sessionKey = pref.getString(SESSION_KEY, null);
        switch (request) {
        case 0:
            if (sessionKey != null && checkPermission(OFFLINE_ACCESS_PERMISSION) && checkPermission(READ_STREAM_PERMISSION))
                return true;
            break;
        case 2:
        case 3:
            if (sessionKey != null && checkPermission(PUBLISH_STREAM_PERMISSION))
                return true;
            break;
        }
        return false;

    }

    /**
     * Returns true only when the raw response body is exactly "1"; a null body from a failed
     * request counts as not granted.
     */
    private boolean checkPermission(String ext_perm) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        String sessionKey = pref.getString(SESSION_KEY, null);
        String secretKey = pref.getString(SECRET_KEY, null);

        // add parameters
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("method", "users.hasAppPermission");
        parameters.put("ext_perm", ext_perm);

        parameters = addBasicParameters(parameters, sessionKey, secretKey);

        // http get
        String res = doGet(parameters);
        return "1".equals(res);
    }

    @Override
    public String getUserID(String username) {
        return username;
    }

    /**
     * Returns 0 when doPost got any response body, 128 when it returned null, and 129 when the
     * content URI cannot be opened. A content type of 1 is sent as a JPEG photo with a caption,
     * and every other value as a 3GPP video with a title.
     */
    @Override
    public int handleUploadTask(ServiceItem service_item, UploadTask task) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        String sessionKey = pref.getString(SESSION_KEY, null);
        String secretKey = pref.getString(SECRET_KEY, null);
        Map<String, String> parameters = new HashMap<String, String>();
        String mimeType = null;
        String res = null;
        Log.i(TAG, "[CONTENT] " + task.mContentUrl);
        Uri uri = Uri.parse(task.mContentUrl);

        try {
            // open the content stream
            InputStream input =
                mContext.getContentResolver().openInputStream(uri);
            if (task.mContentType == 1) {
                Log.i(TAG, "Media.KIND_PHOTO");
                mimeType = "image/jpeg";
                parameters.put("method", "photos.upload");
                parameters.put("caption", task.mContentTitle);
            } else {
                Log.i(TAG, "Media.KIND_VIDEO");
                mimeType = "video/3gpp";
                parameters.put("method", "video.upload");
                parameters.put("title", task.mContentTitle);
            }

            // doPost consumes the stream and closes it in its finally block.
            res = doPost(addBasicParameters(parameters, sessionKey, secretKey), mimeType, input);
            Log.i(TAG, "[res] " + res);
            return res != null ? 0 : 128;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "file input stream not exist");
            return 129;
        }

    }

    /**
     * Registers two image caches keyed by the service name and SERIAL, then always reports
     * success.
     */
    @Override
    public boolean init(Context context) {
        mContext = context;
        Utils.addImageCache(context, mServiceInfo.mName, SERIAL, 1);
        Utils.addImageCache(context, mServiceInfo.mName, SERIAL, 3);
        return true;
    }

    /**
     * Caller must pass a non-empty string, because charAt(0) is read. An array yields its first
     * element, or null when it is empty; an object is parsed directly; anything else returns null.
     */
    private JSONObject getJSONObject(String res) throws JSONException {
        if (res.charAt(0) == '[') {
            JSONArray json_array = new JSONArray(res);
            if (json_array.length() > 0) {
                return json_array.getJSONObject(0);
            }
        } else if (res.charAt(0) == '{') {
            return new JSONObject(res);
        }
        return null;
    }

    //
    // Get method for the Facebook REST API.
    //
    public static final String doGet(Map<String, String> parameters) {
        String res = null;
        HttpClient httpclient = new DefaultHttpClient();
        try {
            String params = createHTTPParameters(parameters);
            String url = API_SERVER + "?" + params;
            HttpGet httpget = new HttpGet(url);
            HttpResponse response = httpclient.execute(httpget);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                res = EntityUtils.toString(response.getEntity());
            } else {
                Log.i(TAG, "[doGet] " + res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return res;
    }

    //
    // Multipart post method for the Facebook REST API.
    //
    final static String doPost(Map<String, String> parameters, String mimeType, InputStream input) {
        HttpURLConnection urlConnection = null;
        OutputStream urlOut = null;
        InputStream urlIn = null;
        // The boundary is the current millisecond time written in hex, e.g. 255 ms gives "ff".
        String boundary = Long.toString(System.currentTimeMillis(), 16); // just something unique
        String result = null;
        try {
            URL url = null;
            String LINE_FEED = "\r\n";
            String PREFIX = "--", END = PREFIX;
            String data = PREFIX + boundary + LINE_FEED;
            String upload_name = null;

            if (mimeType.contains("video")) {
                url = new URL(VIDEO_API_SERVER);
                upload_name = "a1.3gp";
            } else {
                url = new URL(API_SERVER);
                upload_name = "a1.jpg";
            }
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("MIME-version", "1.0");

            urlOut = urlConnection.getOutputStream();
            DataOutputStream dos = new DataOutputStream(urlOut);

            // add parameter
            Iterator<Entry<String, String>> iterator = parameters.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // writeBytes keeps only the low byte of each char, so keys and headers must be
                // ASCII; values go through getBytes("UTF-8") to carry other characters.
                dos.writeBytes(data);
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                byte[] buffer = value.getBytes("UTF-8");
                dos.write(buffer);
                dos.writeBytes(LINE_FEED);
            }

            dos.writeBytes(data);
            dos.writeBytes("Content-Disposition: form-data; filename=\"" + upload_name + "\"\r\n");
            dos.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int streamSize;
            // Copies the upload in 1024-byte chunks until read returns -1, so the whole body is
            // written before the response is read.
            while ((streamSize = input.read(buffer)) >= 0) {
                dos.write(buffer, 0, streamSize);
            }
            // Closing delimiter is CRLF, "--", boundary, "--".
            dos.writeBytes(LINE_FEED + END + boundary + END);
            dos.flush();

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            urlIn = urlConnection.getInputStream();
            int c = 0;
            // Reuses the upload buffer to collect the response.
            while ((c = urlIn.read(buffer, 0, buffer.length)) >= 0) {
                bytes.write(buffer, 0, c);
            }
            result = bytes.toString("UTF-8");

        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            if (urlOut != null) {
                try {
                    urlOut.close();
                } catch (Exception exc2) {
                }
            }
            if (urlIn != null) {
                try {
                    urlIn.close();
                } catch (Exception exc2) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception exc2) {
                }
            }
            try {
                input.close();
            } catch (Exception exc2) {
            }
        }
        return result;
    }

    /**
     * Mutates the given map and returns it. call_id is the current time in milliseconds. With both
     * a session key and a secret, session_key is added before signing so the signature covers it,
     * and the user's secret signs; otherwise the application SECRET signs. sig is added after it
     * is computed, so it never signs itself.
     */
    public static Map<String, String> addBasicParameters(Map<String, String> parameters, String sessionKey, String secretKey) {
        parameters.put("api_key", API_KEY);
        parameters.put("v", "1.0");
        parameters.put("call_id", String.valueOf(System.currentTimeMillis()));
        parameters.put("format", "JSON");
        try {
            if (sessionKey != null && secretKey != null) {
                parameters.put("session_key", sessionKey);
                parameters.put("sig", generateSignature(parameters, secretKey));
            } else {
                parameters.put("sig", generateSignature(parameters, SECRET));
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return parameters;
    }

    /**
     * Joins the sorted keys as key=value pairs with URL-encoded values and '&' between them, e.g.
     * {b:"x y", a:"1"} becomes "a=1&b=x+y". With an empty map, deleteCharAt(-1) throws, the
     * exception is caught and null is returned.
     */
    private static final String createHTTPParameters(Map<String, String> parameters) {
        String params = null;
        try {
            // Build parameter string:
            StringBuffer strBuf = new StringBuffer();
            Object[] names = parameters.keySet().toArray();
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                strBuf.append(names[i]);
                strBuf.append('=');
                strBuf.append(URLEncoder.encode(parameters.get(names[i]), "UTF-8"));
                strBuf.append('&');
            }
            strBuf.deleteCharAt(strBuf.length() - 1);
            params = strBuf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Builds the sorted pairs with no separator and unencoded values, appends the secret, and
     * returns the MD5 digest as lowercase hex, e.g. {a:"1", b:"2"} with secret "s" digests
     * "a=1b=2s". A null secret throws IllegalArgumentException, which is unchecked and so passes
     * through addBasicParameters' catches.
     */
    private static final String generateSignature(Map<String, String> parameters, String secretKey) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        // Build parameter string:
        StringBuffer strBuf = new StringBuffer();
        Object[] names = parameters.keySet().toArray();
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            strBuf.append(names[i]);
            strBuf.append("=");
            strBuf.append(parameters.get(names[i]));
        }

        // Generate signature as MD5 of itself + secret key:
        if (secretKey != null) {
            strBuf.append(secretKey);
        } else {
            throw new IllegalArgumentException("Required secret key is missing");
        }
        MessageDigest digester = MessageDigest.getInstance("MD5");
        digester.update(strBuf.toString().getBytes("UTF-8"));
        byte[] digestedBytes = digester.digest();
        StringBuffer strBuf2 = new StringBuffer();
        for (byte b : digestedBytes) {
            // Writes each nibble separately so every byte gives exactly two digits: 0x0A gives
            // "0a", and -1 gives "ff" because the masks drop the sign extension.
            int high = (b >> 4) & 0xF;
            int low = b & 0xF;
            strBuf2.append(Integer.toHexString(high));
            strBuf2.append(Integer.toHexString(low));
        }

        return strBuf2.toString();
    }

}
