/*
 * Activity that asks for a YouTube account name and hands it back to the caller as result extras
 * "service" and "data".
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class YouTubeAccount extends Activity implements View.OnClickListener
{

	private EditText mAccount;
	private Button mOk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_account);
        mAccount = (EditText) findViewById(R.id.data);
        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
    }
	
    @Override
    public void onClick(View clicked) {
    	if (clicked == mOk) {
			String acct = mAccount.getText().toString();
			// Empty input finishes without setting a result, so the caller gets Android's default
			// RESULT_CANCELED.
			if (!TextUtils.isEmpty(acct)) {
				Intent i = new Intent();
				// The service name comes from YouTubeService's shared ServiceItem, "YouTube".
				i.putExtra("service", YouTubeService.mServiceInfo.mName);
				i.putExtra("data", acct);
				setResult(RESULT_OK, i);
			}
			finish();
    	}
    }
}
