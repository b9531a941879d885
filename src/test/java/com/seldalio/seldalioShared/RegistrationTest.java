/*
 * Walks the registration activity through its fragments by index: welcome 0, login 1, register
 * form 2, verify 3. Tests click their buttons and read field errors, toasts and alerts. Some tests
 * first create users on the server with post("Register", ...) and numbered phases, and read the
 * SMS code back from DispatchServer rather than from a message. A successful run ends with the
 * main activity started and a serialized User in the UserInfo table, whose session is then checked
 * against the server. frag() reads from the activity that open() or the test stored in reg, so one
 * of them must run first.
 */
package com.seldalio.seldalioShared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonParser;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.Serializer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.dispatch.DispatchServer;

// Register, verify, log in, forgot password, through SeldalioSharedRegistrationActivity and its fragments
public class RegistrationTest extends AppTestBase {

	/**
	 * A second user whose email and phone differ from the base class's EMAIL and PHONE, so the
	 * register form's server-side clash checks can be triggered.
	 */
	static final String BOB = "bob@example.com", BOB_PHONE = "07700900999";

	/**
	 * The activity under test, set by open() or directly by a test; frag() reads its fragments.
	 */
	SeldalioSharedRegistrationActivity reg;

	@SuppressWarnings("unchecked")
	<T extends Fragment> T frag(int i) {
		// The unchecked cast lets the caller's variable type choose T, so a wrong index only
		// fails, with ClassCastException, at the assignment.
		return (T) reg.fragments.get(i);
	}

	// the app starts on the welcome screen; the user presses Register (2) or Login (1)
	<T extends Fragment> T open(int i) {
		// Each call starts a fresh activity on the welcome fragment.
		reg = start(SeldalioSharedRegistrationActivity.class);
		SeldalioSharedEndUserWelcomeFragment welcome = frag(0);
		(i == 2 ? welcome.registerButton : welcome.loginButton).performClick();
		// settle lets the fragment switch finish before the new fragment is returned.
		settle();
		return frag(i);
	}

	/**
	 * Fills every field and presses OK. Local checks set their errors at once, but server checks
	 * arrive later, so callers wait for those.
	 */
	static void fill(SeldalioSharedEndUserRegisterFragment f, String email, String phone, String password, String confirm, boolean tc) {
		f.firstNameInput.setText("Ann");
		f.lastNameInput.setText("Smith");
		f.emailInput.setText(email);
		f.phoneNumInput.setText(phone);
		f.passwordInput.setText(password);
		f.passwordConfirmInput.setText(confirm);
		f.tcCheckbox.setChecked(tc);
		f.okButton.performClick();
	}

	static String error(TextView v) {
		// Returns null when the field shows no error, so callers can compare it directly.
		return v.getError() == null ? null : v.getError().toString();
	}

	static String string(int id) {
		return SeldalioSharedApplication.getInstance().getString(id);
	}

	static User storedUser() throws Exception {
		// Takes the first value in the UserInfo table, relying on it holding a single user record.
		return (User) Serializer.deserialize(DatabaseHelper.getInstance().getValues("UserInfo").values().iterator().next());
	}

	// Bob registered and verified on another phone
	static void serverUser() throws Exception {
		// Phase 0 creates the user, and its reply carries the userID needed for verification.
		String r = post("Register", "{\"phase\":0,\"name\":\"Bob Jones\",\"email\":\"" + BOB + "\",\"phone\":\"" + BOB_PHONE + "\",\"password\":\"" + PASSWORD + "\"}");
		int id = JsonParser.parseString(r).getAsJsonObject().get("userID").getAsInt();
		// Phase 2 with the SMS code verifies the user, so the account is complete on the server.
		post("Register", "{\"phase\":2,\"userID\":" + id + ",\"smsCode\":\"" + DispatchServer.smsCode(BOB_PHONE) + "\"}");
	}

	void assertMainScreenWithSession(String email, String phone) throws Exception {
		// A successful verify or login starts the main screen from the registration activity.
		Intent main = nextStarted(reg);
		assertEquals(SeldalioSharedActivity.class.getName(), main.getComponent().getClassName());
		User u = storedUser();
		assertEquals(email, u.email);
		assertEquals(phone, u.phone);
		assertEquals(PASSWORD, u.password);
		// Phase 7 is sent with the stored id and session, and the reply is expected to contain
		// registerError 1.
		assertTrue(post("Register", "{\"phase\":7,\"userID\":" + u.userID + ",\"session\":\"" + u.session + "\"}").contains("\"registerError\":1"));
	}

