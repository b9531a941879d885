/*
 * Tests the main screen: drawer rows, the launch extras that open or track a job, adding a
 * favourite through QuickSearch, and the bookings lists whose statuses come from the
 * DispatchServer. bookedJob and cancelled make jobs by running the app's own Book and Cancel verbs
 * through post, then store them in JobBookings. Screens identify jobs by their JobBookings key
 * rather than the server job ID, so row finds that key by jobuuid and status reads the stored
 * active copy. main starts the activity with extras and then idles. Tests then inspect the started
 * intents, the alerts and the pager.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldalio.common.Address;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.Cancel;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.dispatch.DispatchServer;

// The main screen (drawer, launch extras, add favourite) and its bookings list
public class MainScreenTest extends AppTestBase {

	@After
	public void leaveScreens() {
		QuickSearchTest.leave();
	}

	@Test
	public void drawerRowsOpenTheirTabs() throws Exception {
		registeredUser();
		SeldalioSharedActivity main = main();
		// Titles are indexed by drawer row. Row 0, Home, is left out because the loop starts at 1;
		// each row must move the pager to the same index.
		int[] titles = {R.string.home, R.string.bookings, R.string.fav_address, R.string.settings, R.string.about};
		for (int row = 1; row < 5; row++) {
			main.mDrawerList.performItemClick(null, row, row);
			idle();
			assertEquals(row, main.viewPager.getCurrentItem());
			assertEquals(main.getString(titles[row]), ((TextView) main.actionBar.findViewById(R.id.toolbar_title)).getText().toString());
		}
	}

	@Test
	public void launchExtrasOpenTheJobWhereItIs() throws Exception {
		registeredUser();
		// One job stays active and one is cancelled, so the extras can be checked against both the
		// active and the history store.
		Job active = bookedJob("cash"), done = cancelled(bookedJob("cash"));
		int activeRow = row(active), doneRow = row(done);

		// main is given the server job ID, but the started details intent carries the JobBookings
		// key; for example, done.jobid goes in and doneRow comes out.
		Intent view = nextStarted(main("VIEW_JOB", done.jobid));
		assertEquals(SeldalioSharedBookConfirmActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(doneRow, view.getIntExtra("JOB_ID_KEY", -1));
		assertTrue(view.getBooleanExtra("PREV_BOOK_VIEW_MODE", false));

		view = nextStarted(main("VIEW_JOB_DONE", done.jobid));
		assertTrue(view.getBooleanExtra("SHOW_DONE", false) && view.getBooleanExtra("PREV_BOOK_VIEW_MODE", false));

		view = nextStarted(main("REBOOK_JOB", active.jobid));
		assertTrue(view.getBooleanExtra("REBOOK", false));

		// TRACK_JOB starts the tracking screen for a result with request code 4 and makes the
		// active job's stored copy the current job.
		SeldalioSharedActivity main = main("TRACK_JOB", active.jobid);
		ShadowActivity.IntentForResult track = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SeldalioSharedJobTrackActivity.class.getName(), track.intent.getComponent().getClassName());
		assertEquals(4, track.requestCode);
		assertEquals(activeRow, SeldalioSharedApplication.getInstance().currentJob().dbId);
	}

	@Test
	public void bookAgainAndRefusedEditExtras() throws Exception {
		registeredUser();
		Job active = bookedJob("cash"), done = cancelled(bookedJob("cash"));
		// Opening Bookings once is what makes the screen ask the server for statuses (see the
		// comment at 293).
		main("SET_FRAG", 1);

		// REBOOK_JOB together with REBOOK_JOB2 true gives BOOK_AGAIN, and the current job takes
		// the cancelled job's pickup.
		Intent again = nextStarted(main("REBOOK_JOB", done.jobid, "REBOOK_JOB2", true));
		assertTrue(again.getBooleanExtra("BOOK_AGAIN", false));
		assertEquals(done.pickup.address, SeldalioSharedApplication.getInstance().currentJob().pickup.address);

		// each opening above showed Bookings, which asked the server: once accepted, the job cannot be edited
		assertTrue(waitFor(() -> status(active) >= SeldalioDefs.STATUS_ACCEPTED));
		// For an accepted job, EDIT_JOB starts no activity and shows the unable-to-edit alert
		// instead.
		SeldalioSharedActivity main = main("EDIT_JOB", active.jobid);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.unable_to_edit_booking), alertText(main));
		press(main, AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(1, main.viewPager.getCurrentItem());	// back to Bookings, not Settings
	}

	@Test
	public void addFavouriteFromTheMenuGoesThroughQuickSearch() throws Exception {
		registeredUser();
		// Opens on the Favourites tab (2), which is the tab whose menu has MENU_ADD_ID.
		SeldalioSharedActivity main = main("SET_FRAG", 2);
		shadowOf(main).clickMenuItem(main.MENU_ADD_ID);
		ShadowActivity.IntentForResult qs = shadowOf(main).getNextStartedActivityForResult();
		// Request code 100 is passed both as the request code and as the REQ_CODE extra.
		assertEquals(100, qs.requestCode);
		assertEquals(100, qs.intent.getIntExtra("REQ_CODE", -1));

		// QuickSearch finds the address at the phone's position and adds it
		SeldalioSharedQuickSearchActivity search = QuickSearchTest.quickSearch(qs.intent);
		QuickSearchTest.fix(51.4587, -0.9719, 10);
		assertTrue(waitFor(() -> search.bQuickSearchAddSearch.getText().toString().startsWith("Reading Station")));
		search.nextButton.performClick();
		// The search's result code and intent are handed back to main by hand, as its activity
		// result.
		shadowOf(main).receiveResult(qs.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		idle();

		assertEquals(1, FavAddress.getInstance().getFavAddressCount());
		Address added = FavAddress.getInstance().getFavAddress().values().iterator().next();
		assertEquals("Reading Station, Station Hill, Reading, RG1 1LZ", added.toString());
		assertEquals("Reading Station", added.title);
		assertEquals(1, main.favAddress.favAddAdapter.getCount());
		// After the result, the pager stays on Favourites.
		assertEquals(2, main.viewPager.getCurrentItem());
	}

	// ---- bookings ----

	@Test
	public void bookingsShowCurrentAndHistoryWithStatusFromServer() throws Exception {
		registeredUser();
		Job done = bookedJob("cash"), completed = bookedJob("cash");
		completed.jobStatus.status = SeldalioDefs.STATUS_COMPLETE;		// done at an estimated price: History asks the server for the price
		completed.priceAvailable = SeldalioDefs.PRICE_ESTIMATED;
		// The change is written back at the job's own key, so the stored copy also shows it as
		// complete at an estimated price.
		JobBookings.getInstance().update(completed, row(completed));
		Job active = bookedJob("cash");
		// Cancelled after the active job was booked, so it moves to history while active stays
		// current.
		cancelled(done);
		SeldalioSharedActivity main = main("SET_FRAG", 1);
		SeldalioSharedJobBookingsFragment bookings = main.bookings;
		bookings.bCurrent.performClick();
		// bCurrent makes the fragment request statuses; the wait is on the stored copy reaching
		// STATUS_ACCEPTED.
		assertTrue(waitFor(() -> status(active) == SeldalioDefs.STATUS_ACCEPTED));
		assertTrue(rowText(bookings.lvActiveBookings, 0).matches(active.jobid + " - .*" + main.getString(R.string.estimated_arrival) + ".*"));
		// The new status is also written to the database table "JobBookings" under the same key,
		// not only to memory.
		assertEquals(SeldalioDefs.STATUS_ACCEPTED, ((Job) Serializer.deserialize(DatabaseHelper.getInstance().getValues("JobBookings").get(row(active)))).jobStatus.status);
		bookings.lvActiveBookings.performItemClick(null, 0, 0);
		Intent details = nextStarted(main);
		assertEquals(row(active), details.getIntExtra("JOB_ID_KEY", -1));
		// Rows in the current list open details with PREV_BOOK_VIEW_MODE false; history rows (356)
		// open them with true.
		assertFalse(details.getBooleanExtra("PREV_BOOK_VIEW_MODE", true));

		bookings.bHistory.performClick();
		assertEquals(View.VISIBLE, bookings.lvHistoryBookings.getVisibility());
		assertTrue(rowText(bookings.lvHistoryBookings, 0).matches(done.jobid + " - .*" + main.getString(R.string.status_cancelled)));
		bookings.lvHistoryBookings.performItemClick(null, 0, 0);
		details = nextStarted(main);
		assertEquals(row(done), details.getIntExtra("JOB_ID_KEY", -1));
		assertTrue(details.getBooleanExtra("PREV_BOOK_VIEW_MODE", false));
		// Showing History is what makes the screen ask for the completed job's price.
		assertTrue(waitFor(() -> completed.priceAvailable == SeldalioDefs.PRICE_EXACT));	// now the server's exact price
		assertEquals(done.jobid, ((Job) Serializer.deserialize(DatabaseHelper.getInstance().getValues("JobBookings").get(row(done)))).jobid);
	}

	@Test
	public void unresolvedJobIsResolvedFirstThenActiveJobsRefreshed() throws Exception {
		registeredUser();
		// With card3d set, a card booking gets a payUrl, so bookedJob stores it as STATUS_UNKNOWN
		// (see 432).
		DispatchServer.hello().addProperty("card3d", true);
		Job paid = bookedJob("card");
		DispatchServer.authorise3d = true;
		// Opening payUrl while authorise3d is true makes the server treat this payment as
		// authorised.
		new URL(paid.payUrl).openStream().close();
		SeldalioSharedActivity main = main("SET_FRAG", 1);
		// ResolveStatus reports the paid job waiting, then JobStatus moves it on
		assertTrue(waitFor(() -> status(paid) == SeldalioDefs.STATUS_ACCEPTED));

		// The second card job is never authorised. After the refresh it is dropped from the active
		// jobs, leaving only the paid job in the adapter.
		DispatchServer.authorise3d = false;
		Job unpaid = bookedJob("card");
		int unpaidRow = row(unpaid);
		main.bookings.bCurrent.performClick();
		assertTrue(waitFor(() -> !JobBookings.getInstance().getActiveJobs().containsKey(unpaidRow)));
		assertEquals(1, main.bookings.activeJobsAdapter.getCount());
	}

	@Test
	public void statusRefreshedInTheBackgroundReachesTheList() throws Exception {
		registeredUser();
		Job active = bookedJob("cash");
		// Cancelled on the server only, so the stored copy still lists the job as active.
		post("cancel", "{\"job\":" + active.jobid + ",\"userID\":" + UserInfo.getInstance().getUser().userID
				+ ",\"session\":\"" + UserInfo.getInstance().getUser().session + "\",\"reason\":\"Plans changed\"}");
		ActivityController<SeldalioSharedActivity> c = Robolectric.buildActivity(SeldalioSharedActivity.class,
				new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedActivity.class).putExtra("SET_FRAG", 1)).setup();
		c.get().bookings.bCurrent.performClick();
		// Even with the screen paused and stopped, the status reply still empties the active jobs
		// and the list.
		c.pause().stop();	// the user leaves while the bookings page asks for the status
		assertTrue(waitFor(() -> JobBookings.getInstance().getActiveJobs().isEmpty()));
		assertEquals(0, c.get().bookings.lvActiveBookings.getCount());
	}

	@Test
	public void refreshShowsOfflineAndConnectionFailure() throws Exception {
		registeredUser();
		bookedJob("cash");
		SeldalioSharedActivity main = main();
		DispatchServer.offline = true;
		main.mDrawerList.performItemClick(null, 1, 1);
		idle();
		// Offline, the alert shows the offlineMessage text taken from the hello reply.
		assertTrue(waitFor(() -> DispatchServer.hello().get("offlineMessage").getAsString().equals(alertText(main))));

		DispatchServer.offline = false;
		DispatchServer.hello().addProperty("card3d", true);
		bookedJob("card");
		// With the server stopped, the refresh of the current list ends in the connection-error
		// alert.
		DispatchServer.stop();
		main.bookings.bCurrent.performClick();
		assertTrue(waitFor(() -> main.getString(R.string.error_in_connection).equals(alertText(main))));
	}

	// ---- helpers ----

	// quoted and booked with the app's Book verb and stored as SeldalioSharedBookJobActivity stores it
	private static Job bookedJob(String payment) throws Exception {
		// Resets the current job, so each call builds a new job.
		SeldalioSharedApplication.getInstance().initCurrentJob();
		Job job = SeldalioSharedApplication.getInstance().currentJob();
		job.pickup = QuickSearchTest.address("12", "Kings Road, Reading", "RG1 3AA", 0, 0);
		job.dropoff = QuickSearchTest.address("", "Reading Station, Station Hill, Reading", "RG1 1LZ", 0, 0);
		job.paymentType = payment.equals("card") ? SeldalioDefs.PAYMENT_TYPE_CARD : SeldalioDefs.PAYMENT_TYPE_CASH;
		job.paymentTypeStr = payment;
		// The first pass (false) asks for a quote and the second (true) books. Copying each
		// response onto the job lets the booking request carry the quote's jwtQuote.
		for (boolean book : new boolean[] {false, true}) {
			Book verb = new Book();
			verb.initReq(job, book);
			verb.resp = (Book.BookResponse) verb.response(post("book", verb.request()));
			job.jwtQuote = verb.resp.jwtQuote;
			job.price = verb.resp.price;
			job.priceAvailable = verb.resp.priceAvailable;
			job.jobid = verb.resp.jobID;
			job.payUrl = verb.resp.payUrl;
		}
		// A non-empty payUrl, as for a card job when card3d is set, leaves the status unknown
		// until payment; otherwise the job waits.
		job.jobStatus.status = job.payUrl != null && job.payUrl.length() > 0 ? SeldalioDefs.STATUS_UNKNOWN : SeldalioDefs.STATUS_WAITING;
		JobBookings.getInstance().insert(job);
		return job;
	}

	// cancelled with the app's Cancel verb and stored as the details screen stores it
	private static Job cancelled(Job job) throws Exception {
		Cancel cancel = new Cancel();
		// Uses the server job ID together with the current user's session and user ID.
		cancel.req.job = job.jobid;
		cancel.req.session = UserInfo.getInstance().getUser().session;
		cancel.req.userID = UserInfo.getInstance().getUser().userID;
		cancel.req.reason = "Plans changed";
		cancel.resp = (Cancel.CancelResponse) cancel.response(post("cancel", cancel.request()));
		job.jobStatus.status = cancel.resp.status;
		// row must find the job by jobuuid, so the job has to be stored already.
		JobBookings.getInstance().update(job, row(job));
		return job;
	}

	/**
	 * Searches the active jobs first and then the non-active ones; returns -1 if the jobuuid is in
	 * neither.
	 */
	private static int row(Job job) {
		for (Map<Integer, Job> jobs : List.of(JobBookings.getInstance().getActiveJobs(), JobBookings.getInstance().getNonActiveJobs()))
			for (Map.Entry<Integer, Job> e : jobs.entrySet())
				if (e.getValue().jobuuid.equals(job.jobuuid))
					return e.getKey();
		return -1;
	}

	/**
	 * Reads only the active jobs, so a job that has moved to history or been removed gives -1.
	 */
	private static int status(Job job) {
		Job stored = JobBookings.getInstance().getActiveJobs().get(row(job));
		return stored == null ? -1 : stored.jobStatus.status;
	}

	/**
	 * Extras come as key/value pairs whose values must be Integer or Boolean. Any extras at all
	 * first set SET_FRAG to 1, which a SET_FRAG pair then overrides. For example, main("VIEW_JOB",
	 * 42) gives SET_FRAG 1 and VIEW_JOB 42.
	 */
	private static SeldalioSharedActivity main(Object... extras) {
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedActivity.class);
		if (extras.length > 0)
			intent.putExtra("SET_FRAG", 1);
		for (int i = 0; i < extras.length; i += 2)
			if (extras[i + 1] instanceof Integer)
				intent.putExtra((String) extras[i], (int) extras[i + 1]);
			else
				intent.putExtra((String) extras[i], (boolean) extras[i + 1]);
		SeldalioSharedActivity main = start(SeldalioSharedActivity.class, intent);
		idle();
		return main;
	}

	// runs what the screens post with a delay (pager moves, menu refresh)
	private static void idle() {
		// Runs the tasks posted to the main looper within the next 200 ms, then calls settle.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		settle();
	}

	/**
	 * Builds the row view from the adapter. It expects a first child group holding two TextViews
	 * and joins their texts with a space, which the "jobid - " patterns at 343 and 352 match
	 * against.
	 */
	private static String rowText(android.widget.ListView list, int position) {
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		ViewGroup texts = (ViewGroup) row.getChildAt(0);
		return ((TextView) texts.getChildAt(0)).getText() + " " + ((TextView) texts.getChildAt(1)).getText();
	}
}
