package com.galdador.android.sns.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.SocialNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a phone would (README): a stored polling choice, then
 * BOOT_COMPLETED, then SNSService from the intent that ServiceReceiver started. Not part of the
 * test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("com.galdador.android.sns.services_preferences", 0).edit()
				.putString("sns_polling_pref", "15").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("ServiceReceiver started " + started.getComponent().getShortClassName()
				+ " with period " + started.getLongExtra("period", 0) + " ms");
		Robolectric.buildService(SNSService.class, started).create().startCommand(0, 1);
		for (ServiceItem item : SocialNetwork.Services.getServices(app.getContentResolver())) {
			System.out.println("service " + item.mId + ": " + item.mName + " " + item.mUrl + ", cached icons: "
					+ SocialNetwork.ImgCache.getImageCache(app.getContentResolver(), item.mSerial, 1).size() + " small, "
					+ SocialNetwork.ImgCache.getImageCache(app.getContentResolver(), item.mSerial, 3).size() + " original");
		}
	}
}
