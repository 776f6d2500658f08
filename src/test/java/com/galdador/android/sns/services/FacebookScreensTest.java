/*
 * Runs the login screen, the contact sync and the friend picker against a local network server
 * that is started from a JSON file before each test and stopped after it. Login is simulated by
 * feeding the web view client the success redirect, whose session parameter is URL-encoded JSON,
 * and then answering the confirmation dialog. The sync and picker tests read their results back
 * through the SocialNetwork contract, shared preferences and the server's request log. Where
 * background threads do the work, they wait with PollingTest.await.
 */
package com.galdador.android.sns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Contacts;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.sns.SocialNetwork;
import com.galdador.android.sns.StatusItem;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import networks.NetworkServer;
import phone.PhoneProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Facebook login, contact sync and friend picker, on the networks' stand-in. */
@RunWith(HostRunner.class)
public class FacebookScreensTest {
	/**
	 * Redirect target whose session parameter carries the login result; the test appends the
	 * encoded JSON to it.
	 */
	private static final String LOGIN_SUCCESS = "https://www.facebook.com/connect/login_success.html?session=";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();
	private NetworkServer mNetworks;

	@Before
	public void startNetworks() throws Exception {
		mNetworks = NetworkServer.start(new File("stubs/networks.json"));
	}

	@After
	public void stopNetworks() {
		mNetworks.stop();
	}

	/**
	 * The button argument picks BUTTON_POSITIVE or BUTTON_NEGATIVE in the sync dialog, and the
	 * main looper is idled so the click's effects, including finishing, have run before returning.
	 */
	private FacebookSetup loginAndConfirm(int button) throws Exception {
		FacebookSetup setup = Robolectric.setupActivity(FacebookSetup.class);
		WebView web = (WebView) setup.findViewById(R.id.web);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.facebook.com/login.php?api_key="));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The JSON is URL-encoded, so the screen must decode the parameter to get session_key, uid
		// and secret.
		String url = LOGIN_SUCCESS + URLEncoder.encode(
				"{\"session_key\":\"session-1001\",\"uid\":1001,\"expires\":0,\"secret\":\"secret-1001\"}", "UTF-8");
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.facebook_sync_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(setup.isFinishing());
		return setup;
	}

	@Test
	public void loginStoresTheSessionAndOffersTheSync() throws Exception {
		FacebookSetup setup = loginAndConfirm(DialogInterface.BUTTON_POSITIVE);
		SharedPreferences facebook = app.getSharedPreferences("facebook", 0);
		assertEquals("session-1001", facebook.getString("session_key", null));
		assertEquals("secret-1001", facebook.getString("secret_key", null));
		assertEquals("1001", facebook.getString("uid", null));
		assertEquals("com.galdador.android.sns.FACEBOOK_SYNC", shadowOf(setup).getNextStartedActivity().getAction());

		// Declining the sync still finishes the screen, as loginAndConfirm checks, but starts no
		// activity.
		assertNull(shadowOf(loginAndConfirm(DialogInterface.BUTTON_NEGATIVE)).getNextStartedActivity());

		FacebookSetup cancelled = Robolectric.setupActivity(FacebookSetup.class);
		WebView web = (WebView) cancelled.findViewById(R.id.web);
		// After a page other than the success redirect, cancelling the latest dialog must also
		// finish this screen.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.facebook.com/login.php", null);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
	}

	/**
	 * Inserts a contact with only a name and returns its id, parsed from the last segment of the
	 * returned row URI.
	 */
	private int contact(String name) {
		ContentValues values = new ContentValues();
		values.put(Contacts.People.NAME, name);
		return Integer.parseInt(resolver.insert(Contacts.People.CONTENT_URI, values).getLastPathSegment());
	}

	/**
	 * Returns the account name in the contact's status row for the given service, or null; the
	 * assertNull fails the test if the sync left two such rows.
	 */
	private String facebookUser(int contactId, int facebookId) {
		String user = null;
		for (StatusItem item : SocialNetwork.Status.getStatusWithContactId(resolver, contactId)) {
			if (item.mServiceId == facebookId) {
				assertNull("two rows for contact " + contactId, user);
				user = item.getUserName();
			}
		}
		return user;
	}

