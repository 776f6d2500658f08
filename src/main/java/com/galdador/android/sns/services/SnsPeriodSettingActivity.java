/*
 * Shows the polling preference screen and, whenever the chosen interval changes, sends SNSService
 * the new period in milliseconds; a value of 0 stops polling.
 */
package com.galdador.android.sns.services;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class SnsPeriodSettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	final static String POLLING_PREF = "sns_polling_pref";
	
	private ListPreference mPollingPref;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.sns_setting);
        mPollingPref = (ListPreference)getPreferenceScreen().findPreference(POLLING_PREF);
        mPollingPref.setOnPreferenceChangeListener(this);
    }
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object objValue) {
		long time = Long.parseLong(objValue.toString());
		// Multiplies by 60000, so an entry of 15 becomes 900000 ms, the same conversion
		// ServiceReceiver applies at boot.
		time = time*1000*60;
		Intent intent = new Intent(SNSService.ACTION, null, this, SNSService.class);
        intent.putExtra("period", time);
        startService(intent);
        // Returning true lets the preference keep the new value, which ServiceReceiver reads at
        // boot.
        return true;
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	}
}
