package com.galdador.android.sns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.galdador.android.sns.SocialNetwork;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import networks.NetworkServer;
import phone.PhoneProvider;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/** Uploads through SNSService's upload observer, and the Flickr setup page. */
@RunWith(HostRunner.class)
public class UploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private NetworkServer mNetworks;
	private ServiceController<SNSService> mService;
	private File mFile;
	private Uri mPicture;

	@Before
	public void setUp() throws Exception {
		mNetworks = NetworkServer.start(new File("stubs/networks.json"));
		// PhoneProvider answers the "media" authority, so the MediaStore insert below and the
		// service's reads of the picture reach it.
		Robolectric.setupContentProvider(PhoneProvider.class, "media");
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
		mFile = File.createTempFile("picture", ".jpg");
		// The file holds 1234 zero bytes to match the SIZE column; the mail attachment reports
		// that same size.
		Files.write(mFile.toPath(), new byte[1234]);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.SIZE, 1234);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, mFile.getPath());
		mPicture = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// The service is created after the picture exists, and its onCreate registers the Upload
		// observer that each queue() insert triggers.
		mService = Robolectric.buildService(SNSService.class).create();
	}

	@After
	public void tearDown() {
		mService.destroy();
		mNetworks.stop();
		mFile.delete();
	}

	private int serviceId(String name) {
		return SocialNetwork.Services.getServiceByName(resolver, name).mId;
	}

	/** Queues the picture for the service, as the sharing app does; returns the task's row. */
	private Uri queue(int serviceId, int contentType, String title) {
		ContentValues values = new ContentValues();
		values.put(SocialNetwork.Upload.SERVICE_ID, serviceId);
		values.put(SocialNetwork.Upload.CONTENT_TYPE, contentType);
		values.put(SocialNetwork.Upload.CONTENT_TITLE, title);
		values.put(SocialNetwork.Upload.CONTENT_DESCRIPTION, "shared from the phone");
		values.put(SocialNetwork.Upload.CONTENT_URL, mPicture.toString());
		values.put(SocialNetwork.Upload.STATUS, 0);
		return resolver.insert(SocialNetwork.Upload.CONTENT_URI, values);
	}

	private int status(Uri task) {
		Cursor c = resolver.query(task, new String[] { SocialNetwork.Upload.STATUS }, null, null, null);
		c.moveToFirst();
		int status = c.getInt(0);
		c.close();
		return status;
	}

	/** Queues the picture and waits for the task to finish; returns its final status. */
	private int upload(String service, int contentType, String title) throws InterruptedException {
		Uri task = queue(serviceId(service), contentType, title);
		// A status of 0x200 or more means the task is finished; notification 3 must not have been
		// posted for it.
		PollingTest.await(() -> status(task) >= 0x200);
		assertNull(shadowOf(notifications()).getNotification(3));
		return status(task);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The action of the "publish problem" notification's intent, or null. */
	private String problemAction() {
		// Notification 2 is the publish problem; the action comes from its saved content intent.
		Notification notification = shadowOf(notifications()).getNotification(2);
		return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent().getAction();
	}

	private List<String> mails() {
		List<String> lines = new ArrayList<String>();
		// Only the Gmail stub writes under this tag, so these are exactly the mails sent so far.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Gmail")) {
			lines.add(item.msg);
		}
		return lines;
	}

	private void assertMailed(String to, String title) {
		// The last two log lines are the header and the single attachment of the latest mail; the
		// id is the second word of the header, for example "3" from "message 3 sent ...".
		String id = mails().get(mails().size() - 2).split(" ")[1];
		assertEquals("message " + id + " sent from me@gmail.com to " + to + ", subject: " + title
				+ ", body: shared from the phone", mails().get(mails().size() - 2));
		assertEquals("message " + id + " attachment: " + title + " (image/jpeg, 1234 bytes, LOCAL_FILE file://"
				+ mFile.getPath() + ")", mails().get(mails().size() - 1));
	}

	private void enterFlickrAddress(String address) {
		FlickrSetup setup = Robolectric.setupActivity(FlickrSetup.class);
		((EditText) setup.findViewById(R.id.email)).setText(address);
		setup.findViewById(R.id.ok).performClick();
		// The page finishes on OK whether or not an address was typed.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void flickrSetupStoresOnlyATypedAddress() {
		// An empty address leaves the stored email unset.
		enterFlickrAddress("");
		assertNull(app.getSharedPreferences("flickr", 0).getString("email", null));
		enterFlickrAddress("abc123@photos.flickr.com");
		assertEquals("abc123@photos.flickr.com", app.getSharedPreferences("flickr", 0).getString("email", null));
	}

	@Test
	public void flickrMailsThePictureToTheSetupAddress() throws Exception {
		enterFlickrAddress("abc123@photos.flickr.com");
		assertEquals(0x200, upload("Flickr", 1, "Harbour"));
		assertMailed("abc123@photos.flickr.com", "Harbour");

		// two tasks queued together, each a change to the table: each is mailed once
		Uri first = queue(serviceId("Flickr"), 1, "Pier");
		Uri second = queue(serviceId("Flickr"), 1, "Gulls");
		PollingTest.await(() -> status(first) >= 0x200 && status(second) >= 0x200);
		// Three mails with two log lines each give 6; a task mailed twice would add more lines.
		assertEquals(6, mails().size());
	}

	@Test
	public void picasaAndYouTubeMailToTheServicesPublishAddress() throws Exception {
		String[][] services = { { "Picasa", "carol.upload@picasaweb.com" }, { "YouTube", "erin.upload@youtube.com" } };
		for (String[] service : services) {
			ContentValues values = new ContentValues();
			values.put(SocialNetwork.Services.PUBLISH_EMAIL, service[1]);
			// Picasa and YouTube send to the PUBLISH_EMAIL of their Services row, so it is set
			// before each upload.
			resolver.update(ContentUris.withAppendedId(SocialNetwork.Services.CONTENT_URI, serviceId(service[0])),
					values, null, null);
			assertEquals(0x200, upload(service[0], 1, service[0] + " picture"));
			assertMailed(service[1], service[0] + " picture");
		}
	}

	@Test
	public void facebookPostsThePhotoAndTheVideo() throws Exception {
		PollingTest.storeFacebookSession(app);
		assertEquals(0x200, upload("Facebook", 1, "Snow"));
		assertEquals(0x200, upload("Facebook", 3, "Clip"));
		JSONArray users = mNetworks.data().getJSONObject("facebook").getJSONArray("users");
		JSONArray photos = users.getJSONObject(0).getJSONArray("photos");
		assertEquals("Snow", photos.getJSONObject(photos.length() - 1).getString("caption"));
		assertEquals(1234, photos.getJSONObject(photos.length() - 1).getInt("size"));
		JSONArray videos = users.getJSONObject(0).getJSONArray("videos");
		assertEquals("Clip", videos.getJSONObject(0).getString("title"));
		assertEquals(1234, videos.getJSONObject(0).getInt("size"));

		// the server fails the next video upload (HTTP 500): the task shows the failure
		users.getJSONObject(0).put("videos", "unavailable");
		assertEquals(0x200 | 128, upload("Facebook", 3, "Clip"));
	}

	@Test
	public void twitterAnswersDone() throws Exception {
		assertEquals(0x200, upload("Twitter", 1, "Tweet"));
	}

	@Test
	public void noPublishPermissionPostsTheProblemAndKeepsTheTask() throws Exception {
		// a task for a service that isn't loaded: the problem is posted, with no page to open
		Uri unknown = queue(99, 1, "Nowhere");
		PollingTest.await(() -> shadowOf(notifications()).getNotification(2) != null);
		// await has already seen notification 2, so a null here means its intent has no action.
		assertNull(problemAction());
		assertEquals(0, status(unknown));

		String[][] services = { { "Flickr", "com.galdador.android.sns.FLICKR_SETUP" },
				{ "Facebook", "com.galdador.android.sns.FACEBOOK_SETUP" } };
		for (String[] service : services) {
			// a refused task stays new, so each later change to the table refuses it again
			Uri task = queue(serviceId(service[0]), 1, "Refused");
			PollingTest.await(() -> service[1].equals(problemAction()));
			assertEquals(service[1], problemAction());
			assertEquals(0, status(task));
		}
		// No refused task is ever mailed.
		assertTrue(mails().isEmpty());
	}
}
