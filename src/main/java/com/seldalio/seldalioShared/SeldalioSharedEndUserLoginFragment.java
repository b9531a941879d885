/*
 * Login screen hosted by SeldalioSharedRegistrationActivity. It checks locally that the user name
 * and password fields are filled, then hands a Register request with the login phase to the parent
 * activity to send. The forgotten-password link builds a request with another phase the same way.
 * Error codes are shown through highlightErrors, which marks the matching input; a code stored in
 * highlightedErrors before the view exists is applied when the view is created.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.verbs.Register;
import com.google.android.material.textfield.TextInputLayout;

public class SeldalioSharedEndUserLoginFragment extends Fragment implements View.OnClickListener {
	Button okButton;
	EditText userNameinput, passwordInput;
	TextView tvForgotPwd;
	TextInputLayout userNameLabel, passInputLabel;

	SeldalioSharedSaveCancelView saveCancel;

	SeldalioSharedRegistrationActivity parentActivity;

	/**
	 * -1 means nothing to show; any other value is passed to highlightErrors in onCreateView with
	 * detail 0.
	 */
	public int highlightedErrors = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.end_user_reg_login, container, false);
		saveCancel = (SeldalioSharedSaveCancelView) view.findViewById(R.id.saveCancel);
		saveCancel.SetSubTitle(getString(R.string.login));
		saveCancel.SetClickListener(this);

		okButton = (Button) view.findViewById(R.id.buttonOk);
		okButton.setOnClickListener(this);

		userNameinput = (EditText) view.findViewById(R.id.userNameInput);
		passwordInput = (EditText) view.findViewById(R.id.passwordInput);

		userNameLabel = (TextInputLayout) view.findViewById(R.id.userNameLabel);
		passInputLabel = (TextInputLayout) view.findViewById(R.id.passInputLabel);

		tvForgotPwd = (TextView) view.findViewById(R.id.textViewUserLoginForgotPwd);
		tvForgotPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendForgotPwdRequest();
			}
		});

		// The hosting activity must be a SeldalioSharedRegistrationActivity, or this cast throws.
		parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

		// Runs after the labels are looked up, since highlightErrors writes to them.
		if (highlightedErrors != -1)
			highlightErrors(highlightedErrors, 0);
		return view;
	}

	private void sendForgotPwdRequest() {
		Register reg = new Register();
		// When no user ID is known (0), the email must come from the user name field; with a known
		// ID this method sets no email.
		if (UserInfo.getInstance().getUser().userID == 0) {
			if (userNameinput.getText().length() == 0) {
				Toast toast = Toast.makeText(getActivity(), R.string.email_not_valid, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP, 0, 100);
				toast.show();
				return;
			}
			reg.req.email = userNameinput.getText().toString().trim();
		}
		reg.req.phase = SeldalioDefs.REG_PHASE_FORGOTTEN_PWD; //forgot pwd request
		parentActivity.sendRegistrationRequest(reg);
	}

	@Override
	public void onClick(View v) {
		// Handles both the OK button and the back button of the save/cancel bar, because this
		// fragment is the click listener for both.
		int id = v.getId();
		if (id == R.id.buttonOk) {
			sendLogin();
		} else if (id == R.id.imageButtonBack) {
			parentActivity.setFrag(0);
		}
	}

	public void sendLogin() {
		// Turning error display off and on again clears any earlier error state before the new
		// check.
		userNameLabel.setErrorEnabled(false);
		userNameLabel.setErrorEnabled(true);
		passInputLabel.setErrorEnabled(false);
		passInputLabel.setErrorEnabled(true);

		userNameLabel.setError(null);
		passInputLabel.setError(null);

		// Only the first empty field is flagged, and the request is sent only when both fields are
		// filled.
		if (userNameinput.getText().toString().equals("")) {
			userNameLabel.setError(getString(R.string.mandatory));
		} else if (passwordInput.getText().toString().equals("")) {
			passInputLabel.setError(getString(R.string.mandatory));
		} else {
			Register reg = new Register();
			reg.req.phase = SeldalioDefs.REG_PHASE_LOGIN; //login
			reg.req.email = userNameinput.getText().toString();
			reg.req.password = passwordInput.getText().toString();
			// A login sends only email and password; name and phone are set to null.
			reg.req.name = null;
			reg.req.phone = null;
			parentActivity.sendRegistrationRequest(reg);
		}
	}

	/**
	 * Maps a registration error code to a message on the matching field; any other code leaves the
	 * fields unchanged. detail is used only in the locked-user case, where it is formatted into
	 * the message string.
	 */
	public void highlightErrors(int code, int detail) {
		switch (code) {
			case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
				userNameLabel.setError(getString(R.string.user_blacklisted));
				break;
			case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
				userNameLabel.setError(getString(R.string.incorrect_user_details));
				break;
			case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:
				userNameLabel.setError(getString(R.string.login_session_failed));
				break;
			case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
				passInputLabel.setError(getString(R.string.too_many_login_attempts));
				break;
			case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
				userNameLabel.setError(getString(R.string.user_locked, detail));
				break;
		}
	}
}