	@Test
	public void newUserRegistersVerifiesAndReachesMainScreen() throws Exception {
		fill(open(2), EMAIL, PHONE, PASSWORD, PASSWORD, true);
		SeldalioSharedEndUserVerifyFragment verify = frag(3);
		// The verify fragment only appears after the server answers the registration.
		assertTrue(waitFor(verify::isResumed));
		assertEquals(PHONE, verify.tvSelectedPhoneNum.getText().toString());
		verify.smsCodeInput.setText(DispatchServer.smsCode(PHONE));
		verify.verifyButton.performClick();
		assertMainScreenWithSession(EMAIL, PHONE);
		assertEquals(NAME, storedUser().name);
	}

	@Test
	public void verifyStepResendsRejectsWrongCodeAndEditsDetails() throws Exception {
		fill(open(2), EMAIL, PHONE, PASSWORD, PASSWORD, true);
		SeldalioSharedEndUserVerifyFragment verify = frag(3);
		assertTrue(waitFor(verify::isResumed));
		// An empty code fails locally with the mandatory error, before any request is sent.
		verify.verifyButton.performClick();
		assertEquals(string(R.string.mandatory), verify.smsInputLabel.getError().toString());
		verify.smsCodeInput.setText("x");
		verify.verifyButton.performClick();
		// A wrong code goes to the server, so the error arrives asynchronously.
		assertTrue(waitFor(() -> verify.smsInputLabel.getError() != null));
		assertEquals(string(R.string.incorrect_verify_code), verify.smsInputLabel.getError().toString());
		verify.retryButton.performClick();
		// Resending is asked of the server as a re-registration, and the reply reports that an SMS
		// was sent.
		assertTrue(waitFor(() -> verify.register.resp.phase == SeldalioDefs.REG_PHASE_RE_REGISTRATION && verify.register.resp.smsSent == 1));

		// a wrong phone number: edit the details, which come back filled in
		verify.editButton.performClick();
		// Edit returns to the register form with the earlier details filled in.
		settle();
		SeldalioSharedEndUserRegisterFragment form = frag(2);
		assertEquals("Ann", form.firstNameInput.getText().toString());
		assertEquals("Smith", form.lastNameInput.getText().toString());
		assertEquals(EMAIL, form.emailInput.getText().toString());
		fill(form, EMAIL, "07700900456", PASSWORD, PASSWORD, true);
		// The same verify fragment object is shown again, now with the new number.
		assertTrue(waitFor(() -> verify.isResumed() && "07700900456".equals(verify.tvSelectedPhoneNum.getText().toString())));
		verify.smsCodeInput.setText(DispatchServer.smsCode("07700900456"));
		verify.verifyButton.performClick();
		assertMainScreenWithSession(EMAIL, "07700900456");
		assertEquals(NAME, storedUser().name);
	}

	@Test
	public void unverifiedUserSentToLoginTurnsPhoneLogsInAndEditsDetails() throws Exception {
		// Ann registered but never verified; the app sends her to the login screen and she turns the phone
		post("Register", "{\"phase\":0,\"name\":\"" + NAME + "\",\"email\":\"" + EMAIL + "\",\"phone\":\"" + PHONE + "\",\"password\":\"" + PASSWORD + "\"}");
		// SHOW_LOGIN makes the activity open on the login fragment instead of the welcome one.
		Intent intent = new Intent(SeldalioSharedApplication.getInstance(), SeldalioSharedRegistrationActivity.class).putExtra("SHOW_LOGIN", true);
		// recreate() rebuilds the activity as a rotation would, and the check below expects a
		// single fragment afterwards.
		reg = Robolectric.buildActivity(SeldalioSharedRegistrationActivity.class, intent).setup().recreate().get();
		settle();
		assertEquals(1, reg.getSupportFragmentManager().getFragments().size());
		SeldalioSharedEndUserLoginFragment login = frag(1);
		login.userNameinput.setText(EMAIL);
		login.passwordInput.setText(PASSWORD);
		// An unverified user who logs in is taken to the verify fragment instead of the main
		// screen.
		login.okButton.performClick();
		SeldalioSharedEndUserVerifyFragment verify = frag(3);
		assertTrue(waitFor(verify::isResumed));
		verify.editButton.performClick();
		settle();
		SeldalioSharedEndUserRegisterFragment form = frag(2);
		assertEquals("Ann", form.firstNameInput.getText().toString());
		assertEquals("Smith", form.lastNameInput.getText().toString());
	}

