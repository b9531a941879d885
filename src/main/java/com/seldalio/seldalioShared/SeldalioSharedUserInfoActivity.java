/*
 * Screen for viewing and editing the user's first and last name, phone, email and marketing
 * consent. On create it fills the fields from the cached UserInfo user and sends a login-phase
 * Register request to fetch current details. Saving starts from Back or OK: the input is validated
 * and checked for changes, then a password verification dialog opens. Only a valid password sends
 * a modify-details request. The register field holds the last request sent, and onTaskComplete
 * reads its phase to pick the failure mode. A failed fetch shows an alert and then leaves, while a
 * failed save only toasts. A confirmed save returns to settings or opens phone verification.
 */
package com.seldalio.seldalioShared;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.Verb;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedUserInfoActivity extends AppCompatActivity implements View.OnClickListener, AsyncTaskCompleteListener {

	SeldalioSharedSaveCancelView viewSaveCancelUser;
	EditText editUserName, editPhone, editEmail, editLastName;
	CheckBox allowMarketingCheckbox;
	SeldalioSharedVerificationDialog verificationDialog;

	Button changePassButton, okButton;
	/**
	 * Holds the most recent outgoing request; only its req.phase is read back when a response
	 * arrives.
	 */
	Register register = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		InitControls();

		register = new Register();
		// phase 4: fetch the current user info
		register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
		JsonReqRespHandler jsonreqrespHandler = new JsonReqRespHandler(this);
		jsonreqrespHandler.sendJSON(SeldalioSharedUserInfoActivity.this, register, getString(R.string.please_wait_message));

	}

	@Override
	public void onTaskComplete(String jsonString) {
		LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED");

		// This local shadows the field: it only parses the reply, while this.register still
		// carries the phase of the request that produced it.
		Register register = new Register();
		Object registerRespObj = register.response(jsonString);

		if (registerRespObj == null) {
			LOG.i("BOOKER", " UserInfoActivity register resp NULL");
			// A failed fetch leaves the screen after an alert, because there is nothing valid to
			// edit; a failed save only toasts so the user can correct the fields and retry.
			if (this.register.req.phase == SeldalioDefs.REG_PHASE_LOGIN)
				showAlertAndFinish(getString(R.string.conn_server_failed));
			else
				Toast.makeText(this, R.string.conn_server_failed, Toast.LENGTH_LONG).show();
			return;
		}

		if (register.isOfflineObj(registerRespObj)) {
			LOG.i("BOOKER", "UserInfoActivity  system offline");//System offline
			String msg = getString(R.string.system_offline);
			// The resource text is passed as the default the offline object returns when it has no
			// message of its own.
			msg = ((Verb.Offline) registerRespObj).getOfflineMessage(msg);

			if (this.register.req.phase == SeldalioDefs.REG_PHASE_LOGIN)
				showAlertAndFinish(msg);
			else
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (register.isErrorObj(registerRespObj)) {
			LOG.i("BOOKER", "UserInfoActivity ERROR obj");
			String msg = getString(R.string.unable_to_proceed) + " " + getString(R.string.company_name);

			Verb.Error errorObj = (Verb.Error) registerRespObj;
			if (errorObj != null) {
				// A non-empty server error text replaces the generic message.
				if (errorObj.error != null && errorObj.error.length() > 0)
					msg = errorObj.error;
			}

			if (this.register.req.phase == SeldalioDefs.REG_PHASE_LOGIN)
				showAlertAndFinish(msg);
			else
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

			return;
		}

		register.resp = (Register.RegisterResponse) registerRespObj;

		if (register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
			// updatewithCurrent runs before the refill, which reads UserInfo's user to set the
			// fields.
			register.resp.updatewithCurrent();
			populateControlsWithUserData();
			// phase 3: the details update was confirmed
			if (this.register.req.phase == SeldalioDefs.REG_PHASE_MODIFY_DETAILS) {
				// After a confirmed change, the screen returns to settings only if the returned
				// phone equals the cached one and no SMS was sent (smsSent at most 0). Otherwise
				// the user is told an SMS went out and is sent to verification.
				if (register.resp.phone.equals(UserInfo.getInstance().getUser().phone) && register.resp.smsSent <= 0) {
					Analytics.trackEvent(getString(R.string.aca_user_update_details));
					_finish();
				} else
					showAlertAndGotoVerification(register.resp.phone);
			}
			return;
		}

		// error 11: login session expired
		if (register.resp.registerError == SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED) {
			// An expired session marks the phone field and then, after OK, opens registration on
			// its login view.
			editPhone.setError(getString(R.string.login_session_failed));
			showAlertAndGotoLogin();
			return;
		}
		String errStr = null;
		switch (register.resp.registerError) {
		case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
			// lockedMins fills the format argument of the user_locked string.
			errStr = getString(R.string.user_locked, register.resp.lockedMins);
			editPhone.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
			errStr = getString(R.string.user_blacklisted);
			editPhone.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
			errStr = getString(R.string.too_many_login_attempts);
			editPhone.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_EMAIL_ADD_NOT_VALID:
			errStr = getString(R.string.email_not_valid);
			editEmail.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_PHONE_NUM_NOT_VALID:
			errStr = getString(R.string.phone_num_not_valid);
			editPhone.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_EMAIL_EXISTS:
			errStr = getString(R.string.email_exists);
			editEmail.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_PHONE_EXISTS:
			errStr = getString(R.string.phone_already_in_use);
			editPhone.setError(errStr);
			break;

		case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
			errStr = getString(R.string.incorrect_user_details);
			editPhone.setError(errStr);
			break;
		// Unknown codes only produce a message and mark no field.
		default:
			errStr = getString(R.string.unknown_failure_try_later);
			break;
		} //switch(register.resp.registerError)

		// The same phase rule as above decides between alert-then-leave and toast.
		if (this.register.req.phase == SeldalioDefs.REG_PHASE_LOGIN)
			showAlertAndFinish(errStr);
		else
			Toast.makeText(SeldalioSharedUserInfoActivity.this, errStr, Toast.LENGTH_LONG).show();
	}

	private void showAlertAndGotoVerification(String phone) {
		SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.sms_msg_has_been_sent_to) + " " + phone, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {

			@Override
			public void onAlertDialogDone(int request, int buttons, int result) {
				gotoRegisterActivity(true);

			}

		});

		dlg.show(getSupportFragmentManager(), null);
	}

	private void showAlertAndGotoLogin() {
		SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.login_session_failed), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {

			@Override
			public void onAlertDialogDone(int request, int buttons, int result) {
				gotoRegisterActivity(false);

			}

		});

		dlg.show(getSupportFragmentManager(), null);
	}

	private void showAlertAndFinish(String msg) {
		SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(0, msg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
		dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {

			@Override
			public void onAlertDialogDone(int request, int buttons, int result) {
				_finish();

			}

		});

		dlg.show(getSupportFragmentManager(), null);
	}

	/**
	 * The extra picks which registration view opens; finish() removes this screen so Back does not
	 * return to it.
	 */
	private void gotoRegisterActivity(boolean verifyPhone) {
		Intent intent = new Intent(this, SeldalioSharedRegistrationActivity.class);
		if (verifyPhone)
			intent.putExtra("SHOW_VERIFY", true);
		else
			intent.putExtra("SHOW_LOGIN", true);

		startActivity(intent);
		finish();

	}

	@Override
	public void onBackPressed() {
		// Back runs the same path as OK, so invalid input, or changed fields with a required one
		// empty, keeps the user here.
		setValuesAndFinish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButtonBack) {
			// _finish does not call finish(); it brings up the settings screen with CLEAR_TOP,
			// which removes this activity only if the main activity is already below it in the
			// task.
			setResult(RESULT_FIRST_USER, null);
			_finish();

		} else if (id == R.id.okButton) {
			// Old server errors are cleared so only this validation's errors remain visible.
			editPhone.setError(null);
			editEmail.setError(null);
			setValuesAndFinish();

		} else if (id == R.id.passwordButton) {
			SeldalioSharedLoginDialog dialog = new SeldalioSharedLoginDialog(this, R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {

				@Override
				public void OnLoginOk() {
					Toast.makeText(SeldalioSharedUserInfoActivity.this, R.string.pwd_is_updated, Toast.LENGTH_SHORT).show();
				}
			});
			dialog.show();
			// setPasswordChange is called after show(), switching the open login dialog into
			// password-change mode.
			dialog.setPasswordChange();
		}
	}

	private void InitControls() {

		viewSaveCancelUser = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelUser);
		viewSaveCancelUser.SetClickListener(this);
		viewSaveCancelUser.SetSubTitle(getString(R.string.user_details));

		editUserName = (EditText) findViewById(R.id.editUserName);
		editPhone = (EditText) findViewById(R.id.editUserPhone);
		editEmail = (EditText) findViewById(R.id.editUserEmail);
		editLastName = (EditText) findViewById(R.id.editLastName);

		changePassButton = (Button) findViewById(R.id.passwordButton);
		// A null transformation method turns off the button's default all-caps text.
		changePassButton.setTransformationMethod(null);
		changePassButton.setOnClickListener(this);

		okButton = (Button) findViewById(R.id.okButton);
		okButton.setTransformationMethod(null);
		okButton.setOnClickListener(this);

		allowMarketingCheckbox = (CheckBox) findViewById(R.id.checkBoxAllowMarketing);

		// The cached values show at once, before the fetch started in onCreate replies.
		populateControlsWithUserData();

		User user = UserInfo.getInstance().getUser();
		if (user != null) {
			// An incomplete user is dropped into the first-name field with the keyboard open.
			if (!user.IsUserValid()) {
				editUserName.requestFocus();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
	}

	private void populateControlsWithUserData() {
		User user = UserInfo.getInstance().getUser();
		if (user == null)
			return;

		if (user.name != null) {
			// The name is split at the last space, e.g. "Anna Maria Lopez" becomes "Anna Maria"
			// and "Lopez". With no space, lastSpace is the full length, so the whole name goes to
			// the first field and the last name is empty.
			int lastSpace = user.name.lastIndexOf(" ");
			if (lastSpace == -1)
				lastSpace = user.name.length();

			String userName = user.name.substring(0, lastSpace);
			String lastName = user.name.substring(lastSpace);
			editUserName.setText(userName.trim());
			editLastName.setText(lastName.trim());

		}
		editPhone.setText(user.phone);
		editEmail.setText(user.email);
		allowMarketingCheckbox.setChecked(user.getAllowMarketingEmails());
	}

	/**
	 * Uppercases the character just after each occurrence of c. For example, with c = "'",
	 * "o'neil" becomes "o'Neil". An occurrence at the very end changes nothing, and the loop stops
	 * once indexOf returns -1.
	 */
	private void capitalizeAfterCharacter(StringBuilder s, String c) {
		int start = 0;
		int index = 0;
		while (index > -1) {
			index = s.indexOf(c, start);
			LOG.i("BOOKER", c + " AT: " + index + "/" + c.length());

			if (index > -1) {
				start = index + c.length();

				if (start < s.length())
					s.setCharAt(start, Character.toUpperCase(s.charAt(start)));
			}

		}
	}

	/**
	 * Lowercases the first character of each occurrence of c itself, e.g. c = "De" turns "Anna De
	 * Silva" into "Anna de Silva".
	 */
	private void decapitalizeCharacter(StringBuilder s, String c) {
		int start = 0;
		int index = 0;
		while (index > -1) {
			index = s.indexOf(c, start);
			LOG.i("BOOKER", c + " AT: " + index);

			if (index > -1) {
				s.setCharAt(index, Character.toLowerCase(s.charAt(index)));
				start = index + c.length();

			}

		}
	}

	/*
	 * Builds the full name and applies the capitalization rules.
	 */
	public StringBuilder getName() {
		StringBuilder fullname = new StringBuilder();
		fullname.append(editUserName.getText().toString());
		fullname.append(" ");
		fullname.append(editLastName.getText().toString());

		// The first letter is always uppercased; later rules handle the rest.
		fullname.setCharAt(0, Character.toUpperCase(fullname.charAt(0)));

		String[] capitalizeAfterCaharacters = getResources().getStringArray(R.array.NAME_RULES);
		for (int i = 0; i < capitalizeAfterCaharacters.length; i++) {
			capitalizeAfterCharacter(fullname, capitalizeAfterCaharacters[i]);
		}
		// Every word after a space is capitalized. The NAME_RULES_LC pass runs afterwards, so its
		// lowercase rules override this for the listed particles.
		capitalizeAfterCharacter(fullname, " ");

		String[] deCapitalizeAfterCaharacters = getResources().getStringArray(R.array.NAME_RULES_LC);
		for (int i = 0; i < deCapitalizeAfterCaharacters.length; i++) {
			decapitalizeCharacter(fullname, deCapitalizeAfterCaharacters[i]);
		}
		if (editLastName.length() == 0)
			fullname.setLength(fullname.length() - 1);

		return fullname;
	}

	private void saveUserInfo() {
		StringBuilder name = getName();
		// A fresh request with the modify phase replaces the field, so a failure on this save
		// toasts rather than closing the screen.
		register = new Register();
		register.req.email = editEmail.getText().toString();
		register.req.phone = editPhone.getText().toString();
		register.req.name = name.toString();
		register.req.phase = SeldalioDefs.REG_PHASE_MODIFY_DETAILS;
		register.req.setAllowMarketingEmails(allowMarketingCheckbox.isChecked());

		JsonReqRespHandler jsonreqrespHandler = new JsonReqRespHandler(this);
		jsonreqrespHandler.sendJSON(SeldalioSharedUserInfoActivity.this, register, getString(R.string.please_wait_message));
	}

	private boolean areFieldsNonEmpty() {
		// The last name is not required.
		return (editUserName.getText().toString().length() > 0 && editPhone.getText().toString().length() > 0 && editEmail.getText().toString().length() > 0);
	}

	private boolean areDetailschanged() {
		User user = UserInfo.getInstance().getUser();

		// The typed name goes through getName before comparison, so capitalization alone does not
		// count as a change. For example, typing "anna lopez" against a cached "Anna Lopez"
		// compares equal, assuming the name rules leave it unchanged.
		return (!editPhone.getText().toString().equals(user.phone) || !editEmail.getText().toString().equals(user.email) || !getName().toString().equals(user.name) || (allowMarketingCheckbox.isChecked() != user
				.getAllowMarketingEmails()));
	}

	private void setValuesAndFinish() {
		if (!validateUserDetails())
			return;

		// Changed and complete input opens verification, and unchanged input returns to settings.
		// Changed input with an empty required field does nothing.
		if (areFieldsNonEmpty() && areDetailschanged()) {
			_setValuesAndFinish();
		} else if (!areDetailschanged())
			_finish();

	}

	private void _setValuesAndFinish() {
		verificationDialog = new SeldalioSharedVerificationDialog(this, R.style.SeldalioAppCompat_AlertDialog);

		verificationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing the dialog without a valid password drops the edit silently.
				if (verificationDialog.passwordValid)
					saveUserInfo();
			}
		});

		verificationDialog.show();
	}

	private void _finish() {
		Intent activityIntent = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activityIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_SETTINGS);
		startActivity(activityIntent);
	}

	private boolean validateUserDetails() {
		String phone = editPhone.getText().toString();
		String email = editEmail.getText().toString();
		boolean emailError = false, phoneError = false;

		int error = 0;
		if (phone.length() > 0) {
			// formatPhone is applied only for validation. saveUserInfo reads editPhone again and
			// sends the text as typed.
			phone = formatPhone(phone);
			// Accepts optional leading plus signs followed by digits and spaces, e.g. "+44 20
			// 7946".
			if (!phone.matches("^[+]*[ 0-9]+")) {
				editPhone.setError(getString(R.string.invalid_user_phone));
				editPhone.requestFocus();
				error++;
				phoneError = true;
			}
		}

		if (email.length() > 0) {
			// The domain must end in a dot and at least two letters.
			if (!email.matches("^[_A-Za-z0-9-+]+(\\.[_A-Za-z0-9-+]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$")) {
				editEmail.setError(getString(R.string.invalid_user_email));
				error++;
				emailError = true;
			}
		}

		// When both fields are invalid, focus stays on the phone field; the email field gets focus
		// only if it alone failed.
		if (phoneError)
			emailError = false;
		else if (emailError)
			editEmail.requestFocus();

		return error == 0 ? true : false;

	}

	private String formatPhone(String phone) {
		// For "(0" at index 1 or later, the trunk "(0" and ")" are removed. For example, "+44
		// (0)20 7946-0000" becomes "+44 20 79460000" after the hyphen is also removed. For "(020)
		// 7946", where "(0" sits at index 0, only the parentheses are dropped, giving "020 7946".
		if (phone.contains("(") && phone.contains(")")) {
			if (phone.indexOf("(0") <= 0) {
				phone = phone.replace("(", "");
				phone = phone.replace(")", "");
			} else {
				phone = phone.replace("(0", "");
				phone = phone.replace(")", "");
			}
		}

		// Any parentheses left over, even unpaired ones, and all hyphens are stripped whatever the
		// branch above did.
		phone = phone.replace("(", "");
		phone = phone.replace(")", "");
		phone = phone.replace("-", "");

		return phone;

	}
}
