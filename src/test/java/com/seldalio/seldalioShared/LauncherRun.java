package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

// The README's start command: opens the launcher as a user does, against the dispatch server already running
// on this machine, and prints each screen it reaches and the texts it shows. Not part of the test run.
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

	@Test
	public void run() throws Exception {
		Activity screen = Robolectric.buildActivity(SeldalioSharedSplashActivity.class).setup().get();
		// At most four screens are followed, and the walk stops early once a screen starts
		// nothing.
		for (int step = 0; step < 4 && screen != null; step++) {
			Intent next = null;
			// Waits up to 150 × 20 ms = 3 s for the screen to start the next one, idling the main
			// looper between sleeps so posted work and replies can run.
			for (int i = 0; i < 150 && next == null; i++) {
				Thread.sleep(20);
				ShadowLooper.idleMainLooper();
				next = Shadows.shadowOf(screen).getNextStartedActivity();
			}
			System.out.println("screen: " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
			if (next == null || next.getComponent() == null)
				break;
			// The next screen is built with the intent that started it, so the extras it was given
			// reach it.
			screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
		}
	}

	private static void print(View view) {
		// Hidden views are skipped along with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("    " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
