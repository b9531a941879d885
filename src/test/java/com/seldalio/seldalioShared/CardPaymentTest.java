/*
 * Robolectric tests of booking a job paid by card with 3-D Secure. bookByCard syncs with card3d
 * set in Hello, books on the booking screen with card payment, and returns the CARD3D dialog that
 * holds a WebView. From there, payOnPage plays the WebView's part by fetching the payment page and
 * following its return URL. Alternatively, waiting backs out of the page so that the progress
 * dialog polls for the result. DispatchServer.authorise3d decides whether the payment is
 * authorised. bookByCard sets the booking and job fields that the helpers read, so it must run
 * first in each test.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.dispatch.DispatchServer;

public class CardPaymentTest extends AppTestBase {

	/**
	 * The booking screen and its job from the last bookByCard, shared with waiting and payOnPage.
	 */
	SeldalioSharedBookJobActivity booking;
	Job job;

	@Test
	public void authorisedCardPaymentBooksAndSavesTheCard() throws Exception {
		// Set before the page is fetched, because the outcome is fixed when the page is fetched.
		DispatchServer.authorise3d = true;
		SeldalioShared3DSecureDialog card3d = bookByCard();
		// Before payment, the job is already booked but with unknown status, so it counts as
		// unresolved.
		assertEquals(SeldalioDefs.STATUS_UNKNOWN, job.jobStatus.status);
		assertNotNull(JobBookings.getInstance().getUnresolvedJob());
		payOnPage(card3d);
		assertTrue(waitFor(() -> alert() != null && alert().isShowing()));
		assertEquals(booking.getString(R.string.set_as_def_payment_type), message(alert()));
		// No progress dialog is left, because the page answered directly.
		assertNull(booking.seldalioSharedCardPayProgressDialog);
		// There is only one active job, so the first value is the one just booked.
		Job stored = JobBookings.getInstance().getActiveJobs().values().iterator().next();
		assertTrue(stored.authorised);
		assertEquals(SeldalioDefs.STATUS_WAITING, stored.jobStatus.status);
		List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
		assertEquals(1, cards.size());
		// startsWith, as the saved pan can carry more after the masked digits.
		assertTrue(cards.get(0).pan.startsWith("************4242"));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The positive answer makes the saved card the default.
		assertTrue(cards.get(0).isDefault);
		Intent view = nextStarted(booking);
		assertEquals(SeldalioSharedActivity.class.getName(), view.getComponent().getClassName());
		// The main screen is started to view the booked job by its id.
		assertEquals(job.jobid, view.getIntExtra("VIEW_JOB_DONE", -1));
	}

	@Test
	public void declinedCardPaymentIsNotBooked() throws Exception {
		// authorise3d is not set in this test, and the page is expected to decline the payment.
		payOnPage(bookByCard());
		assertTrue(waitFor(() -> {
			// Each poll moves the main looper's clock on by 500 ms, so that delayed status checks
			// get to run.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return alert() != null && alert().isShowing();
		}));
		assertEquals(booking.getString(R.string.card_pay_declined), message(alert()));
		assertTrue(JobBookings.getInstance().getActiveJobs().isEmpty());
		// The declined job is moved to the non-active jobs as cancelled, and no card is saved.
		assertEquals(SeldalioDefs.STATUS_CANCELLED, JobBookings.getInstance().getNonActiveJobs().values().iterator().next().jobStatus.status);
		assertTrue(DefaultSettings.getInstance().getSettings().initCards().isEmpty());
	}

	@Test
	public void cancelWhileWaitingForThePaymentSendsCancel() throws Exception {
		SeldalioSharedCardPayProgressDialog progress = waiting(bookByCard());
		// Six seconds of looper time let the status polls run with no payment made, so the job
		// stays unknown.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		settle();
		assertEquals(SeldalioDefs.STATUS_UNKNOWN, JobBookings.getInstance().getUnresolvedJob().getValue().jobStatus.status);
		cancel(progress);
		assertTrue(waitFor(() -> alert() != null && alert().isShowing() && message(alert()).equals(booking.getString(R.string.cancel_booking_success))));
		// The server received a cancel request carrying this job's id.
		assertEquals(job.jobid, DispatchServer.lastRequest("cancel").get("job").getAsInt());
		// Dismissing the success alert leads to the main screen viewing the job.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Intent view = nextStarted(booking);
		assertEquals(job.jobid, view.getIntExtra("VIEW_JOB_DONE", -1));
	}

	@Test
	public void cancelThatFailsIsNotReportedAsDone() throws Exception {
		SeldalioSharedCardPayProgressDialog progress = waiting(bookByCard());
		// Offline before the cancel, so the cancel request fails; the alert starts with the
		// failure string and has more text after it.
		DispatchServer.offline = true;
		cancel(progress);
		assertTrue(waitFor(() -> alert() != null && alert().isShowing() && message(alert()).startsWith(booking.getString(R.string.cancel_booking_failed))));
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		// peek leaves the started intent queue as it is; nothing was started, so the booking
		// screen stays.
		assertNull(Shadows.shadowOf(booking).peekNextStartedActivity());
	}

	@Test
	public void paymentMadeWhileWaitingAsksForTheDefaultThenCloses() throws Exception {
		DispatchServer.authorise3d = true;
		SeldalioSharedCardPayProgressDialog progress = waiting(bookByCard());
		// Fetching the pay URL directly has the server record the payment, as the WebView would.
		new URL(job.payUrl).openStream().close();	// the payment goes through meanwhile
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the first poll
		assertTrue(waitFor(() -> alert() != null && alert().isShowing() && message(alert()).equals(booking.getString(R.string.set_as_def_payment_type))));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The progress dialog is gone once the default card question is answered.
		assertFalse(progress.isAdded());
		assertEquals(job.jobid, nextStarted(booking).getIntExtra("VIEW_JOB_DONE", -1));
	}

	@Test
	public void rotationWhileCancellingClosesTheWaitingDialog() throws Exception {
		SeldalioSharedCardPayProgressDialog progress = waiting(bookByCard());
		// A paused executor holds back AsyncTask work, so the cancel's answer can be released
		// after the rotation.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		cancel(progress);
		SeldalioSharedBookJobActivity rotated = rotated(booking);
		requests.runAll();	// the cancel's answer comes after the dialog that asked has gone with the old screen
		settle();
		// The recreated screen has no CARDPROGRESS fragment left.
		assertNull(rotated.getSupportFragmentManager().findFragmentByTag("CARDPROGRESS"));
		assertEquals(job.jobid, DispatchServer.lastRequest("cancel").get("job").getAsInt());
	}

	// the page is shown but the user backs out of it unanswered: the progress dialog waits for the payment
	SeldalioSharedCardPayProgressDialog waiting(SeldalioShared3DSecureDialog card3d) {
		// Reports the page as finished, so the dialog treats it as shown before the back key
		// arrives.
		Shadows.shadowOf(card3d.webView).getWebViewClient().onPageFinished(card3d.webView, job.payUrl);
		card3d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Waits for the progress dialog to be resumed and not just created, so its view exists for
		// cancel.
		assertTrue(waitFor(() -> booking.seldalioSharedCardPayProgressDialog != null && booking.seldalioSharedCardPayProgressDialog.isResumed()));
		return booking.seldalioSharedCardPayProgressDialog;
	}

	static void cancel(SeldalioSharedCardPayProgressDialog progress) {
		progress.getView().findViewById(R.id.buttonCardProgressCancel).performClick();
		settle();
		// Confirms the cancel question with the positive button.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();	// the request is sent, its answer not yet taken
	}

	// Hello with 3-D card payments, a synced user, a card booking made on the booking screen: the card page opens
	SeldalioShared3DSecureDialog bookByCard() throws Exception {
		// card3d is set in Hello before the sync, so the app takes 3-D card payments.
		DispatchServer.hello().addProperty("card3d", true);
		synced();
		booking = bookingToOracle();
		job = booking.job;
		// Now as the time and card as the payment type.
		booking.findViewById(R.id.textViewNow).performClick();
		booking.findViewById(R.id.textViewCard).performClick();
		// Waits until the surcharge has been quoted and the confirm button is enabled.
		assertTrue(waitFor(() -> job.surcharge > 0 && booking.buttonReviewConfirm.isEnabled()));
		booking.buttonReviewConfirm.performClick();
		assertTrue(waitFor(() -> booking.getSupportFragmentManager().findFragmentByTag("CARD3D") != null));
		settle();
		return (SeldalioShared3DSecureDialog) booking.getSupportFragmentManager().findFragmentByTag("CARD3D");
	}

	// the WebView's part: the page is fetched (the stand-in fixes the outcome then) and it leads to the app's return URL
	void payOnPage(SeldalioShared3DSecureDialog card3d) throws Exception {
		// The pay URL must carry, after an ampersand, the URL-encoded return URL format followed
		// directly by the job id.
		assertTrue(job.payUrl.contains("&" + URLEncoder.encode(booking.getString(R.string.stripe_payment_sdk_return_url_fmt), "UTF-8") + job.jobid));
		String page;
		try (InputStream in = new URL(job.payUrl).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The page is expected to hold url= followed by a quoted URL; group 1 is the URL up to the
		// closing quote.
		Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(page);
		assertTrue(m.find());
		WebViewClient client = Shadows.shadowOf(card3d.webView).getWebViewClient();
		client.onPageFinished(card3d.webView, job.payUrl);
		// &amp; is turned back into &, and true means the client handled the return URL itself
		// instead of loading it.
		assertTrue(client.shouldOverrideUrlLoading(card3d.webView, m.group(1).replace("&amp;", "&")));
	}

	/**
	 * The latest alert dialog Robolectric recorded, or null if there is none.
	 */
	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