	@Test
	public void syncLinksFriendsToContactsByName() throws Exception {
		Robolectric.setupContentProvider(PhoneProvider.class, "contacts");
		Robolectric.buildService(SNSService.class).create();
		PollingTest.storeFacebookSession(app);
		int facebookId = SocialNetwork.Services.getServiceByName(resolver, "Facebook").mId;
		// The four contacts cover a reversed name, a multi-word name, a name with no friend, and a
		// contact already linked to 1002 before the sync starts.
		int bob = contact("Stone Bob");
		int maryAnn = contact("Mary Ann Lee");
		int stranger = contact("Carl Jones");
		int linked = contact("Bob Stone");
		StatusItem earlier = new StatusItem(linked, facebookId);
		earlier.setUserName("1002");
		SocialNetwork.Status.addStatusRecord(resolver, earlier);

		ActivityController<FacebookSync> controller = Robolectric.buildActivity(FacebookSync.class).setup();
		// the user leaves and comes back while the friends are still being fetched
		synchronized (mNetworks.data()) {
			controller.pause().resume();
		}
		FacebookSync sync = controller.get();
		Button button = (Button) sync.findViewById(R.id.cancel);
		// The cancel button's label turns to the done text when the sync ends, so polling for it
		// waits out the background work.
		PollingTest.await(() -> button.getText().toString().equals(app.getString(R.string.done)));
		// 2/2 and the checks below show that both friends were matched, the unmatched contact got
		// no row, and the linked contact kept one row instead of gaining a second.
		assertEquals("2/2", ((TextView) sync.findViewById(R.id.status)).getText().toString());
		assertEquals("1002", facebookUser(bob, facebookId));
		assertEquals("1003", facebookUser(maryAnn, facebookId));
		assertNull(facebookUser(stranger, facebookId));
		assertEquals("1002", facebookUser(linked, facebookId));
		// Exactly one friends request shows that pausing and resuming mid-fetch did not start the
		// fetch again.
		assertEquals(1, mNetworks.requests().stream().filter(r -> r.contains("method=friends.get")).count());
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		assertFalse(state.hasFileDescriptors());
		button.performClick();
		assertTrue(sync.isFinishing());
	}

	@Test
	public void contactNamesMatchEitherOrderIgnoringCaseHyphensAndSpaces() throws Exception {
		// Contact is a private nested class, so reflection reaches its constructor, which takes
		// three strings (here the uid and two name parts), and its compare method.
		Class<?> contact = Class.forName(FacebookSync.class.getName() + "$Contact");
		Constructor<?> create = contact.getDeclaredConstructor(String.class, String.class, String.class);
		create.setAccessible(true);
		Method compare = contact.getDeclaredMethod("compare", String.class);
		compare.setAccessible(true);
		Object maryAnn = create.newInstance("1003", "Mary-Ann", "Lee");
		// Accepted: either order, any case, a hyphen written as a space or dropped, and a
		// semicolon between parts.
		String[] matches = { "Mary-Ann Lee", "Lee Mary-Ann", "lee;mary ann", "Mary Ann Lee", "MARYANNLEE" };
		for (String name : matches) {
			assertTrue(name, (Boolean) compare.invoke(maryAnn, name));
		}
		// Rejected: a missing name part, one part alone, or a part with an extra letter.
		String[] others = { "Mary Lee", "Ann Lee", "Lee", "Mary-Anne Lee" };
		for (String name : others) {
			assertFalse(name, (Boolean) compare.invoke(maryAnn, name));
		}
	}

	@Test
	public void friendPickerListsSavesAndReturnsTheUid() throws Exception {
		PollingTest.storeFacebookSession(app);
		FacebookAccount account = Robolectric.setupActivity(FacebookAccount.class);
		SharedPreferences saved = app.getSharedPreferences("FacebookAccount", 0);
		// Both the saved name-to-uid map and the list must reach two entries before anything is
		// checked, because loading happens off the test thread.
		PollingTest.await(() -> saved.getAll().size() == 2 && account.getListAdapter().getCount() == 2);
		assertEquals("1002", saved.getString("Bob Stone", null));
		assertEquals("1003", saved.getString("Mary-Ann Lee", null));
		View row = account.getListAdapter().getView(0, null, account.getListView());
		String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
		assertNotNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap());
		for (String uid : new String[] { "1002", "1003" }) {
			// Tag 4 is the friend-picture tag, so each uid must have exactly one cached picture
			// once the list has loaded.
			assertEquals(1, SocialNetwork.ImgCache.getImageCache(resolver, Long.parseLong(uid), 4).size());
		}
		shadowOf(account.getListView()).performItemClick(0);
		assertTrue(account.isFinishing());
		assertEquals("Facebook", shadowOf(account).getResultIntent().getStringExtra("service"));
		// The returned data is the uid saved under the clicked row's name, whichever friend is in
		// the first row.
		assertEquals(saved.getString(name, null), shadowOf(account).getResultIntent().getStringExtra("data"));

		int requests = mNetworks.requests().size();
		// A second open fills the list from the saved map, so the request count must not grow.
		FacebookAccount again = Robolectric.setupActivity(FacebookAccount.class);
		assertEquals(2, again.getListAdapter().getCount());
		assertEquals(requests, mNetworks.requests().size());
		// Menu.FIRST starts a reload; the counts are compared before and after the new requests to
		// show the list view never lags the adapter.
		shadowOf(again).clickMenuItem(android.view.Menu.FIRST);
		// the list view is told of each change to the list, and the loading thread changes none
		assertEquals(again.getListView().getCount(), again.getListAdapter().getCount());
		// Waits up to 1000 polls of 20 ms, about 20 seconds, for four more requests, then lets the
		// reload finish with two rows.
		for (int i = 0; i < 1000 && mNetworks.requests().size() < requests + 4; i++) {
			Thread.sleep(20);
		}
		assertEquals(again.getListView().getCount(), again.getListAdapter().getCount());
		PollingTest.await(() -> again.getListView().getCount() == 2);
		assertEquals(2, again.getListAdapter().getCount());
	}
}
