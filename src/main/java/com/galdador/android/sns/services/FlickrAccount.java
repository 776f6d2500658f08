/*
 * Lets the user pick a Flickr account by browsing the mobile site in a WebView. Whenever a loaded
 * page's address contains a photos path, the account segment is copied into the text field and OK
 * is enabled. OK returns that text, with the Flickr service name, as the activity result. A
 * progress dialog covers each page load.
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

public class FlickrAccount extends Activity implements View.OnClickListener {
    private static final String TAG = "FlickrAccount";
    private static final String HOME_PAGE = "http://m.flickr.com/#/search";

    private ProgressDialog progressDialog;
    private EditText mAccount;
    private Button mOk;
    private WebView mWeb;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.flickr_account);
        mAccount = (EditText) findViewById(R.id.account);

        mWeb = (WebView) findViewById(R.id.web);
        WebViewClient client = new MyWebViewClient();
        mWeb.setWebViewClient(client);
        mWeb.getSettings().setJavaScriptEnabled(true);

        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the search page on every resume, so returning to the activity restarts browsing.
        mWeb.loadUrl(HOME_PAGE);
    }

    @Override
    public void onClick(View v) {
        if (v == mOk) {
            String data = mAccount.getText().toString();
            // Empty text leaves the activity open with no result.
            if (!TextUtils.isEmpty(data)) {
                Intent intent = new Intent();
                intent.putExtra("service", FlickrService.mServiceInfo.mName);
                intent.putExtra("data", data);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i(TAG, "[onPageStarted] " + url);
            setLoading();
            // Disabled at each page start, so OK is only usable after a finished page has yielded
            // an account name.
            mOk.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i(TAG, "[onPageFinished] " + url);
            String pattern = "m.flickr.com/#/photos/";
            int start = url.indexOf(pattern);
            if (start != -1) {
                start += pattern.length();
                // The segment must end with a slash, e.g. an address ending in photos/abc/ gives
                // abc; without that slash nothing is filled in and OK stays disabled.
                int end = url.indexOf("/", start);
                if (end != -1) {
                    String value = url.substring(start, end);
                    mAccount.setText(value);
                    mOk.setEnabled(true);
                }
            }
            stopLoading();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i(TAG, "[onReceivedError] " + description);
        }
    }

    private void setLoading() {
        // Reuses a dialog that is already showing, so repeated page starts don't stack several
        // dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            String msg = getString(R.string.loading);
            progressDialog = ProgressDialog.show(this, "", msg);
        }
    }

    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
