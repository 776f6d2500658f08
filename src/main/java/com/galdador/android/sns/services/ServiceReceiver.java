package com.galdador.android.sns.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			SharedPreferences preferences = context.getSharedPreferences("com.galdador.android.sns.services_preferences", Context.MODE_PRIVATE);
			// The default "0" gives a period of 0, which SNSService treats as stop. The
			// preferences name must match SnsPeriodSettingActivity's.
			String pollingString = preferences.getString(SnsPeriodSettingActivity.POLLING_PREF, "0");
			long time = Long.parseLong(pollingString);
			time = time*1000*60; // minutes to milliseconds
			Intent serviceIntent = new Intent(SNSService.ACTION, null, context, SNSService.class);
			serviceIntent.putExtra("period", time);
			context.startService(serviceIntent);
		}
	}
}
