/*
 * Drives SNSService end to end under Robolectric against a local NetworkServer loaded from
 * stubs/networks.json. Each test follows accounts by adding status rows, starts the service with a
 * one-hour period, and then waits until the count of UPDATE_DONE broadcasts grows by one.
 * forceRecheck over the binder asks for each later pass. Results are read back from the Status,
 * Media and SNSs tables through the content resolver, and post() edits the server's live JSON so
 * that new items appear on the next pass.
 */
package com.galdador.android.sns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galdador.android.sns.ImageCache;
import com.galdador.android.sns.SocialNetwork;
import com.galdador.android.sns.StatusItem;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import networks.NetworkServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Polling passes against the networks' stand-in, and the IService binder. */
@RunWith(HostRunner.class)
public class PollingTest {
	/**
	 * A new server is started for each test, so data added by post() in one test never reaches
	 * another.
	 */
	private NetworkServer mNetworks;
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	/**
	 * The controller is kept so a test can send further start commands to the same service
	 * instance, as binderAnswersAndStops does.
	 */
	private ServiceController<SNSService> mService;
	private IService mBinder;
	/**
	 * These are the JVM defaults captured when the test object is built, before createService
	 * changes them, so stopService can put them back for later test classes in the same JVM.
	 */
	private final TimeZone mZone = TimeZone.getDefault();
	private final Locale mLocale = Locale.getDefault();

	@Before
	public void createService() throws Exception {
		// a phone in Berlin, in German: the networks' dates are still read as they are sent
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Locale.setDefault(Locale.GERMANY);
		mNetworks = NetworkServer.start(new File("stubs/networks.json"));
		mService = Robolectric.buildService(SNSService.class).create();
		// Every binder call in these tests goes through this interface, obtained from the same
		// ACTION intent that start() sends.
		mBinder = IService.Stub.asInterface(mService.get().onBind(new Intent(SNSService.ACTION)));
	}

	@After
	public void stopService() throws Exception {
		// The service is stopped through the binder first, so its checker thread ends before the
		// server it polls goes away.
		mBinder.stopService();
		mNetworks.stop();
		TimeZone.setDefault(mZone);
		Locale.setDefault(mLocale);
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Each round sleeps 20 ms and then idles the main looper, so broadcasts and notifications
		// posted from the checker thread get delivered before the condition is checked again.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout becomes a failed assertion here rather than a silent return, and a condition
		// met on the last round still passes.
		assertTrue(condition.getAsBoolean());
	}

	/** Signs in to Facebook as the stand-in's user 1001. */
	static void storeFacebookSession(Context context) {
		context.getSharedPreferences("facebook", 0).edit().putString("session_key", "session-1001")
				.putString("secret_key", "secret-1001").putString("uid", "1001").commit();
	}

	/** Adds a status row for the contact's account on the named service, as the contacts app does. */
	private StatusItem follow(String service, int contactId, String userName) {
		// The service id comes from the Services table by name, so this only works once the
		// service's onCreate has registered the services.
		StatusItem status = new StatusItem(contactId,
				SocialNetwork.Services.getServiceByName(resolver, service).mId);
		status.setUserName(userName);
		SocialNetwork.Status.addStatusRecord(resolver, status);
		return status;
	}

