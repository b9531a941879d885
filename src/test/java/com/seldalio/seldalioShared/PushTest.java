/*
 * Sends Firebase data messages straight to the two messaging services and checks the notification
 * each one posts and the intent behind it. push builds a message with a fixed title and a JSON
 * body, calls onMessageReceived, and reads the notification posted under ID 1 from the
 * NotificationManager shadow. opens pulls out the intent saved in the notification's content
 * PendingIntent. Each seldalioAction value maps to its own extras, and one more test checks that a
 * new token is saved and then sent with the next Book request.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.seldalio.communication.SeldalioFirebaseMessagingService;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.verbs.Book;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

public class PushTest extends AppTestBase {

	// delivers a data message as Firebase does and returns the notification the service posts
	private static Notification push(FirebaseMessagingService service, String body) {
		// "Five Cars" is the title the assertion at 651 expects to see on the notification.
		service.onMessageReceived(new RemoteMessage.Builder("1234@fcm.googleapis.com").addData("title", "Five Cars").addData("body", body).build());
		NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null if the service posted under any ID other than 1.
		return Shadows.shadowOf(nm).getNotification(1);
	}

	private static Intent opens(Notification n) {
		return Shadows.shadowOf(n.contentIntent).getSavedIntent();
	}

	private static SeldalioSharedApplication.CustomFirebaseMessagingService service() {
		return Robolectric.buildService(SeldalioSharedApplication.CustomFirebaseMessagingService.class).create().get();
	}

	@Test
	public void jobDetailsPushOpensTheJobWithFeedback() {
		Job job = new Job();
		job.jobid = 5001;
		// The key returned by insert is what the details intent must carry, not the server ID
		// 5001.
		int row = JobBookings.getInstance().insert(job);
		Notification n = push(service(), "{\"seldalioAction\":3,\"seldalioJob\":5001,\"seldalioStatus\":6,\"seldalioUuid\":\"u1\",\"text\":\"Your journey is complete\"}");
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		String channel = app.getString(R.string.default_notification_channel_id);
		assertEquals(channel, n.getChannelId());
		// The service must have created the default channel, not just named it on the
		// notification.
		assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(channel));
		assertEquals("Five Cars", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your journey is complete", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's intent opens the main screen, which maps job 5001 to its stored key
		// before starting details.
		Intent details = nextStarted(start(SeldalioSharedActivity.class, opens(n)));
		assertEquals(SeldalioSharedBookConfirmActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(row, details.getIntExtra("JOB_ID_KEY", -1));
		assertFalse(details.getBooleanExtra("PREV_BOOK_VIEW_MODE", true));
		// Status 6 here adds SHOW_FEEDBACK; the same action with status 3 at 670 does not.
		assertTrue(details.getBooleanExtra("SHOW_FEEDBACK", false));
		assertTrue(details.getBooleanExtra("REFRSH_STATUS", false));
	}

	@Test
	public void eachActionPutsItsExtras() {
		SeldalioSharedApplication.CustomFirebaseMessagingService service = service();
		// Action 1 opens Bookings (SET_FRAG 1) with REBOOK_JOB, action 2 gives TRACK_JOB, 3 gives
		// VIEW_JOB and 4 gives Bookings with REFRSH_STATUS.
		Intent rebook = opens(push(service, "{\"seldalioAction\":1,\"seldalioJob\":7}"));
		assertEquals(SeldalioSharedActivity.class.getName(), rebook.getComponent().getClassName());
		assertEquals(1, rebook.getIntExtra("SET_FRAG", -1));
		assertEquals(7, rebook.getIntExtra("REBOOK_JOB", -1));
		Intent track = opens(push(service, "{\"seldalioAction\":2,\"seldalioJob\":8}"));
		assertEquals(8, track.getIntExtra("TRACK_JOB", -1));
		Intent details = opens(push(service, "{\"seldalioAction\":3,\"seldalioJob\":9,\"seldalioStatus\":3}"));
		assertEquals(9, details.getIntExtra("VIEW_JOB", -1));
		assertFalse(details.hasExtra("SHOW_FEEDBACK"));
		assertTrue(details.getBooleanExtra("REFRSH_STATUS", false));
		Intent bookings = opens(push(service, "{\"seldalioAction\":4,\"seldalioJob\":10}"));
		assertEquals(1, bookings.getIntExtra("SET_FRAG", -1));
		assertTrue(bookings.getBooleanExtra("REFRSH_STATUS", false));
		Notification news = push(service, "{\"seldalioAction\":0,\"text\":\"News\"}");
		// Action 0 opens no component, and its PendingIntent is immutable.
		assertNull(opens(news).getComponent());
		assertTrue(Shadows.shadowOf(news.contentIntent).isImmutable());
	}

	@Test
	public void newTokenIsSavedAndSentWithTheNextBook() throws Exception {
		service().onNewToken("fcm-token-1");
		// Clears the DefaultSettings singleton through reflection, so load() reads the token back
		// from storage instead of a cached instance.
		Field instance = DefaultSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		DefaultSettings.getInstance().load();
		assertEquals("fcm-token-1", DefaultSettings.getInstance().getSettings().fcm_registration_token);
		Book book = new Book();
		book.initReq(new Job(), true);
		// The saved token is sent as pushID in the Book request.
		assertTrue(book.request().contains("\"pushID\":\"fcm-token-1\""));
	}

	// the service in communication/ opens only the tab for action 4 and the job for 2 and 3
	@Test
	public void communicationServiceActions() {
		// The communication service is checked for actions 2, 4 and 0 only.
		SeldalioFirebaseMessagingService service = Robolectric.buildService(SeldalioFirebaseMessagingService.class).create().get();
		assertEquals(8, opens(push(service, "{\"seldalioAction\":2,\"seldalioJob\":8}")).getIntExtra("TRACK_JOB", -1));
		Intent bookings = opens(push(service, "{\"seldalioAction\":4,\"seldalioJob\":10}"));
		assertEquals(1, bookings.getIntExtra("SET_FRAG", -1));
		assertFalse(bookings.hasExtra("VIEW_JOB"));
		assertTrue(Shadows.shadowOf(push(service, "{\"seldalioAction\":0,\"text\":\"News\"}").contentIntent).isImmutable());
	}
}
