/*
 * Shows the login page in a WebView and watches each finished page for the success or cancel URL.
 * On success it decodes the session JSON from the query string and stores the session key, secret
 * and uid in the same "facebook" preferences that FacebookService reads. It then asks whether to
 * start a sync. A cancelable progress dialog stays up while pages load, and cancelling it closes
 * the activity.
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSetup extends Activity implements
        DialogInterface.OnCancelListener {
    private static String TAG = "FacebookSetup";
    private static String NEXT_URL = "https://www.facebook.com/connect/login_success.html";
    private static String CANCEL_URL = "https://www.facebook.com/connect/login_failure.html";
    /**
     * next and cancel_url are inserted unencoded, and onPageFinished compares redirects against
     * these same constants.
     */
    private static String LOGIN_URL = "https://www.facebook.com/login.php?api_key="
            + FacebookService.API_KEY
            + "&connect_display=popup&v=1.0"
            + "&next="
            + NEXT_URL
            + "&cancel_url="
            + CANCEL_URL
            + "&fbconnect=true&return_session=true&req_perms=read_stream,publish_stream,offline_access";

    private ProgressDialog progressDialog = null;
    private WebView mWeb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_setup);
        mWeb = (WebView) findViewById(R.id.web);
        mWeb.setWebViewClient(new MyWebViewClient());
        mWeb.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the login page each time the activity becomes visible again.
        mWeb.loadUrl(LOGIN_URL);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses the dialog so it does not stay attached while the activity is hidden.
        setStopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWeb.destroy();
    }

    /**
     * Reacts only to the progress dialog, passed as the cancel listener in setLoading, so a back
     * press during loading stops and closes the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(dialog == progressDialog) {
            Log.i(TAG, "onCancel()");
            setStopLoading();
            this.finish();
        }
    }

    /**
     * onPageStarted fires for each redirect, and the isShowing guard keeps dialogs from stacking.
     * Arguments: not indeterminate, cancelable, with this as the cancel listener.
     */
    private void setLoading() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.i(TAG, "setLoading()");
            String message = getString(R.string.loading);
            progressDialog = ProgressDialog.show(this, "", message, false, true, this);
        }        
    }

    private void setStopLoading() {
        if  (progressDialog != null && progressDialog.isShowing()) {
            Log.i(TAG, "setStopLoading()");
            progressDialog.dismiss();
        }
    }

    /**
     * URL-decodes the value, then parses it as JSON; all three keys must be present, otherwise
     * JSONException returns false and nothing is saved. commit writes synchronously, so the keys
     * are stored before the sync prompt appears.
     */
    private boolean getSession(String res) {
        if(!TextUtils.isEmpty(res)) { 
            try {
                String decodeRes = URLDecoder.decode(res, "UTF-8");
                JSONObject json = new JSONObject(decodeRes);
                String sessionKey = json.getString("session_key");
                String secret = json.getString("secret");
                String uid = json.getString("uid");
                SharedPreferences.Editor editor = 
                    getSharedPreferences(FacebookService.PREFERENCE_NAME, Activity.MODE_PRIVATE).edit();
                editor.putString(FacebookService.SESSION_KEY, sessionKey);
                editor.putString(FacebookService.SECRET_KEY, secret);
                editor.putString(FacebookService.UID, uid);
                editor.commit();
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }   
        }
        return false;
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "onPageStarted: " + url);
            setLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "onPageFinished: " + url);
            // Splitting on a literal '?', e.g. ".../login_success.html?session=%7B...%7D" gives
            // two tokens. A URL with a second '?' gives more than two and is ignored.
            String token[] = url.split("\\?");
            if (token.length == 2 && token[0].equals(NEXT_URL)) {
                // Assumes the query begins with "session=" and drops those 8 characters, leaving
                // only the encoded JSON.
                String res = token[1].substring("session=".length());
                if(getSession(res)) {
                    new AlertDialog.Builder(FacebookSetup.this).setTitle(
                            R.string.app_name).setMessage(
                            R.string.facebook_sync_confirm).setPositiveButton(
                            android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    Intent intent = new Intent(
                                            "com.galdador.android.sns.FACEBOOK_SYNC");
                                    startActivity(intent);
                                    FacebookSetup.this.finish();
                                }
                            }).setNegativeButton(
                            android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    FacebookSetup.this.finish();
                                }
                            }).show();
                }
            } else if (token[0].equals(CANCEL_URL)) {
                FacebookSetup.this.finish();
            }
            // Runs for every finished page, including the success and cancel paths.
            setStopLoading();
        }
}
}
