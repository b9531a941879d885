package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Intent;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.Recents;
import com.seldalio.conf.UserInfo;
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
					f.setAccessible(true);
					f.set(null, null);
				}
	}

	// lets the app's AsyncTasks finish and runs what they post, until the condition holds (at most 10 s)
	public static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		return false;
	}

	public static void settle() {
		for (int i = 0; i < 15; i++) {
			ShadowLooper.idleMainLooper();
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		ShadowLooper.idleMainLooper();
	}

	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return activity;
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(SeldalioSharedApplication.getInstance(), cls));
	}

	public static Intent nextStarted(Activity activity) {
		waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	// the app's own Register verb, sent as the registration screen sends it: new user, then the SMS code
	public static void registeredUser() throws Exception {
		UserInfo.getInstance().getUser().name = NAME;
		UserInfo.getInstance().getUser().email = EMAIL;
		UserInfo.getInstance().getUser().phone = PHONE;
		UserInfo.getInstance().getUser().password = PASSWORD;
		for (int phase : new int[] {0, 2}) {
			Register register = new Register();
			register.req.phase = phase;
			register.req.smsCode = DispatchServer.smsCode(PHONE);
			register.resp = (Register.RegisterResponse) register.response(post("Register", register.request()));
			register.resp.updatewithCurrent();
		}
	}

	// one call to the dispatch server, as the app's HttpCommunication makes it
	public static String post(String verb, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost/smartserver/SmartSrvISAPI.dll?" + verb).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
