/*
 * Checks how the service gets started: from the polling preference screen, from the boot broadcast
 * with the stored choice, and from its own onCreate, which registers the five services and their
 * icons. Started services are read back from Robolectric's queue of start intents.
 */
package com.galdador.android.sns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.SocialNetwork;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The polling setting, the start at boot and the service's start. */
@RunWith(HostRunner.class)
public class StartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Takes the next recorded start intent and checks its class, action and period extra; -1
	 * stands for a missing extra.
	 */
	private void assertStartsService(long period) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SNSService.class.getName(), started.getComponent().getClassName());
		assertEquals(SNSService.ACTION, started.getAction());
		assertEquals(period, started.getLongExtra("period", -1));
	}

	@Test
	public void choosingAPeriodStoresItAndStartsTheService() {
		SnsPeriodSettingActivity activity = Robolectric.setupActivity(SnsPeriodSettingActivity.class);
		ListPreference pref = (ListPreference) activity.findPreference("sns_polling_pref");
		// Entry index 2 is the 15-minute value that the dialog click below selects.
		assertEquals("15", pref.getEntryValues()[2]);
		activity.getPreferenceScreen().onItemClick(null, null, pref.getOrder() + 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// This picks item 2, "15".
		dialog.getListView().performItemClick(null, 2, 2);
		// the list posts its dismissal to a window that the host never attaches
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("15", app.getSharedPreferences("com.galdador.android.sns.services_preferences", 0)
				.getString("sns_polling_pref", null));
		// 15 minutes becomes a period of 900000 ms.
		assertStartsService(900000);
	}

	@Test
	public void bootStartsTheServiceWithTheStoredPeriod() {
		app.getSharedPreferences("com.galdador.android.sns.services_preferences", 0).edit()
				.putString("sns_polling_pref", "30").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// "30" becomes 30 minutes, which is 1800000 ms.
		assertStartsService(1800000);
	}

	@Test
	public void serviceStartRegistersTheFiveServicesOnce() {
		ContentResolver resolver = app.getContentResolver();
		// The first instance is created and destroyed before a second is created, so five services
		// here shows that a second onCreate doesn't register them again.
		Robolectric.buildService(SNSService.class).create().destroy();
		SNSService service = Robolectric.buildService(SNSService.class).create().get();
		ArrayList<ServiceItem> services = SocialNetwork.Services.getServices(resolver);
		assertEquals(5, services.size());
		for (ServiceItem item : services) {
			// Each service has exactly one cached icon of type 1 and one of type 3.
			assertEquals(1, SocialNetwork.ImgCache.getImageCache(resolver, item.mSerial, 1).size());
			assertEquals(1, SocialNetwork.ImgCache.getImageCache(resolver, item.mSerial, 3).size());
		}
		assertEquals(5, service.getServiceList().size());
		// onCreate registers the observer on the Upload table that starts uploads.
		assertFalse(shadowOf(resolver).getContentObservers(SocialNetwork.Upload.CONTENT_URI).isEmpty());
	}
}
