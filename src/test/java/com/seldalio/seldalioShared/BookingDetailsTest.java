/*
 * Books jobs by posting Book and JobStatus requests to DispatchServer, then drives the details,
 * cancel, feedback and tracking screens under Robolectric. Each test starts from booked() or
 * completed(), which also store the job in JobBookings. It then opens the details screen through
 * the main screen with details() and mainThen(), clicks buttons and checks views, the latest alert
 * or toast, the requests DispatchServer recorded and the stored job. The number of ask() calls
 * made before a screen opens decides which status that screen shows.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldalio.common.CreditCard;
import com.seldalio.common.Status;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.verbs.Book;
import com.seldalio.verbs.JobStatus;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import standin.dispatch.DispatchServer;

// Booking details, cancel, feedback and tracking, on jobs booked through the stand-in
public class BookingDetailsTest extends AppTestBase {

	// ---- details ----

	@Test
	public void detailsShowTheBookedJob() throws Exception {
		// Paid in cash, so the final-price view is expected to show the cash label.
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		SeldalioSharedBookConfirmActivity details = details(job);
		assertEquals(details.getString(R.string.status_booked), text(details, R.id.textViewViewBookingStatus));
		assertEquals("" + job.jobid, text(details, R.id.textViewViewBookingRefNo));
		// booked() sets the pickup for 10:30 tomorrow, so only the time is checked; the date part
		// depends on the day of the run.
		assertTrue(text(details, R.id.TextViewPickupTime).endsWith("10:30"));
		// The expected text joins the address line and postcode given in booked(), after the
		// reply's addresses were copied onto the job.
		assertEquals("Reading Station, Station Hill, Reading, RG1 1LZ", text(details, R.id.textViewPickup));
		assertEquals("The Oracle, Bridge Street, Reading, RG1 2AG", text(details, R.id.textViewDropoff));
		assertEquals("7 Castle Street, Reading, RG1 7RD", text(details, R.id.textViewBookJobVia));
		assertEquals(details.getString(R.string.cash), text(details, R.id.tvFinalPrice));
		assertEquals("Saloon", text(details, R.id.textViewVehType));
		assertEquals(details.getString(R.string.fixed_price), text(details, R.id.textViewQuoteTitle));
		// The quotation ends with the price to two places, e.g. a price of 12.5 gives "12.50" in
		// the default locale.
		assertTrue(text(details, R.id.TextViewQuotation).endsWith(String.format("%.2f", job.price)));
		// Started without extras, the booked-result screen must still show the confirmed result,
		// the booked status and the job's reference number.
		SeldalioSharedBookedViewActivity booked = start(SeldalioSharedBookedViewActivity.class);
		assertEquals(booked.getString(R.string.booking_confirmed), text(booked, R.id.textViewBookedResult));
		assertTrue(text(booked, R.id.textViewBookedStatus).endsWith(booked.getString(R.string.status_booked)));
		assertTrue(text(booked, R.id.textViewBookedRefNo).endsWith(" " + job.jobid));
	}

	@Test
	public void detailsEditReturnAgainAndFavourites() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		SeldalioSharedBookConfirmActivity details = details(job);
		SeldalioSharedApplication app = SeldalioSharedApplication.getInstance();
		// Edit passes through the main screen: the intent it starts carries FROM_EDIT_BOOKING, and
		// the current job gets replaces set to the booked jobid while keeping its dropoff.
		details.findViewById(R.id.bEditJob).performClick();
		Intent edit = mainThen(nextStarted(details));
		assertTrue(edit.getBooleanExtra("FROM_EDIT_BOOKING", false));
		assertEquals(job.jobid, app.currentJob().replaces);
		assertEquals(job.dropoff.toString(), app.currentJob().dropoff.toString());
		// Return booking swaps the ends: the new current job's pickup is the old dropoff, and its
		// dropoff is the old pickup.
		details.findViewById(R.id.bBookReturn).performClick();
		Intent ret = nextStarted(details);
		assertTrue(ret.getBooleanExtra("RETURN_BOOKING", false));
		assertEquals(job.dropoff.toString(), app.currentJob().pickup.toString());
		assertEquals(job.pickup.toString(), app.currentJob().dropoff.toString());
		// Book again keeps the same pickup and, through the main screen, opens
		// SeldalioSharedBookJobActivity.
		details.findViewById(R.id.bBookAgain).performClick();
		Intent again = mainThen(nextStarted(details));
		assertEquals(SeldalioSharedBookJobActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(job.pickup.toString(), app.currentJob().pickup.toString());
		// The first favourite read back is the via address; the alert that follows has the
		// status_completed string as its message.
		details.findViewById(R.id.bAddToFav).performClick();
		settle();
		assertEquals("7 Castle Street, Reading, RG1 7RD", FavAddress.getInstance().getFavAddress().values().iterator().next().toString());
		assertEquals(details.getString(R.string.status_completed), message(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void historyDetailsOfferReceiptAndDelete() throws Exception {
		// completed() has already asked until COMPLETE, so the history layout applies and edit and
		// vehicle tracking are hidden.
		Job job = completed();
		SeldalioSharedBookConfirmActivity details = details(job);
		assertEquals(details.getString(R.string.status_completed), text(details, R.id.textViewViewBookingStatus));
		assertEquals(View.GONE, details.findViewById(R.id.bEditJob).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.buttonBookedViewTrackVehicle).getVisibility());
		details.findViewById(R.id.bViewReceipt).performClick();
		Intent receipt = nextStarted(details);
		assertEquals(Intent.ACTION_VIEW, receipt.getAction());
		// The receipt opens as a VIEW intent; startsWith allows more query text after the job id.
		assertTrue(receipt.getDataString().startsWith("http://localhost/smartserver/receipt?job=" + job.jobid));
		details.findViewById(R.id.bDeleteJob).performClick();
		// Delete hands over to the main screen, started here with the intent it produced;
		// afterwards both the non-active list and the JobBookings table must be empty.
		start(SeldalioSharedActivity.class, nextStarted(details));
		assertTrue(JobBookings.getInstance().getNonActiveJobs().isEmpty());
		assertTrue(DatabaseHelper.getInstance().getValues("JobBookings").isEmpty());
	}

	@Test
	public void detailsWithoutExtrasOrWithoutAJobGoHome() throws Exception {
		synced();
		// With no current job and no extras, the details screen has nothing to show and must start
		// the main screen.
		SeldalioSharedApplication.getInstance().initCurrentJob(null, false);
		SeldalioSharedBookConfirmActivity details = start(SeldalioSharedBookConfirmActivity.class);
		assertEquals(SeldalioSharedActivity.class.getName(), nextStarted(details).getComponent().getClassName());
		// REBOOK and SHOW_FEEDBACK without a job id must also fall back to the main screen.
		details = start(SeldalioSharedBookConfirmActivity.class, new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedBookConfirmActivity.class)
				.putExtra("REBOOK", true).putExtra("SHOW_FEEDBACK", true));
		assertEquals(SeldalioSharedActivity.class.getName(), nextStarted(details).getComponent().getClassName());
	}

	// ---- cancel ----

	@Test
	public void cancelWithAReasonFromHellosList() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		SeldalioSharedBookConfirmActivity details = details(job);
		Dialog reasons = cancelDialog(details);
		// Yes with neither a list choice nor typed text is refused locally: an alert asks for a
		// reason and no cancel request is recorded.
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		settle();
		assertEquals(details.getString(R.string.u_must_give_cancel_reason), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(DispatchServer.lastRequest("cancel"));
		ListView list = reasons.findViewById(R.id.listViewCancelReasons);
		// Choosing position 1 makes that list entry the reason that is sent.
		list.performItemClick(null, 1, 1);
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		// waitFor is used because the success alert only appears once the cancel reply is back;
		// the stored job then sits among the non-active jobs with STATUS_CANCELLED.
		assertTrue(waitFor(() -> details.getString(R.string.cancel_booking_success).equals(message(ShadowAlertDialog.getLatestAlertDialog()))));
		assertEquals("Plans changed", DispatchServer.lastRequest("cancel").get("reason").getAsString());
		assertEquals(SeldalioDefs.STATUS_CANCELLED, JobBookings.getInstance().getNonActiveJobs().get(job.dbId).jobStatus.status);
	}

	@Test
	public void cancelCardJobWithTypedReasonTellsOfRefund() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CARD);
		start(SeldalioSharedBuddyActivity.class).findViewById(R.id.imageButtonBack).performClick();	// its info is HTML
		SeldalioSharedBookConfirmActivity details = details(job);
		Dialog reasons = cancelDialog(details);
		((EditText) reasons.findViewById(R.id.editTextCancelReasonText)).setText("Flight delayed");
		// Nothing is picked from the list, so the typed text is sent as the reason. For a card job
		// the success message gains a second line about contacting the company for the refund.
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		String refund = details.getString(R.string.cancel_booking_success) + "\n" + details.getString(R.string.please_contact_for_cc_refund, details.getString(R.string.company_name));
		assertTrue(waitFor(() -> refund.equals(message(ShadowAlertDialog.getLatestAlertDialog()))));
		assertEquals("Flight delayed", DispatchServer.lastRequest("cancel").get("reason").getAsString());
	}

	@Test
	public void cancelRefusedByServerThenByTheApp() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		// Two asks move the job on before the details open; update stores the result, so the
		// details screen shows status_arrived.
		job.jobStatus = ask(job);
		job.jobStatus = ask(job);
		JobBookings.getInstance().update(job, job.dbId);
		SeldalioSharedBookConfirmActivity details = details(job);
		assertEquals(details.getString(R.string.status_arrived), text(details, R.id.textViewViewBookingStatus));
		Dialog reasons = cancelDialog(details);
		((EditText) reasons.findViewById(R.id.editTextCancelReasonText)).setText("Too late");
		reasons.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		// Only the first line is compared because the refusal alert can hold more text after it.
		// Once it shows, the stored job is still active but has moved on to STATUS_POB.
		assertTrue(waitFor(() -> DispatchServer.lastRequest("cancel") != null && details.getString(R.string.unable_to_cancel_booking).equals(firstLine(ShadowAlertDialog.getLatestAlertDialog()))));
		assertEquals(SeldalioDefs.STATUS_POB, JobBookings.getInstance().getActiveJobs().get(job.dbId).jobStatus.status);
		// Both resets clear the recorded dialogs, so the checks below see only what the second
		// press shows.
		ShadowAlertDialog.reset();
		ShadowDialog.reset();
		// A second press is refused by the app itself: the unable-to-cancel alert comes back and
		// no shown dialog holds the reasons list.
		details.findViewById(R.id.buttonCancelJob).performClick();
		settle();
		assertEquals(details.getString(R.string.unable_to_cancel_booking), firstLine(ShadowAlertDialog.getLatestAlertDialog()));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertNull(d.findViewById(R.id.listViewCancelReasons));
	}

	// ---- feedback ----

	@Test
	public void feedbackOnACompletedJob() throws Exception {
		Job job = completed();
		SeldalioSharedBookConfirmActivity details = details(job);
		ListView questions = feedback(details);
		// feedback() has laid out the rows, so the three questions are real child views that can
		// be reached with getChildAt.
		assertEquals(3, questions.getChildCount());
		assertEquals("1. How would you rate your driver?", ((TextView) questions.getChildAt(0).findViewById(R.id.tvQuestionName)).getText().toString());
		((RatingBar) questions.getChildAt(0).findViewById(R.id.ratingBar)).setRating(5);
		((RatingBar) questions.getChildAt(1).findViewById(R.id.ratingBar)).setRating(4);
		// a row scrolled off and back is made again with its answer
		assertEquals(5, (int) ((RatingBar) details.feedDlg.feedbackAdapter.getView(0, null, questions).findViewById(R.id.ratingBar)).getRating());
		// Submitting after rating the first two rows closes the dialog, shows the thank-you toast
		// and sends the answers, the first with the aRate of 5 set above.
		details.feedDlg.findViewById(R.id.feedbackOkButton).performClick();
		assertTrue(waitFor(() -> !details.feedDlg.isShowing()));
		assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
		JsonObject sent = DispatchServer.lastRequest("feedback");
		assertEquals(5, sent.getAsJsonArray("answers").get(0).getAsJsonObject().get("aRate").getAsInt());
	}

	@Test
	public void feedbackNeedsRatingsAndGivenAnswersAreReadOnly() throws Exception {
		Job job = completed();
		SeldalioSharedBookConfirmActivity details = details(job);
		ListView questions = feedback(details);
		((RatingBar) questions.getChildAt(0).findViewById(R.id.ratingBar)).setRating(3);
		// With only one row rated, Ok is refused with the required_field toast, and the last
		// recorded feedback request has no answers field.
		details.feedDlg.findViewById(R.id.feedbackOkButton).performClick();
		settle();
		assertEquals(details.getString(R.string.required_field), ShadowToast.getTextOfLatestToast());
		assertFalse(DispatchServer.lastRequest("feedback").has("answers"));
		((RatingBar) questions.getChildAt(1).findViewById(R.id.ratingBar)).setRating(2);
		// Once the second row is rated, the submit goes through and the dialog closes.
		details.feedDlg.findViewById(R.id.feedbackOkButton).performClick();
		assertTrue(waitFor(() -> !details.feedDlg.isShowing()));
		// When reopened, given answers come back as indicator-only bars that hold their value, and
		// the job is marked feedbackLeft.
		questions = feedback(details);
		RatingBar given = questions.getChildAt(1).findViewById(R.id.ratingBar);
		assertTrue(given.isIndicator());
		assertEquals(2, (int) given.getRating());
		assertTrue(job.feedbackLeft);
		// Ok on feedback that was already given only closes the dialog and sends no answers.
		details.feedDlg.findViewById(R.id.feedbackOkButton).performClick();
		settle();
		assertFalse(details.feedDlg.isShowing());
		assertFalse(DispatchServer.lastRequest("feedback").has("answers"));
	}

	// ---- tracking ----

	@Test
	public void trackingFollowsTheJobUntilComplete() throws Exception {
		// With trackme turned off in the hello reply, the tracker must never post a trackme
		// request; this is checked at the end.
		DispatchServer.hello().addProperty("trackme", false);
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		SeldalioSharedJobTrackActivity track = track(job);
		QuickSearchTest.fix(51.4562, -0.9705, 10);	// near the pickup
		boolean driverShown = false;
		// At most eight rounds: each idles the main looper 15 seconds so the status poll fires,
		// then waits for a new Status object on the job. The loop ends early once tracking stops.
		for (int i = 0; i < 8 && track.tracking; i++) {
			Status before = job.jobStatus;
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			assertTrue(waitFor(() -> job.jobStatus != before));
			// Notes whether, at any step, the driver view was visible and showed the name and
			// badge separated by one space.
			driverShown |= track.tvTrackDriver.getVisibility() == View.VISIBLE && text(track, R.id.textViewJobTrackDriver).equals(job.jobStatus.driverName + " " + job.jobStatus.driverBadge);
		}
		assertTrue(driverShown);
		// Reaching complete must stop tracking, show status_completed, move the job to the
		// non-active list and leave no pending pollStatus callback.
		assertFalse(track.tracking);
		assertEquals(track.getString(R.string.status_completed), text(track, R.id.textViewJobTrackStatus));
		assertEquals(SeldalioDefs.STATUS_COMPLETE, JobBookings.getInstance().getNonActiveJobs().get(job.dbId).jobStatus.status);
		assertFalse(track.handlerPoll.hasCallbacks(track.pollStatus));
		assertNull(DispatchServer.lastRequest("trackme"));
	}

	@Test
	public void trackMeSendsTheLocationFix() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		SeldalioSharedJobTrackActivity track = track(job);
		// Without the trackme override, a fix near the pickup makes the tracker post trackme with
		// the job id and latitude, and the job counts one send.
		QuickSearchTest.fix(51.4562, -0.9705, 10);	// near the pickup
		assertTrue(waitFor(() -> DispatchServer.lastRequest("trackme") != null));
		JsonObject sent = DispatchServer.lastRequest("trackme");
		assertEquals(job.jobid, sent.get("job").getAsInt());
		assertEquals(51.4562, sent.get("latitude").getAsDouble(), 1e-6);
		assertEquals(1, job.trackMeCount);
	}

	// ---- helpers ----

	// a user synced as the splash screen leaves him, and a job booked as SeldalioSharedBookJobActivity books it:
	// quote, Book with the quote's jwt, the reply kept on the job and the job stored in JobBookings
	static Job booked(int paymentType) throws Exception {
		synced();
		Job job = new Job();
		job.pickup = address("Reading Station, Station Hill, Reading", "RG1 1LZ", 51.4587, -0.9719);
		job.dropoff = address("The Oracle, Bridge Street, Reading", "RG1 2AG", 51.4531, -0.9712);
		job.vias.addVia(QuickSearchTest.address("7", "Castle Street, Reading", "RG1 7RD", 51.4540, -0.9765));
		job.vehicleType = "Saloon";
		// The pickup is yyMMdd of now plus 86400000 ms in London time, with "103000" appended,
		// giving tomorrow at 10:30:00 in the yyMMddHHmmss form.
		SimpleDateFormat day = new SimpleDateFormat("yyMMdd");
		day.setTimeZone(TimeZone.getTimeZone("Europe/London"));
		job.pickuptime = day.format(new Date(System.currentTimeMillis() + 86400000L)) + "103000";
		job.paymentType = paymentType;
		job.paymentTypeStr = paymentType == SeldalioDefs.PAYMENT_TYPE_CARD ? "card" : "cash";
		// Only card jobs carry a card with a number and expiry; cash jobs leave card unset.
		if (paymentType == SeldalioDefs.PAYMENT_TYPE_CARD) {
			job.card = new CreditCard();
			job.card.pan = "4242424242424242";
			job.card.expiry = "12/30";
		}
		Book quote = new Book();
		quote.initReq(job, false);
		// The quote must be posted before initReq(job, true), so the job already holds jwtQuote
		// when the booking request is built.
		job.jwtQuote = ((Book.BookResponse) quote.response(post("book", quote.request()))).jwtQuote;
		Book book = new Book();
		book.initReq(job, true);
		Book.BookResponse resp = (Book.BookResponse) book.response(post("book", book.request()));
		// The reply's id, price, flags and addresses overwrite the job's own; the details tests
		// compare against these returned values.
		job.jobid = resp.jobID;
		job.price = resp.price;
		job.priceAvailable = resp.priceAvailable;
		job.authorised = resp.authorised;
		job.review = resp.review;
		job.pickup = resp.pickup;
		job.dropoff = resp.dropoff;
		// Only via 0 is replaced, matching the single via added above; resp.via must hold at least
		// one entry.
		job.vias.setVia(0, resp.via.get(0));
		// The status is set to STATUS_WAITING locally before insert. The dbId that JobBookings
		// returns is the key later lookups use.
		job.jobStatus.status = SeldalioDefs.STATUS_WAITING;
		job.dbId = JobBookings.getInstance().insert(job);
		return job;
	}

	// the job's status asked as the main screen asks it (each ask moves the stand-in's job one step)
	static Status ask(Job job) throws Exception {
		JobStatus js = new JobStatus();
		// The request lists only this job's id, and only the first status in the reply is
		// returned.
		js.req.job.add(job.jobid);
		return ((JobStatus.JobStatusResponse) js.response(post("jobstatus", js.request()))).status.get(0);
	}

	static Job completed() throws Exception {
		Job job = booked(SeldalioDefs.PAYMENT_TYPE_CASH);
		// Asks again and again, keeping the latest Status on the job, until it reads
		// STATUS_COMPLETE, and only then stores the job.
		while (job.jobStatus.status != SeldalioDefs.STATUS_COMPLETE)
			job.jobStatus = ask(job);
		JobBookings.getInstance().update(job, job.dbId);
		return job;
	}

	// the booking's details as the main screen opens them for VIEW_JOB (a push's action 3)
	static SeldalioSharedBookConfirmActivity details(Job job) {
		// SET_FRAG 1 with VIEW_JOB makes the main screen start the details screen for that jobid.
		Intent view = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedActivity.class).putExtra("SET_FRAG", 1).putExtra("VIEW_JOB", job.jobid);
		return start(SeldalioSharedBookConfirmActivity.class, mainThen(view));
	}

	// the main screen started with the intent, and what it starts
	// (its bookings page then asks once for the active jobs' status: let that finish first)
	static Intent mainThen(Intent intent) {
		// The intent must target the main screen. The activity it starts next is captured before
		// the looper is idled.
		assertEquals(SeldalioSharedActivity.class.getName(), intent.getComponent().getClassName());
		Intent next = nextStarted(start(SeldalioSharedActivity.class, intent));
		// One second of looper time lets the bookings page's status request start; waitFor then
		// holds until no progress dialog is showing.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing())));
		return next;
	}

	static Dialog cancelDialog(SeldalioSharedBookConfirmActivity details) {
		details.findViewById(R.id.buttonCancelJob).performClick();
		// settle lets the dialog that the click opens appear; the reasons list confirms that the
		// latest dialog is the cancel dialog.
		settle();
		Dialog reasons = ShadowDialog.getLatestDialog();
		assertNotNull(reasons.findViewById(R.id.listViewCancelReasons));
		return reasons;
	}

	static ListView feedback(SeldalioSharedBookConfirmActivity details) {
		details.findViewById(R.id.buttonFeedback).performClick();
		// Waits for the feedback dialog's adapter, then populateItems lays out the rows so that
		// callers can reach them through getChildAt.
		assertTrue(waitFor(() -> details.feedDlg.feedbackAdapter != null));
		ListView list = details.feedDlg.findViewById(R.id.lvQuestions);
		Shadows.shadowOf(list).populateItems();
		return list;
	}

	// "Track vehicle" on the details: the main screen starts the tracker for TRACK_JOB
	static SeldalioSharedJobTrackActivity track(Job job) {
		// Fine location is granted before the tracker starts, so the tests can feed it location
		// fixes.
		Shadows.shadowOf(SeldalioSharedApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SeldalioSharedBookConfirmActivity details = details(job);
		details.findViewById(R.id.buttonBookedViewTrackVehicle).performClick();
		Intent tracker = mainThen(nextStarted(details));
		assertEquals(SeldalioSharedJobTrackActivity.class.getName(), tracker.getComponent().getClassName());
		Status before = job.jobStatus;
		SeldalioSharedJobTrackActivity track = start(SeldalioSharedJobTrackActivity.class, tracker);
		// Returns only after the tracker has fetched a first status, which shows as a new Status
		// object on the job.
		assertTrue(waitFor(() -> job.jobStatus != before));
		return track;
	}

	static String text(android.app.Activity a, int id) {
		// The view is cast to TextView, so the id must name a TextView or a subclass of it.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String firstLine(AlertDialog d) {
		// Null when no alert was shown; otherwise the message text before its first newline, or
		// the whole message if it has none.
		return d == null ? null : message(d).split("\n")[0];
	}
}
