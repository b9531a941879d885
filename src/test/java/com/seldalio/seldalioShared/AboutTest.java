/*
 * Checks the About screen opened from the synced main screen. It tests the version text, the
 * intent each contact button starts, and that links the server sends as blank are hidden. Each
 * test changes the server's hello reply before the app starts, so the screen is built from those
 * values.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.dispatch.DispatchServer;

// The About page and its contact links
public class AboutTest extends AppTestBase {

	@Test
	public void aboutShowsVersionAndEachContactFiresItsIntent() throws Exception {
		// a numeric page opens in the Facebook app (a page name would be looked up on Facebook's own server)
		DispatchServer.hello().addProperty("facebookLink", "https://www.facebook.com/1234567");
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Call permission and telephony are granted, so the phone button can start the ACTION_CALL
		// intent asserted below.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		SeldalioSharedActivity main = about();
		SeldalioSharedAboutFragment about = main.about;
		// The version line is expected as a leading space, then the version label, then the app's
		// versionName.
		assertEquals(" " + main.getString(R.string.version) + app.versionName(), about.tvVersion.getText().toString());

		about.buttonEmail.performClick();
		// The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
		// email address is read from that inner intent.
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(main.getString(R.string.email_id), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		about.buttonPhone.performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:01184960000", call.getDataString());

		// web clicks a button and reads the intent it started, so each assertion checks only its
		// own button.
		assertEquals(main.getString(R.string.website_id), web(main, about.buttonWebsite));
		assertEquals("https://www.example.com/terms", web(main, about.buttonTandC));
		assertEquals("https://www.example.com/privacy", web(main, about.buttonPrivacyPolicy));
		// With a numeric page in hello, the Facebook button opens the fb page form followed by
		// that number.
		assertEquals("fb://page/1234567", web(main, about.ibFaceBook));
		assertEquals("https://twitter.com/example", web(main, about.ibTwitter));
	}

	@Test
	public void linksTheServerLeavesOutAreHidden() throws Exception {
		// Blank values in hello stand for links the server leaves out.
		for (String link : new String[] {"tandcURL", "privacyURL", "facebookLink", "twitterLink"})
			DispatchServer.hello().addProperty(link, "");
		SeldalioSharedAboutFragment about = about().about;
		for (View v : new View[] {about.buttonTandC, about.buttonPrivacyPolicy, about.ibFaceBook, about.ibTwitter})
			assertEquals(View.GONE, v.getVisibility());
	}

	// the About row of the drawer, once the app has synced
	private static SeldalioSharedActivity about() throws Exception {
		SeldalioSharedActivity main = syncedMainScreen();
		// Idling the looper for 200 ms lets the fragment change finish before the About fragment
		// is read.
		main.mDrawerList.performItemClick(null, 4, 4);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return main;
	}

	// the web page a click opens, from the screen or from the app
	private static String web(SeldalioSharedActivity main, View button) {
		button.performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		// Some buttons start their page from the application context rather than the activity, so
		// the application's queue is checked when the activity's queue is empty.
		if (view == null)
			view = shadowOf(SeldalioSharedApplication.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getDataString();
	}
}
