/*
 * Robolectric tests of starting a booking from the first item of the main screen's drawer. The
 * happy path opens the booking screen with a fresh job, and that screen at once starts the quick
 * search; a back press then asks before dropping the job. The same drawer click is made to refuse
 * with an alert for an unresolved job, an offline server, a blacklisted device and a lost session,
 * each set up by flipping DispatchServer flags and syncing again. A last test checks that the
 * quick search refuses to go on once three jobs are active.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import com.seldalio.common.Address;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import standin.dispatch.DispatchServer;

public class BookingStartTest extends AppTestBase {

	/**
	 * Runs after each test, so that screens left open by one test do not carry over into the next.
	 */
	@After
	public void leaveScreens() {
		QuickSearchTest.leave();
	}

	@Test
	public void bookFromMainScreenOpensBookingWithNewJob() throws Exception {
		// A waiting job with an id the server has no record of, put in the bookings before the
		// main screen syncs.
		Job earlier = new Job();
		earlier.jobid = 4999;
		earlier.jobStatus.status = SeldalioDefs.STATUS_WAITING;
		JobBookings.getInstance().insert(earlier);
		SeldalioSharedActivity main = syncedMainScreen();
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Position 0 of the drawer is the item that starts a booking, as refused also relies on.
		main.mDrawerList.performItemClick(null, 0, 0);
		Intent book = nextStarted(main);
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), book.getComponent().getClassName());
		assertTrue(book.getBooleanExtra("QUICK_BOOKING", false));
		// the active bookings' status is refreshed (the stand-in does not know 4999), and no second booking screen opens
		assertTrue(waitFor(() -> JobBookings.getInstance().getUnresolvedJob() != null));
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		// start builds the activity from the captured intent, because Robolectric only records the
		// intents that are started.
		SeldalioSharedBookJobActivity booking = start(SeldalioSharedBookJobActivity.class, book);
		Job job = booking.job;
		// The new job is the app's current job, has no id yet (0) and has no valid pickup.
		assertTrue(job == app.currentJob() && job.jobid == 0 && !job.pickup.isValid());
		assertEquals(NAME, job.name);
		assertEquals(SeldalioDefs.PAYMENT_TYPE_CASH, job.paymentType);
		assertEquals("Any", booking.tvVehType.getText().toString());
		Intent search = nextStarted(booking);
		assertEquals(SeldalioSharedQuickSearchActivity.class.getName(), search.getComponent().getClassName());
		// The quick search is started for a result with request code 10.
		assertEquals(10, search.getIntExtra("REQ_CODE", -1));

		// With job details entered, back asks for confirmation, and the screen only finishes once
		// the positive button is pressed.
		booking.onBackPressed();
		settle();
		assertEquals(app.getString(R.string.job_details_will_be_lost_continue), alertText(booking));
		assertFalse(booking.isFinishing());
		press(booking, DialogInterface.BUTTON_POSITIVE);
		assertTrue(booking.isFinishing());
		// Confirming returns to the main screen.
		assertEquals(SeldalioSharedActivity.class.getName(), nextStarted(booking).getComponent().getClassName());
	}

	@Test
	public void guardsRefuseToStartABooking() throws Exception {
		// Each guard is set up in turn on one synced main screen, and each is checked through the
		// same drawer click.
		SeldalioSharedActivity main = syncedMainScreen();
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		Job unresolved = new Job();
		unresolved.jobStatus.status = SeldalioDefs.STATUS_UNKNOWN;
		JobBookings.getInstance().insert(unresolved);
		assertEquals(app.getString(R.string.unresolved_job_exists), refused(main));

		// The next sync sees the server offline; the expected text is the offlineMessage that
		// Hello sends.
		DispatchServer.offline = true;
		app.SyncServer(main);
		assertTrue(waitFor(app::isOffline));
		assertEquals(DispatchServer.hello().get("offlineMessage").getAsString(), refused(main));

		DispatchServer.offline = false;
		DispatchServer.blacklisted = true;
		app.SyncServer(main);
		assertTrue(waitFor(app::isBlackListed));
		// The blacklist alert is two strings joined by one space.
		assertEquals(app.getString(R.string.device_blacklisted) + " " + app.getString(R.string.company_name), refused(main));

		DispatchServer.blacklisted = false;
		// Expiring the sessions makes the next sync fail, which turns isSynched false.
		DispatchServer.expireSessions();
		app.SyncServer(main);
		assertTrue(waitFor(() -> !app.isSynched()));
		assertEquals(app.getString(R.string.error_in_sync), refused(main));
	}

	@Test
	public void activeJobLimitRefusesTheAddresses() throws Exception {
		syncedMainScreen();
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Three waiting jobs are enough to reach the active job limit.
		for (int k = 0; k < 3; k++) {
			Job active = new Job();
			active.jobStatus.status = SeldalioDefs.STATUS_WAITING;
			JobBookings.getInstance().insert(active);
		}
		Address station = QuickSearchTest.address("", "Reading Station, Station Hill, Reading", "RG1 1LZ", 51.4587, -0.9719);
		SeldalioSharedQuickSearchActivity search = QuickSearchTest.quickSearch(QuickSearchTest.pickupSearch().putExtra("PICKUP_ADDRESS", station));
		// Next is refused with a toast, and the search screen stays open.
		search.nextButton.performClick();
		assertEquals(app.getString(R.string.active_job_limit_reached), ShadowToast.getTextOfLatestToast());
		assertFalse(search.isFinishing());
	}

	// "Home" in the main screen's drawer starts a booking: the guard's alert and no screen started
	static String refused(SeldalioSharedActivity main) {
		main.mDrawerList.performItemClick(null, 0, 0);
		// settle runs the pending main-looper work, so the alert is showing before its text is
		// read.
		settle();
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		return alertText(main);
	}
}
