/*
 * Boots the app under Robolectric and prints what the service registered and what its first pass
 * stored. The run goes from the stored polling choice, through the BOOT_COMPLETED broadcast and
 * the receiver's start intent, to the status rows for one followed account per network, and then
 * to a single start command. The printed results come from the Services, ImgCache, Status, Media
 * and SNSs tables.
 */
package com.galdador.android.sns.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galdador.android.sns.ServiceItem;
import com.galdador.android.sns.SocialNetwork;
import com.galdador.android.sns.StatusItem;

import java.io.File;
import java.util.Date;

import networks.NetworkServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in Robolectric as a phone would (README): the networks' stand-in, a stored polling
 * choice, one followed account per network, then BOOT_COMPLETED, then SNSService from the intent
 * that ServiceReceiver started; prints the services and what the first pass stored. Not part of
 * the test run; run it with -Dtest=StartApp.
 */
@RunWith(HostRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		NetworkServer networks = NetworkServer.start(new File("stubs/networks.json"));
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		// The choice is stored as a string of minutes; StartTest shows how the receiver turns "15"
		// into 900000 ms.
		app.getSharedPreferences("com.galdador.android.sns.services_preferences", 0).edit()
				.putString("sns_polling_pref", "15").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the queued broadcast to the boot receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService takes the recorded start intent off the queue; if the receiver
		// started nothing, this gives null and the next line throws.
		Intent started = shadowOf(app).getNextStartedService();
		System.out.println("ServiceReceiver started " + started.getComponent().getShortClassName()
				+ " with period " + started.getLongExtra("period", 0) + " ms");
		// The service is built with the receiver's intent so that startCommand sees its period.
		ServiceController<SNSService> service = Robolectric.buildService(SNSService.class, started).create();
		// the contacts app's part: one followed account per network
		String[][] follows = { { "Flickr", "alice" }, { "Facebook", "1002" }, { "Picasa", "carol" },
				{ "Twitter", "dave" }, { "YouTube", "erin" } };
		for (int i = 0; i < follows.length; i++) {
			StatusItem status = new StatusItem(i + 1, SocialNetwork.Services.getServiceByName(resolver, follows[i][0]).mId);
			status.setUserName(follows[i][1]);
			SocialNetwork.Status.addStatusRecord(resolver, status);
		}
		service.startCommand(0, 1);
		// Unlike PollingTest.await, this loop has no time limit and waits until the first
		// UPDATE_DONE broadcast, however long that takes.
		while (shadowOf(app).getBroadcastIntents().stream()
				.noneMatch(intent -> "com.galdador.android.sns.UPDATE_DONE".equals(intent.getAction()))) {
			Thread.sleep(50);
		}
		for (ServiceItem item : SocialNetwork.Services.getServices(resolver)) {
			// Cache rows of type 1 are printed as the small icon and rows of type 3 as the
			// original.
			System.out.println("service " + item.mId + ": " + item.mName + " " + item.mUrl + ", cached icons: "
					+ SocialNetwork.ImgCache.getImageCache(app.getContentResolver(), item.mSerial, 1).size() + " small, "
					+ SocialNetwork.ImgCache.getImageCache(app.getContentResolver(), item.mSerial, 3).size() + " original");
			for (StatusItem status : SocialNetwork.Status.getStatusWithServiceId(resolver, item.mId)) {
				System.out.println("  " + status.getUserName() + ": " + content(resolver, status));
			}
		}
		IService.Stub.asInterface(service.get().onBind(started)).stopService();
		networks.stop();
	}

	private static String content(ContentResolver resolver, StatusItem status) {
		// A content id of -1 means the pass stored nothing for the account.
		if (status.mContentId == -1) {
			return "nothing stored";
		}
		// Type 1 points into Media and any other type into SNSs, and the title or message is read
		// from whichever table holds the row.
		boolean media = status.mType == 1;
		Cursor c = resolver.query(Uri.withAppendedPath(media ? SocialNetwork.Media.CONTENT_URI : SocialNetwork.SNSs.CONTENT_URI,
				String.valueOf(status.mContentId)), null, null, null, null);
		c.moveToFirst();
		String text = media ? "media \"" + c.getString(c.getColumnIndex(SocialNetwork.Media.TITLE)) + "\" "
				+ c.getString(c.getColumnIndex(SocialNetwork.Media.URL))
				: "status \"" + c.getString(c.getColumnIndex(SocialNetwork.SNSs.STATUS_MESSAGE)) + "\"";
		c.close();
		return text + ", updated " + new Date(status.mLastUpdate);
	}
}
