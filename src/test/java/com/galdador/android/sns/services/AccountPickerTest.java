/*
 * Drives the account picker activities and checks the result each one returns. The typed pickers
 * must cancel on an empty field, and otherwise return the service name and the typed text as the
 * "service" and "data" extras. The web picker must take the account name from the photos page it
 * lands on, and only then allow confirming.
 */
package com.galdador.android.sns.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The account pickers. */
@RunWith(HostRunner.class)
public class AccountPickerTest {

	@Test
	public void typedPickersReturnTheNameAndNothingWhenEmpty() {
		Class<?>[] pickers = { PicasaAccount.class, TwitterAccount.class, YouTubeAccount.class };
		String[] names = { "Picasa", "Twitter", "YouTube" };
		// Each picker is opened twice, once submitted empty and once with text, so both outcomes
		// are checked for all three.
		for (int i = 0; i < pickers.length; i++) {
			Activity empty = Robolectric.setupActivity(pickers[i].asSubclass(Activity.class));
			empty.findViewById(R.id.ok).performClick();
			assertTrue(empty.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

			Activity picker = Robolectric.setupActivity(pickers[i].asSubclass(Activity.class));
			((EditText) picker.findViewById(R.id.data)).setText("alice");
			picker.findViewById(R.id.ok).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
			Intent result = shadowOf(picker).getResultIntent();
			assertEquals(names[i], result.getStringExtra("service"));
			assertEquals("alice", result.getStringExtra("data"));
		}
	}

	@Test
	public void flickrPhotosPageFillsTheAccount() {
		FlickrAccount activity = Robolectric.setupActivity(FlickrAccount.class);
		WebView web = (WebView) activity.findViewById(R.id.web);
		Button ok = (Button) activity.findViewById(R.id.ok);
		assertEquals("http://m.flickr.com/#/search", shadowOf(web).getLastLoadedUrl());
		ok.performClick();
		// Pressing OK before any account page has loaded must not finish the activity.
		assertFalse(activity.isFinishing());

		shadowOf(web).getWebViewClient().onPageStarted(web, "http://m.flickr.com/#/photos/bob", null);
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.flickr.com/#/photos/bob");
		// The URL without a trailing slash does not fill the account, so OK stays disabled; only
		// the form ending in a slash sets the field from the last path segment.
		assertFalse(ok.isEnabled());
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://m.flickr.com/#/photos/bob/");
		assertEquals("bob", ((EditText) activity.findViewById(R.id.account)).getText().toString());
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(activity.isFinishing());
		assertEquals("Flickr", shadowOf(activity).getResultIntent().getStringExtra("service"));
		assertEquals("bob", shadowOf(activity).getResultIntent().getStringExtra("data"));
	}
}
