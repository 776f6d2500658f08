package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The page that FlickrService.PERMISSION_PAGE names: takes the address that uploads are mailed
 * to and stores it where FlickrService reads it.
 */
public class FlickrSetup extends Activity implements View.OnClickListener {
    private EditText mEmail;
    private Button mOk;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.flickr_setup);
        mEmail = (EditText) findViewById(R.id.email);
        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mOk) {
            String email = mEmail.getText().toString();
            // An empty field stores nothing, so publishing stays refused.
            if (!TextUtils.isEmpty(email)) {
                SharedPreferences.Editor editor = getSharedPreferences(FlickrService.PREFERENCE_NAME,
                        MODE_PRIVATE).edit();
                editor.putString(FlickrService.PUBLISH_EMAIL, email);
                editor.commit();
            }
            finish();
        }
    }
}
