/*
 * Shared base of the app's tests. Before each test the DispatchServer is started and reset, and
 * after it the static fields of the app's singletons are cleared. Helpers start activities and
 * then run the main looper while background tasks finish, or wait for a condition. Others register
 * and sync a user through the server, prepare a booking, and read or press the app's alert
 * dialogs. post sends one verb straight to the server, outside the app's own network task.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.seldalio.common.Address;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.BaseUrlDecider;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.verbs.Register;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.dispatch.DispatchServer;

// Runs the app under Robolectric against the stand-in dispatch server on this machine's port 80.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Fixed user details that registeredUser sends and that tests can compare against.
	 */
	public static final String NAME = "Ann Smith", EMAIL = "ann@example.com", PHONE = "07700900123", PASSWORD = "secret1";

	@Before
	public void startServer() {
		DispatchServer.start(80);
		DispatchServer.reset();
	}

	// the app keeps its stores in singletons: drop them so that the next test's Application starts clean
	@After
	public void dropSingletons() throws Exception {
		for (Class<?> c : new Class<?>[] {UserInfo.class, DefaultSettings.class, FavAddress.class, Recents.class,
				JobBookings.class, DatabaseHelper.class, BaseUrlDecider.class, SeldalioSharedApplication.class})
			for (Field f : c.getDeclaredFields())
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isPrimitive()) {
					// setAccessible lets private fields be set as well.
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	// lets the app's AsyncTasks finish and runs what they post, until the condition holds (at most 10 s)
	public static boolean waitFor(BooleanSupplier condition) {
		// 500 rounds with a 20 ms sleep make the 10 s limit. The condition is checked right after
		// each idle, so a condition that already holds returns after the first run.
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			// The sleep gives background threads time to post their results to the main looper; an
			// interrupt ends the wait with false.
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	public static void settle() {
		// settle has no condition: 15 rounds of idling and 20 ms sleeps, about 300 ms, then a
		// final idle so work posted during the last sleep runs too.
		for (int i = 0; i < 15; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		ShadowLooper.idleMainLooper();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, resume and visible; settle then lets its
		// first requests answer.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(SeldalioSharedApplication.getInstance(), cls));
	}

	// a rotation: the activity saves its state and is destroyed, a new one is built from that state
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T rotated(T a) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		Bundle state = new Bundle();
		// Pause, stop, save state and destroy run in the platform's order. The new activity gets
		// the same intent and is restored from the saved bundle.
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		i.callActivityOnSaveInstanceState(a, state);
		i.callActivityOnDestroy(a);
		T b = (T) Robolectric.buildActivity(a.getClass(), a.getIntent()).setup(state).get();
		settle();
		return b;
	}

	public static Intent nextStarted(Activity activity) {
		// Waits up to 10 s. If no activity is started, the result is null.
		waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	// the app's own Register verb, sent as the registration screen sends it: new user, then the SMS code
	public static void registeredUser() throws Exception {
		UserInfo.getInstance().getUser().name = NAME;
		UserInfo.getInstance().getUser().email = EMAIL;
		UserInfo.getInstance().getUser().phone = PHONE;
		UserInfo.getInstance().getUser().password = PASSWORD;
		// The new registration goes first, then the verification code, and each call carries the
		// code the server reports for PHONE.
		for (int phase : new int[] {SeldalioDefs.REG_PHASE_NEW_REGISTRATION, SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED}) {
			Register register = new Register();
			register.req.phase = phase;
			register.req.smsCode = DispatchServer.smsCode(PHONE);
			// An error reply from the server would not be a RegisterResponse, so the cast fails
			// and ends the test here.
			register.resp = (Register.RegisterResponse) register.response(post("Register", register.request()));
			register.resp.updatewithCurrent();
		}
	}

	// a registered user synced as the splash screen leaves him
	public static void synced() throws Exception {
		registeredUser();
		// Returns once the splash screen has started its next screen, or after the 10 s wait.
		nextStarted(start(SeldalioSharedSplashActivity.class));
	}

	public static SeldalioSharedActivity syncedMainScreen() throws Exception {
		registeredUser();
		SeldalioSharedActivity main = start(SeldalioSharedActivity.class);
		// The test fails here if the application does not report isSynched within the wait limit.
		assertTrue(waitFor(SeldalioSharedApplication.getInstance()::isSynched));
		return main;
	}

	// the booking screen for Reading Station to the Oracle
	public static SeldalioSharedBookJobActivity bookingToOracle() {
		// The current job is recreated and given pickup and dropoff before the screen starts, so
		// the screen is created with them.
		SeldalioSharedApplication.getInstance().initCurrentJob();
		Job job = SeldalioSharedApplication.getInstance().currentJob();
		// Gson parses this lenient JSON, with unquoted names and single-quoted strings, into
		// Address.
		job.pickup = new Gson().fromJson("{address:'Reading Station, Station Hill, Reading',postcode:'RG1 1LZ',latitude:51.4587,longitude:-0.9719}", Address.class);
		job.dropoff = new Gson().fromJson("{address:'The Oracle, Bridge Street, Reading',postcode:'RG1 2AG',latitude:51.4531,longitude:-0.9712}", Address.class);
		return start(SeldalioSharedBookJobActivity.class);
	}

	public static Intent payTypeIntent(int payType) {
		return new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedPayTypeActivity.class).putExtra("PAY_TYPE", payType);
	}

	public static Address address(String text, String postcode, double lat, double lon) {
		Address a = new Address();
		a.address = text;
		a.postcode = postcode;
		a.latitude = lat;
		a.longitude = lon;
		return a;
	}

	// the app's alert shown last on the screen, or null
	public static SeldalioSharedAlertDialogFragment alert(FragmentActivity a) {
		settle();
		SeldalioSharedAlertDialogFragment found = null;
		// The last matching fragment in the manager's list is kept, so with several alerts the
		// most recently added one is returned.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof SeldalioSharedAlertDialogFragment) found = (SeldalioSharedAlertDialogFragment) f;
		return found;
	}

	public static String alertText(FragmentActivity a) {
		SeldalioSharedAlertDialogFragment f = alert(a);
		// The message comes from the fragment's arguments under alert-message, not from the
		// dialog's view.
		return f == null ? null : f.getArguments().getString("alert-message");
	}

	public static void press(FragmentActivity a, int button) {
		((AlertDialog) alert(a).getDialog()).getButton(button).performClick();
		settle();
	}

	public static String message(AlertDialog d) {
		// String.valueOf turns a missing message into the text null.
		return d == null ? null : String.valueOf(Shadows.shadowOf(d).getMessage());
	}

	// one call to the dispatch server, as the app's HttpCommunication makes it
	public static String post(String verb, String body) throws Exception {
		// The verb name becomes the query string after the server path; for example,
		// post("Register", ...) ends in ?Register.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/smartserver/SmartSrvISAPI.dll?" + verb).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getInputStream throws for a status of 400 or above, so a failed call ends the test with
		// an IOException and the error body is not returned.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
