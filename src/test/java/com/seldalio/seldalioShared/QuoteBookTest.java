/*
 * Drives the booking screen from address choice to booked job, checking both what DispatchServer
 * received and what the screen shows. Each test reaches a priced booking through the static
 * helpers. These open the main screen's drawer, start the booking activity, hand it a QuickSearch
 * result and wait until the asynchronous quote request has finished. Tests then change the payment
 * type, the addresses or DispatchServer flags (blacklisted, offline, stale quotes, stopped). They
 * read back the last "book" request together with the labels, alerts and toasts. A quote goes out
 * with book=false and a confirm with book=true plus the jwtQuote of the last quote, so a confirm
 * is only clicked once a quote has finished.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.dispatch.DispatchServer;

// Quote and book in the booking screen, against the stand-in dispatch server
public class QuoteBookTest extends AppTestBase {

	/**
	 * JSON address records in the shape QuickSearch returns through the SEL_ADDRESS and
	 * SEL_ADDRESS2 extras; all three differ so that any pair counts as two distinct addresses.
	 */
	static final String STATION = "{\"address\":\"Reading Station, Station Hill, Reading\",\"postcode\":\"RG1 1LZ\",\"latitude\":51.4587,\"longitude\":-0.9719,\"numbered\":true}";
	static final String ORACLE = "{\"address\":\"The Oracle, Bridge Street, Reading\",\"postcode\":\"RG1 2AG\",\"latitude\":51.4531,\"longitude\":-0.9712,\"numbered\":true}";
	static final String HOSPITAL = "{\"address\":\"Royal Berkshire Hospital, London Road, Reading\",\"postcode\":\"RG1 5AN\",\"latitude\":51.4497,\"longitude\":-0.9577,\"numbered\":true}";

	@Test
	public void quoteShowsTheServersPrice() throws Exception {
		// quoted() returns only after the quote handler has FINISHED with a positive
		// priceAvailable, so the labels read below are the settled ones.
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// lastRequest("book") is the body of the most recent request to the book verb; book=false
		// marks it as a quote, not a booking.
		JsonObject quote = DispatchServer.lastRequest("book");
		assertFalse(quote.get("book").getAsBoolean());
		assertEquals("The Oracle, Bridge Street, Reading", quote.getAsJsonObject("dropoff").get("address").getAsString());
		assertEquals("£4.35", b.tvProQuotation.getText().toString());
		assertEquals("Fixed price", b.tvQuoteText.getText().toString());
		assertEquals("Book: £4.35", b.buttonReviewConfirm.getText().toString());
		// The token must come from the quote reply, because the confirm sends it back unchanged.
		assertTrue(b.job.jwtQuote.startsWith("standin-quote."));
		assertTrue(b.buttonReviewConfirm.isEnabled());
	}

	@Test
	public void paymentAndAddressChangesQuoteAgain() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// requote waits for a newer handler and a changed jwtQuote, so the price read next belongs
		// to the card quote and not to the earlier cash one.
		requote(b, () -> b.tvCard.performClick());
		assertEquals("card", DispatchServer.lastRequest("book").get("payment").getAsString());
		assertEquals("£4.85", b.tvProQuotation.getText().toString());
		// The asterisk marks a surcharge, and tapping the label explains it: 4.85 for card minus
		// 4.35 for cash gives the 0.50 in the toast.
		assertEquals("Fixed price*", b.tvQuoteText.getText().toString());
		b.tvQuoteText.performClick();
		assertEquals("The price includes a surcharge of £0.50.", ShadowToast.getTextOfLatestToast());
		requote(b, () -> b.tvCash.performClick());
		// The settings object is changed in place, so only quotes sent after this line see a
		// metered tariff, which shows an estimate and a confirm label without a price.
		DispatchServer.settings.getAsJsonObject("tariff").addProperty("metered", true);
		requote(b, () -> {
			b.tvDropoff.performClick();
			// Result code 1 with both extras, as QuickSearch would return them: the pickup stays
			// the same and only the drop-off changes.
			shadowOf(b).receiveResult(nextStarted(b), 1, new Intent().putExtra("SEL_ADDRESS", STATION).putExtra("SEL_ADDRESS2", HOSPITAL));
		});
		assertEquals("RG1 5AN", DispatchServer.lastRequest("book").getAsJsonObject("dropoff").get("postcode").getAsString());
		assertEquals("Estimated price", b.tvQuoteText.getText().toString());
		assertEquals("Confirm booking", b.buttonReviewConfirm.getText().toString());
	}

	@Test
	public void quoteRepliesOfAccessErrorsOfflineAndErrorText() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// While blacklisted, the next quote is answered with an access error, which does show an
		// alert.
		DispatchServer.blacklisted = true;
		b.tvCash.performClick();
		assertTrue(waitFor(() -> alert(b) != null));
		assertEquals("This device cannot make bookings. Please contact Five Cars", alertText(b));
		DispatchServer.blacklisted = false;
		// offline and error text replies to the automatic quote show no alert; the error makes the price unavailable
		DispatchServer.offline = true;
		JsonObject before = DispatchServer.lastRequest("book");
		b.tvCash.performClick();
		// Each request is recorded as a new object, so the identity comparison proves a quote was
		// sent even though no alert appears.
		assertTrue(waitFor(() -> DispatchServer.lastRequest("book") != before));
		// The reply must be handled before offline is switched off, or the next quote could be
		// answered online.
		settle();
		DispatchServer.offline = false;
		b.tvAccount.performClick();
		// Account payment with no account details gets an error text reply, which leaves the price
		// unavailable.
		assertTrue(waitFor(() -> b.job.priceAvailable == SeldalioDefs.PRICE_UNAVAILABLE));
		settle();
		// Only the blacklist alert is present: neither the offline reply nor the error text added
		// one.
		assertEquals(1, alerts(b));
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Your account details are not valid.", SeldalioSharedAlertDialogFragment.BUTTON_OK);
		// a new phone number leaves the user to be verified again
		post("Register", "{\"phase\":3,\"userID\":" + UserInfo.getInstance().getUser().userID + ",\"session\":\""
				+ UserInfo.getInstance().getUser().session + "\",\"phone\":\"07700900999\"}");
		b.tvCash.performClick();
		// The account change only takes effect on the next quote, which must raise a third alert;
		// counting past two avoids matching the earlier ones.
		assertTrue(waitFor(() -> alerts(b) > 2));
		assertEquals("Your account has not been activated.", alertText(b));
	}

	@Test
	public void bookSendsTheQuoteStoresTheJobAndOpensIt() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		String jwtQuote = b.job.jwtQuote;
		// A replaced job id absent from the active jobs must not stop the new booking from being
		// stored and opened.
		b.job.replaces = 4999;	// an edit of a booking no longer among the active ones
		b.buttonReviewConfirm.performClick();
		// Confirming starts the job details screen; nextStarted takes that intent.
		Intent details = nextStarted(b);
		JsonObject req = DispatchServer.lastRequest("book");
		assertTrue(req.get("book").getAsBoolean());
		assertEquals(jwtQuote, req.get("jwtQuote").getAsString());
		assertEquals(SeldalioSharedActivity.class.getName(), details.getComponent().getClassName());
		// VIEW_JOB_DONE carries the server's job id, and the default of 0 would fail the check
		// below.
		int jobId = details.getIntExtra("VIEW_JOB_DONE", 0);
		assertTrue(jobId > 0);
		// Takes the first active job, relying on the store holding only this new booking.
		Job stored = JobBookings.getInstance().getActiveJobs().values().iterator().next();
		assertEquals(jobId, stored.jobid);
		assertEquals("Reading Station, Station Hill, Reading", stored.pickup.address);
		// The booking screen closes itself once the job is open.
		assertTrue(b.isFinishing());
	}

	@Test
	public void bookRefusesMissingOrSameAddressesAndPaymentTypeThirdOffersCall() throws Exception {
		// With every payment type switched off in the hello reply, the screen has no payment type
		// to default to, so the last refusal below can be reached.
		for (String pay : new String[] {"cash", "card", "account"})
			DispatchServer.hello().addProperty(pay, false);
		// needDestination makes a drop-off mandatory, which gives the second refusal.
		DispatchServer.hello().addProperty("needDestination", true);
		// Null addresses make booking() return result code 0, as a cancelled QuickSearch would.
		SeldalioSharedBookJobActivity b = booking(null, null);
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Please choose a valid pickup address.", SeldalioSharedAlertDialogFragment.BUTTON_OK);
		b.tvPickup.performClick();
		// "{}" is an empty record, which is not a valid drop-off.
		shadowOf(b).receiveResult(nextStarted(b), 1, new Intent().putExtra("SEL_ADDRESS", STATION).putExtra("SEL_ADDRESS2", "{}"));
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Please choose a valid drop-off address.", SeldalioSharedAlertDialogFragment.BUTTON_OK);
		b.tvDropoff.performClick();
		shadowOf(b).receiveResult(nextStarted(b), 1, new Intent().putExtra("SEL_ADDRESS", STATION).putExtra("SEL_ADDRESS2", STATION));
		b.buttonReviewConfirm.performClick();
		// Identical addresses are the one local refusal here that offers a call button besides OK.
		assertAlert(b, "The pickup and drop-off addresses cannot be the same.", SeldalioSharedAlertDialogFragment.BUTTON_OKCALL);
		b.tvDropoff.performClick();
		shadowOf(b).receiveResult(nextStarted(b), 1, new Intent().putExtra("SEL_ADDRESS", STATION).putExtra("SEL_ADDRESS2", ORACLE));
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Please choose a payment type.", SeldalioSharedAlertDialogFragment.BUTTON_OK);
		// Null means no book request was ever recorded, so every refusal happened before anything
		// was sent.
		assertNull(DispatchServer.lastRequest("book"));
	}

	@Test
	public void bookRefusesMissingMandatoryReference() throws Exception {
		// Account payment and credentials are stored before the booking opens, so the first quote
		// already goes out for account.
		Settings s = DefaultSettings.getInstance().getSettings();
		s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
		s.acc_name = "ACME01";
		s.acc_user_name = "jsmith";
		s.acc_user_pwd = "acme-pass";
		DefaultSettings.getInstance().update();
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// The reference labels arrive asynchronously after the quote; the first one is the
		// mandatory reference that the confirm checks.
		assertTrue(waitFor(() -> "Cost centre".equals(b.tvAccRef[0].getText().toString())));
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Please fill in the required account references.", SeldalioSharedAlertDialogFragment.BUTTON_OK);
		// Once the first reference is filled the confirm goes through, and its text is sent as
		// references[0].value.
		b.editAccRef[0].setText("CC-7");
		b.buttonReviewConfirm.performClick();
		nextStarted(b);
		JsonObject ref = DispatchServer.lastRequest("book").getAsJsonArray("references").get(0).getAsJsonObject();
		assertEquals("CC-7", ref.get("value").getAsString());
	}

	@Test
	public void staleQuoteIsQuotedAgainThenBooks() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// From here the server treats the held jwtQuote as expired.
		DispatchServer.staleQuotes();
		// The confirm itself triggers the new quote, and requote waits for the changed token.
		requote(b, () -> b.buttonReviewConfirm.performClick());
		assertEquals("The quotation has expired. Getting a new one.", alertText(b));
		// The last request is the new quote (book=false), so no booking was made with the stale
		// token.
		assertFalse(DispatchServer.lastRequest("book").get("book").getAsBoolean());
		// The second confirm carries the fresh token and opens the job details.
		b.buttonReviewConfirm.performClick();
		assertEquals(SeldalioSharedActivity.class.getName(), nextStarted(b).getComponent().getClassName());
	}

	@Test
	public void bookFailuresShowTheirMessage() throws Exception {
		SeldalioSharedBookJobActivity b = quoted(STATION, ORACLE);
		// Cash is withdrawn after the cash quote, so the booking is refused with the server's
		// message and a call button.
		DispatchServer.hello().addProperty("cash", false);
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Payment by cash is not accepted", SeldalioSharedAlertDialogFragment.BUTTON_OKCALL);
		// An offline server answers with its maintenance message.
		DispatchServer.offline = true;
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Online booking is closed for maintenance. Please call us.", SeldalioSharedAlertDialogFragment.BUTTON_OKCALL);
		// A stopped server gives no answer: the alert and the toast both appear, and no job may be
		// stored.
		DispatchServer.stop();
		b.buttonReviewConfirm.performClick();
		assertAlert(b, "Unable to proceed. Please contact Five Cars", SeldalioSharedAlertDialogFragment.BUTTON_OKCALL);
		assertEquals("The server did not answer in time. Please check your bookings.", ShadowToast.getTextOfLatestToast());
		assertTrue(JobBookings.getInstance().getActiveJobs().isEmpty());
	}

	// the user opens a booking from the main screen's drawer (Home) and picks the addresses in QuickSearch
	static SeldalioSharedBookJobActivity booking(SeldalioSharedActivity main, String pickup, String dropoff) {
		// Drawer item 0 starts a new booking from the main screen.
		main.mDrawerList.performItemClick(null, 0, 0);
		SeldalioSharedBookJobActivity b = start(SeldalioSharedBookJobActivity.class, nextStarted(main));
		Intent data = new Intent().putExtra("SEL_ADDRESS", pickup).putExtra("SEL_ADDRESS2", dropoff);
		// The booking screen opens QuickSearch straight away; its result is returned with code 1
		// when a pickup is given, otherwise with 0 as a cancel.
		shadowOf(b).receiveResult(nextStarted(b), pickup != null ? 1 : 0, data);
		// settle lets the automatic quote request start before the caller waits on it.
		settle();
		return b;
	}

	static SeldalioSharedBookJobActivity booking(String pickup, String dropoff) throws Exception {
		return booking(syncedMainScreen(), pickup, dropoff);
	}

	static SeldalioSharedBookJobActivity quoted(String pickup, String dropoff) throws Exception {
		return quoted(booking(pickup, dropoff));
	}

	static SeldalioSharedBookJobActivity quoted(SeldalioSharedBookJobActivity b) {
		// Both a finished quote handler and a positive priceAvailable are required, so a reply
		// without a price keeps the wait going.
		assertTrue(waitFor(() -> quoteDone(b, null) && b.job.priceAvailable > 0));
		return b;
	}

	// the change asks for a quote and the last one asked has been answered with a new jwtQuote
	static void requote(SeldalioSharedBookJobActivity b, Runnable change) {
		// The handler is captured before the change so that quoteDone accepts only a newer one.
		JsonReqRespHandler asked = b.jsonQuoteReqHandler;
		String before = b.job.jwtQuote;
		change.run();
		// A finished handler alone is not enough, since it could still be the old one; the token
		// must also be non-null and differ from the one held before the change.
		assertTrue(waitFor(() -> quoteDone(b, asked) && b.job.jwtQuote != null && !b.job.jwtQuote.equals(before)));
	}

	static boolean quoteDone(SeldalioSharedBookJobActivity b, JsonReqRespHandler before) {
		// Handlers are compared by identity; passing null as before accepts any finished handler.
		return b.jsonQuoteReqHandler != before && b.jsonQuoteReqHandler.getStatus() == AsyncTask.Status.FINISHED;
	}

	static int alerts(FragmentActivity a) {
		int n = 0;
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof SeldalioSharedAlertDialogFragment) n++;
		return n;
	}

	static void assertAlert(FragmentActivity a, String message, int buttons) {
		// The waitFor result is ignored on purpose: on a timeout, assertEquals still reports the
		// text actually shown.
		waitFor(() -> message.equals(alertText(a)));
		assertEquals(message, alertText(a));
		// The alert's "alert-buttons" argument records which button set it offers, such as
		// BUTTON_OK or BUTTON_OKCALL.
		assertEquals(buttons, alert(a).getArguments().getInt("alert-buttons"));
	}
}
