/*
 * Collects a Picasa account name from a text field; OK returns it with the Picasa service name as
 * the activity result.
 */
package com.galdador.android.sns.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PicasaAccount extends Activity implements View.OnClickListener {
    private Button mOk;
    private EditText mAccount;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.picasa_account);
        mAccount = (EditText) findViewById(R.id.data);
        mOk = (Button) findViewById(R.id.ok);
        mOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mOk) {
            String data = mAccount.getText().toString();
            // Empty text still finishes the activity, but without setting a result.
            if (!TextUtils.isEmpty(data)) {
                Intent intent = new Intent();
                intent.putExtra("service", PicasaService.mServiceInfo.mName);
                intent.putExtra("data", data);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }
}
