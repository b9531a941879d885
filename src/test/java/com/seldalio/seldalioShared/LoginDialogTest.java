/*
 * Tests that an expired server session is renewed on its own with the stored password, and what
 * the user sees once that password stops working. Each test first builds a signed-in user through
 * the base helpers and makes a booking or opens a screen. It then changes the account or its
 * session on the DispatchServer by posting raw Register requests or calling expireSessions.
 * Finally it checks the job, the dialog field errors, the password kept in UserInfo and whether
 * the session works again.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.dispatch.DispatchServer;

// The re-login after an expired session (access 5) and the password dialogs
public class LoginDialogTest extends AppTestBase {

	static SeldalioSharedApplication app() {
		return SeldalioSharedApplication.getInstance();
	}

	/**
	 * Takes every intent started on the application and keeps the last one whose component is cls,
	 * so intents for other classes are used up here. The one-element array lets the lambda store
	 * its result. Returns null if the waitFor condition never turns true.
	 */
	static Intent started(Class<?> cls) {
		Intent[] found = {null};
		waitFor(() -> {
			for (Intent i; (i = shadowOf(SeldalioSharedApplication.getInstance()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Sends Register phase 7 with the current user ID and session; the reply counts as a valid
	 * session only when it contains "registerError":1.
	 */
	static boolean sessionValid() throws Exception {
		return post("Register", "{\"phase\":7,\"userID\":" + UserInfo.getInstance().getUser().userID + ",\"session\":\""
				+ UserInfo.getInstance().getUser().session + "\"}").contains("\"registerError\":1");
	}

	// the user changes the password on another phone
	static void passwordChangedElsewhere() throws Exception {
		// Sends Register phase 3 with the current session and the password "secret9", so the
		// server holds a new password while UserInfo keeps the old one.
		post("Register", "{\"phase\":3,\"userID\":" + UserInfo.getInstance().getUser().userID + ",\"session\":\""
				+ UserInfo.getInstance().getUser().session + "\",\"password\":\"secret9\"}");
	}

	/**
	 * Sets all three fields before pressing OK, so any dialog passed in must have every one of
	 * these views; the verification dialog at 185 is driven this way too.
	 */
	static void ok(Dialog d, String user, String password, String confirm) {
		((EditText) d.findViewById(R.id.userNameInput)).setText(user);
		((EditText) d.findViewById(R.id.passwordInput)).setText(password);
		((EditText) d.findViewById(R.id.passwordConfInput)).setText(confirm);
		((Button) d.findViewById(R.id.buttonOk)).performClick();
	}

	@Test
	public void expiredSessionDuringQuoteLogsInAgainAndQuotes() throws Exception {
		syncedMainScreen();
		// This first expiry is renewed with the stored password, so the quote still reaches an
		// exact price and the session is valid afterwards.
		DispatchServer.expireSessions();
		SeldalioSharedBookJobActivity booking = bookingToOracle();
		Job job = booking.job;
		assertTrue(waitFor(() -> job.priceAvailable == SeldalioDefs.PRICE_EXACT));
		assertEquals(app().getString(R.string.fixed_price), booking.tvQuoteText.getText().toString());
		assertTrue(sessionValid());
		// the stored password no longer logs in: the booking goes back to the registration screen
		passwordChangedElsewhere();
		// After the password change, renewing the session fails, so the confirm click starts
		// registration and the job never gets a job ID.
		DispatchServer.expireSessions();
		booking.buttonReviewConfirm.performClick();
		assertNotNull(started(SeldalioSharedRegistrationActivity.class));
		assertEquals(0, job.jobid);
	}

	@Test
	public void loginDialogAfterRefusedLoginLetsCancelGoOn() throws Exception {
		syncedMainScreen();
		SeldalioSharedBookJobActivity booking = bookingToOracle();
		Job job = booking.job;
		assertTrue(waitFor(() -> job.priceAvailable == SeldalioDefs.PRICE_EXACT));
		booking.buttonReviewConfirm.performClick();
		assertTrue(waitFor(() -> job.jobid > 0));
		Intent view = new Intent(app(), SeldalioSharedBookConfirmActivity.class).putExtra("PREV_BOOK_VIEW_MODE", false);
		SeldalioSharedBookConfirmActivity details = start(SeldalioSharedBookConfirmActivity.class, view);
		passwordChangedElsewhere();
		DispatchServer.expireSessions();
		details.buttonCancelJob.performClick();
		// The cancel button opens the reason dialog; it is the latest dialog at this point.
		Dialog reason = ShadowDialog.getLatestDialog();
		((EditText) reason.findViewById(R.id.editTextCancelReasonText)).setText("Plans changed");
		reason.findViewById(R.id.buttonCancelBookingReasonYes).performClick();
		// The refused re-login during the cancel request is what brings up the login dialog.
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof SeldalioSharedLoginDialog));
		SeldalioSharedLoginDialog login = (SeldalioSharedLoginDialog) ShadowDialog.getLatestDialog();
		// The original PASSWORD was replaced at 140, so the error shows on the password field and
		// the dialog stays open.
		ok(login, EMAIL, PASSWORD, "");
		assertTrue(waitFor(() -> login.passwordLabel.getError() != null));
		assertEquals(app().getString(R.string.incorrect_user_details), login.passwordLabel.getError().toString());
		// The new password completes the pending cancel, which is why the cancel success alert
		// appears on the details screen.
		ok(login, EMAIL, "secret9", "");
		assertTrue(waitFor(() -> app().getString(R.string.cancel_booking_success).equals(alertText(details))));
		assertFalse(login.isShowing());
		assertTrue(sessionValid());
		// the password typed is kept: the next expired session logs in again without asking
		assertEquals("secret9", UserInfo.getInstance().getUser().password);
		DispatchServer.expireSessions();
		// A new booking after a third expiry reaches an exact price with no dialog, so the
		// re-login used the password kept at 156.
		Job next = bookingToOracle().job;
		assertTrue(waitFor(() -> next.priceAvailable == SeldalioDefs.PRICE_EXACT));
		assertTrue(sessionValid());
	}

	@Test
	public void userScreenChangesPasswordAndRechecksItBeforeSaving() throws Exception {
		registeredUser();
		SeldalioSharedUserInfoActivity info = start(SeldalioSharedUserInfoActivity.class);
		// The test waits until the activity holds no fragments before pressing any buttons.
		assertTrue(waitFor(() -> info.getSupportFragmentManager().getFragments().isEmpty()));
		info.changePassButton.performClick();
		SeldalioSharedLoginDialog change = (SeldalioSharedLoginDialog) ShadowDialog.getLatestDialog();
		// In the change dialog the first field takes the current password; a wrong one is reported
		// on userLabel (173). The mismatch and length checks report on passwordLabel.
		ok(change, PASSWORD, "secret2", "secret3");
		assertEquals(app().getString(R.string.password_must_match), change.passwordLabel.getError().toString());
		ok(change, "wrong1", "secret2", "secret2");
		assertEquals(app().getString(R.string.incorrect_password), change.userLabel.getError().toString());
		ok(change, PASSWORD, "short", "short");
		assertEquals(app().getString(R.string.password_minimum_six), change.passwordLabel.getError().toString());
		// Only this call passes all three checks: correct current password, matching confirmation
		// and at least six characters.
		ok(change, PASSWORD, "secret2", "secret2");
		assertTrue(waitFor(() -> !change.isShowing()));
		assertEquals(app().getString(R.string.pwd_is_updated), ShadowToast.getTextOfLatestToast());
		assertEquals("secret2", UserInfo.getInstance().getUser().password);

		// saving a changed profile asks for the password first: the old one is refused
		info.editLastName.setText("Jones");
		info.okButton.performClick();
		SeldalioSharedVerificationDialog check = (SeldalioSharedVerificationDialog) ShadowDialog.getLatestDialog();
		// The verification dialog is tested with its password field only; the old PASSWORD is
		// refused because the stored one is now secret2.
		ok(check, "", PASSWORD, "");
		assertEquals(app().getString(R.string.incorrect_password), check.passwordLabel.getError().toString());

		// forgot password from the dialog: the email is sent and the login screen follows
		info.changePassButton.performClick();
		((SeldalioSharedLoginDialog) ShadowDialog.getLatestDialog()).tvForgotPwd.performClick();
		assertTrue(waitFor(() -> app().getString(R.string.email_has_been_sent_to, EMAIL).equals(ShadowToast.getTextOfLatestToast())));
		// Runs the main looper tasks due within 300 ms, so a delayed start of the registration
		// screen can take place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(started(SeldalioSharedRegistrationActivity.class).getBooleanExtra("SHOW_LOGIN", false));
		assertEquals("", UserInfo.getInstance().getUser().password);
		// Register phase 4 with the email and secret2 still gets the registerError 1 reply, so
		// clearing the local password left the server account unchanged.
		assertTrue(post("Register", "{\"phase\":4,\"email\":\"" + EMAIL + "\",\"password\":\"secret2\"}").contains("\"registerError\":1"));
	}
}