	@Test
	public void registerFormShowsEachCheckOnItsField() throws Exception {
		// Creates the second user first, so its email and phone are already taken for the clash
		// checks below.
		serverUser();
		SeldalioSharedEndUserRegisterFragment form = open(2);
		// "short" has five characters, one below the six-character minimum.
		fill(form, EMAIL, PHONE, "short", "short", true);
		assertEquals(string(R.string.password_minimum_six), error(form.passwordInput));
		fill(form, EMAIL, PHONE, PASSWORD, "secret2", true);
		assertEquals(string(R.string.password_must_match), error(form.passwordConfirmInput));
		fill(form, EMAIL, PHONE, PASSWORD, PASSWORD, false);
		assertEquals(string(R.string.please_accept_t_and_c), error(form.tcCheckbox));
		// the server's checks come back on the field they concern
		fill(form, "ann@example", PHONE, PASSWORD, PASSWORD, true);
		// Email format is checked by the server, so this error only arrives with the reply.
		assertTrue(waitFor(() -> form.emailInput.getError() != null));
		assertEquals(string(R.string.email_not_valid), error(form.emailInput));
		fill(form, BOB, PHONE, PASSWORD, PASSWORD, true);
		assertTrue(waitFor(() -> form.emailInput.getError() != null));
		assertEquals(string(R.string.email_exists), error(form.emailInput));
		fill(form, EMAIL, BOB_PHONE, PASSWORD, PASSWORD, true);
		assertTrue(waitFor(() -> form.phoneNumInput.getError() != null));
		assertEquals(string(R.string.phone_already_in_use), error(form.phoneNumInput));
		// After a refusal from the server the form stays the selected fragment.
		assertEquals(2, reg.selectedFrag);
	}

	@Test
	public void existingUserLogsInOnNewInstall() throws Exception {
		serverUser();
		SeldalioSharedEndUserLoginFragment login = open(1);
		// Empty fields fail locally on the user name.
		login.okButton.performClick();
		assertEquals(string(R.string.mandatory), login.userNameLabel.getError().toString());
		login.userNameinput.setText(BOB);
		login.passwordInput.setText("wrong1");
		login.okButton.performClick();
		// A wrong password is rejected by the server and shown on the user name field.
		assertTrue(waitFor(() -> login.userNameLabel.getError() != null));
		assertEquals(string(R.string.incorrect_user_details), login.userNameLabel.getError().toString());
		login.passwordInput.setText(PASSWORD);
		login.okButton.performClick();
		assertMainScreenWithSession(BOB, BOB_PHONE);
		assertEquals("Bob Jones", storedUser().name);
	}

	@Test
	public void forgotPasswordSendsEmailOrNamesUnknownUser() throws Exception {
		serverUser();
		SeldalioSharedEndUserLoginFragment login = open(1);
		// With no user name, a toast explains the problem and no request is made.
		login.tvForgotPwd.performClick();
		assertEquals(string(R.string.email_not_valid), ShadowToast.getTextOfLatestToast());
		login.userNameinput.setText("nobody@example.com");
		login.tvForgotPwd.performClick();
		// An unknown address is reported on the field and by a toast.
		assertTrue(waitFor(() -> login.userNameLabel.getError() != null));
		assertEquals(string(R.string.unknown_user), ShadowToast.getTextOfLatestToast());
		login.userNameinput.setText(BOB);
		login.tvForgotPwd.performClick();
		assertTrue(waitFor(() -> alertText(reg) != null));
		// The alert text is the format string filled in with the email it was sent to.
		assertEquals(SeldalioSharedApplication.getInstance().getString(R.string.email_has_been_sent_to, BOB), alertText(reg));
		// After the reset is requested, the stored password and session are both emptied.
		assertEquals("", storedUser().password);
		assertEquals("", storedUser().session);
	}
}
