/*
 * Collects an account string for TwitterService: on OK, a non-empty entry goes back to the caller
 * as a RESULT_OK intent carrying the service name under "service" and the text under "data".
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class TwitterAccount extends Activity implements View.OnClickListener {

	private EditText mAccount;
	private Button mOk;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_account);
		
		mAccount = (EditText) findViewById(R.id.data);
		mOk = (Button) findViewById(R.id.ok);
		mOk.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mOk) {
			String data = mAccount.getText().toString();
			if (!TextUtils.isEmpty(data)) {
				Intent intent = new Intent();
				intent.putExtra("service", TwitterService.mServiceInfo.mName);
				intent.putExtra("data", data);
				setResult(RESULT_OK, intent);
			}
			// Finishes in both cases, so an empty entry closes the screen with the default
			// canceled result.
			finish();
		}
	}
}
