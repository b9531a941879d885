package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;

public class StartAndSyncTest extends AppTestBase {

	@Test
	public void registeredUserSyncsAndReachesQuickBooking() throws Exception {
		registeredUser();
		SeldalioSharedSplashActivity splash = start(SeldalioSharedSplashActivity.class);
		Intent main = nextStarted(splash);
		assertEquals(SeldalioSharedActivity.class.getName(), main.getComponent().getClassName());
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		assertTrue(app.isSynched());
		assertTrue(waitFor(() -> new File(app.getFilesDir(), "addsc/shortcuts.txt").exists()));
		System.out.println("screen: " + main.getComponent().getShortClassName());
	}
}