	/**
	 * The StatusItem passed in is a snapshot that does not see the service's writes, so the row is
	 * found again by id among the contact's rows; this gives null if the row is gone.
	 */
	private StatusItem reload(StatusItem status) {
		for (StatusItem item : SocialNetwork.Status.getStatusWithContactId(resolver, status.mContactId)) {
			if (item.mId == status.mId) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Robolectric keeps every broadcast sent in the test, so this count only grows, and tests
	 * compare it with a count taken before.
	 */
	private int passes() {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += "com.galdador.android.sns.UPDATE_DONE".equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Gives null when the row doesn't exist, which the tests use to check that a replaced row was
	 * deleted.
	 */
	private String column(Uri table, int id, String column) {
		Cursor c = resolver.query(Uri.withAppendedPath(table, String.valueOf(id)), new String[] { column }, null, null, null);
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	private int count(Uri table) {
		Cursor c = resolver.query(table, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void passStoresEachNetworksNewestItemOnce() throws Exception {
		storeFacebookSession(app);
		// Each follow gets its own contact id, and each user name matches an account in
		// networks.json; Facebook accounts are followed by numeric uid.
		StatusItem flickr = follow("Flickr", 1, "alice");
		StatusItem facebookPhoto = follow("Facebook", 2, "1002");
		StatusItem facebookStatus = follow("Facebook", 3, "1003");
		StatusItem picasa = follow("Picasa", 4, "carol");
		StatusItem twitter = follow("Twitter", 5, "dave");
		StatusItem youtube = follow("YouTube", 6, "erin");
		start();

		flickr = reload(flickr);
		// The Flickr user name is resolved to the account's id on the first pass and stored in
		// mUserId.
		assertEquals("10001@N01", flickr.mUserId);
		assertMedia(flickr, "Old bridge", "http://m.flickr.com/photos/10001@N01/5002");
		assertMedia(reload(facebookPhoto), "Snowman", "http://www.facebook.com/photo.php?pid=7001");
		StatusItem sns = reload(facebookStatus);
		// Type 2 marks a status stored in SNSs; type 1, which assertMedia checks, marks a row in
		// Media.
		assertEquals(2, sns.mType);
		assertEquals("Reading", column(SocialNetwork.SNSs.CONTENT_URI, sns.mContentId, SocialNetwork.SNSs.STATUS_MESSAGE));
		assertMedia(reload(picasa), "Lake", "http://picasaweb.google.com/carol/photo/0");
		// The expected times are fixed instants, so they only match while the parsed dates don't
		// shift with the Berlin zone set in createService.
		assertEquals(1797183900000L, reload(picasa).mLastUpdate);
		sns = reload(twitter);
		assertEquals(2, sns.mType);
		assertEquals("Coffee first", column(SocialNetwork.SNSs.CONTENT_URI, sns.mContentId, SocialNetwork.SNSs.STATUS_MESSAGE));
		assertEquals(1797402600000L, sns.mLastUpdate);
		StatusItem video = reload(youtube);
		assertMedia(video, "Cat on a piano", "http://m.youtube.com/watch?v=v100");
		assertEquals("45", column(SocialNetwork.Media.CONTENT_URI, video.mContentId, SocialNetwork.Media.RATING));
		assertEquals(1797073200000L, video.mLastUpdate);

		// A second pass with no new data on the server must add no rows, keep the same content row
		// and move mLastCheck forward or leave it unchanged.
		int media = count(SocialNetwork.Media.CONTENT_URI);
		int snss = count(SocialNetwork.SNSs.CONTENT_URI);
		mBinder.forceRecheck();
		// start() left exactly one pass, so this waits for a second one.
		waitForPass(1);
		StatusItem again = reload(twitter);
		assertEquals(sns.mContentId, again.mContentId);
		assertTrue(again.mLastCheck >= sns.mLastCheck);
		assertEquals(media, count(SocialNetwork.Media.CONTENT_URI));
		assertEquals(snss, count(SocialNetwork.SNSs.CONTENT_URI));
	}

	/**
	 * The one-hour period keeps a timed pass from running during the test, so each later pass
	 * comes only from forceRecheck.
	 */
	private void start() throws InterruptedException {
		int before = passes();
		// A start intent carrying the ACTION is what makes the service begin polling; flags are 0
		// and the start id is 1.
		mService.withIntent(new Intent(SNSService.ACTION).putExtra("period", 3600000L)).startCommand(0, 1);
		waitForPass(before);
	}

	/** Adds a post to the stand-in's data: network, account key and value, list, post. */
	private void post(String network, String key, String value, String list, JSONObject item) throws Exception {
		JSONArray accounts = network.equals("facebook")
				? mNetworks.data().getJSONObject("facebook").getJSONArray("users") : mNetworks.data().getJSONArray(network);
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).getString(key).equals(value)) {
				accounts.getJSONObject(i).getJSONArray(list).put(item);
			}
		}
	}

	/**
	 * Without a stored Facebook session, the Facebook row keeps content id -1, while Twitter in
	 * the same pass is still stored. Notification 1 then opens the Facebook setup action.
	 */
	@Test
	public void facebookWithoutSessionPostsTheReadProblem() throws Exception {
		StatusItem facebook = follow("Facebook", 2, "1002");
		StatusItem twitter = follow("Twitter", 5, "dave");
		start();
		assertEquals(-1, reload(facebook).mContentId);
		assertEquals(2, reload(twitter).mType);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(1);
		assertEquals("com.galdador.android.sns.FACEBOOK_SETUP",
				shadowOf(notification.contentIntent).getSavedIntent().getAction());
	}

	@Test
	public void binderAnswersAndStops() throws Exception {
		// Before any start command, the period is 0.
		assertEquals(0, mBinder.getMonitorPeriod());
		// Twitter needs no session, Facebook needs a stored session for either argument, and an
		// unknown service name gives false.
		assertTrue(mBinder.hasPermission("Twitter", 0));
		assertFalse(mBinder.hasPermission("Facebook", 0));
		assertFalse(mBinder.hasPermission("Myspace", 0));
		storeFacebookSession(app);
		assertTrue(mBinder.hasPermission("Facebook", 0));
		assertTrue(mBinder.hasPermission("Facebook", 2));

		start();
		assertEquals(3600000L, mBinder.getMonitorPeriod());
		// The checker thread is read right after start, so the join below waits on the thread of
		// that run.
		Thread checker = mService.get().mChecker;
		mBinder.forceRecheck();
		waitForPass(1);
		mBinder.stopService();
		checker.join(5000);
		assertFalse(checker.isAlive());

		start();
		checker = mService.get().mChecker;
		// A start intent with period 0 and no action ends the checker and resets the period to 0.
		mService.withIntent(new Intent().putExtra("period", 0L)).startCommand(0, 2);
		checker.join(5000);
		assertFalse(checker.isAlive());
		assertEquals(0, mBinder.getMonitorPeriod());
	}

	@Test
	public void failedFlickrLookupIsMarkedAndNotRepeated() throws Exception {
		StatusItem status = follow("Flickr", 1, "nobody");
		// a name that can't be part of an address is marked the same way
		StatusItem spaced = follow("Flickr", 2, "no body");
		start();
		status = reload(status);
		assertEquals(SNSService.INVALID_USER_ID, status.mUserId);
		assertEquals(-1, status.mContentId);
		assertEquals(SNSService.INVALID_USER_ID, reload(spaced).mUserId);
		// The request count is taken after the first pass; because it is unchanged after the next
		// pass, marked users are not looked up again.
		int requests = mNetworks.requests().size();
		mBinder.forceRecheck();
		waitForPass(1);
		assertEquals(requests, mNetworks.requests().size());
	}

	@Test
	public void newerContentReplacesTheOldRowOfItsOwnType() throws Exception {
		storeFacebookSession(app);
		StatusItem facebook = follow("Facebook", 2, "1002");
		StatusItem twitter = follow("Twitter", 5, "dave");
		start();
		// After the first pass, the Facebook row holds a photo (type 1), and its content id is
		// kept to check later that it was deleted.
		int photo = reload(facebook).mContentId;
		int tweet = reload(twitter).mContentId;
		assertEquals(1, reload(facebook).mType);
		// A cache row is added under the photo's content id so the test can see that it is removed
		// along with the photo.
		SocialNetwork.ImgCache.addImageCache(resolver, new ImageCache(photo, 2, new byte[] { 1 }));

		// a status newer than the photo: the status wins, and the photo row goes with its thumbnail
		post("facebook", "uid", "1002", "statuses",
				new JSONObject().put("message", "Thaw").put("time", "2026-12-16T09:00:00Z"));
		mBinder.forceRecheck();
		waitForPass(1);
		facebook = reload(facebook);
		assertEquals(2, facebook.mType);
		assertEquals("Thaw", column(SocialNetwork.SNSs.CONTENT_URI, facebook.mContentId, SocialNetwork.SNSs.STATUS_MESSAGE));
		// The photo's Media row is gone, because replacing content deletes the old row of the type
		// that held it.
		assertNull(column(SocialNetwork.Media.CONTENT_URI, photo, SocialNetwork.Media.TITLE));
		assertTrue(SocialNetwork.ImgCache.getImageCache(resolver, photo, 2).isEmpty());
		// The tweet row is untouched by the Facebook change, because only the replaced account's
		// row goes.
		assertEquals("Coffee first", column(SocialNetwork.SNSs.CONTENT_URI, tweet, SocialNetwork.SNSs.STATUS_MESSAGE));

		// Twitter accounts are matched on their "id" field.
		post("twitter", "id", "dave", "statuses",
				new JSONObject().put("text", "Lunch").put("created_at", "2026-12-16T12:00:00Z"));
		mBinder.forceRecheck();
		waitForPass(2);
		twitter = reload(twitter);
		assertEquals("Lunch", column(SocialNetwork.SNSs.CONTENT_URI, twitter.mContentId, SocialNetwork.SNSs.STATUS_MESSAGE));
		// The new tweet gets a new row, and the earlier tweet's row is deleted.
		assertNull(column(SocialNetwork.SNSs.CONTENT_URI, tweet, SocialNetwork.SNSs.STATUS_MESSAGE));
	}

	private void assertMedia(StatusItem status, String title, String url) {
		assertEquals(1, status.mType);
		assertTrue(status.mHasUpdate);
		assertTrue(status.mLastCheck > 0);
		assertEquals(title, column(SocialNetwork.Media.CONTENT_URI, status.mContentId, SocialNetwork.Media.TITLE));
		assertEquals(url, column(SocialNetwork.Media.CONTENT_URI, status.mContentId, SocialNetwork.Media.URL));
	}

	/**
	 * After waiting for the count to exceed the given number, the test asserts it is exactly one
	 * more, so a recheck that runs two passes fails.
	 */
	private void waitForPass(int before) throws InterruptedException {
		await(() -> passes() > before);
		assertEquals(before + 1, passes());
	}
}
