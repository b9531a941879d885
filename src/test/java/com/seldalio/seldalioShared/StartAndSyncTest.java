/*
 * Drives the app's start-up against the in-process dispatch server under Robolectric. A registered
 * user's saved stores survive a simulated relaunch, and the splash screen syncs, forwards to the
 * main screen and then on to quick booking. Offline or blacklisted replies hold the splash on an
 * alert instead. With location off, the splash prompts before it syncs. The server's behaviour is
 * set through DispatchServer's static flags.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import androidx.appcompat.app.AlertDialog;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.UserInfo;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import standin.dispatch.DispatchServer;

public class StartAndSyncTest extends AppTestBase {

	@Test
	public void registeredUserSyncsAndReachesQuickBooking() throws Exception {
		registeredUser();
		// Redeems WELCOME5 for the new user directly on the server, so after the relaunch the
		// voucher check below has a voucher to find.
		post("vouchers", "{\"userID\":" + UserInfo.getInstance().getUser().userID + ",\"promoCode\":\"WELCOME5\"}");
		DefaultSettings.getInstance().getSettings().def_vehicle_type = "Estate";
		DefaultSettings.getInstance().update();
		// the next launch: the stores are read back from SQLite
		for (Class<?> c : new Class<?>[] {UserInfo.class, DefaultSettings.class}) {
			// Nulling each private static instance drops the cached store, so the asserts after
			// onCreate see values read back rather than the objects still held in memory.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		SeldalioSharedApplication.getInstance().onCreate();
		assertEquals(PHONE, UserInfo.getInstance().getUser().phone);
		assertEquals("Estate", DefaultSettings.getInstance().getSettings().def_vehicle_type);
		SeldalioSharedSplashActivity splash = start(SeldalioSharedSplashActivity.class);
		Intent main = nextStarted(splash);
		assertEquals(SeldalioSharedActivity.class.getName(), main.getComponent().getClassName());
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		assertTrue(app.isSynched());
		// The shortcut file and the vehicle images arrive in the background after the sync, so
		// these poll with waitFor rather than assert at once.
		assertTrue(waitFor(() -> new File(app.getFilesDir(), "addsc/shortcuts.txt").exists()));
		assertTrue(waitFor(() -> new File(app.getFilesDir(), "vtimg/executive.png").exists()));
		assertTrue(new File(app.getFilesDir(), "vtimg/saloon.png").exists());
		assertTrue(waitFor(app::isVoucherAvailable));
		Intent booking = nextStarted(start(SeldalioSharedActivity.class, main));
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), booking.getComponent().getClassName());
		assertTrue(booking.getBooleanExtra("QUICK_BOOKING", false));
	}

	// the alert's OK calls System.exit, so it is only read
	@Test
	public void offlineAndBlacklistedShowTheAlert() {
		// While offline is set, DispatchServer.verb answers every verb with only access 1 and the
		// settings' offlineMessage, so that message is the expected alert text.
		DispatchServer.offline = true;
		assertEquals(DispatchServer.hello().get("offlineMessage").getAsString(), alertAfterSync());
		// offline must be cleared first because verb checks it before dispatching any verb;
		// blacklisted then makes hello answer with access 3.
		DispatchServer.offline = false;
		DispatchServer.blacklisted = true;
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		assertEquals(app.getString(R.string.device_blacklisted) + " " + app.getString(R.string.company_name), alertAfterSync());
	}

	private String alertAfterSync() {
		SeldalioSharedSplashActivity splash = start(SeldalioSharedSplashActivity.class);
		assertTrue(waitFor(() -> alertText(splash) != null));
		assertTrue(alert(splash).getDialog().isShowing());
		assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
		return alertText(splash);
	}

	@Test
	public void locationOffPromptsAndCancelStillSyncs() {
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		SeldalioSharedSplashActivity splash = start(SeldalioSharedSplashActivity.class);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		// With both providers off, the prompt shows before the sync runs. Its negative button lets
		// the sync go on, and with no registered user the next screen is registration.
		assertFalse(app.isSynched());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent next = nextStarted(splash);
		assertTrue(app.isSynched());
		assertEquals(SeldalioSharedRegistrationActivity.class.getName(), next.getComponent().getClassName());
	}
}
