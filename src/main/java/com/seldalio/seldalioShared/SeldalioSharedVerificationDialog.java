/*
 * Shows the login layout as a password re-check, with only the password field visible. OK passes
 * only when the typed text equals the password stored for the current user; it then sets
 * passwordValid and closes. The forgot-password link sends a registration request in the
 * forgotten-password phase. Its response comes back through updateUser, which on success clears
 * the stored session and password, shows a toast and after a short delay opens the registration
 * screen on its login view. ResetErrors clears field errors before each check and before the
 * request.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.google.android.material.textfield.TextInputLayout;

public class SeldalioSharedVerificationDialog extends Dialog implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener{
	
	Button buttonOk;
	Button buttonCancel;
	EditText passwordField;
	EditText userNameField;
	EditText passwordConfirmField;
	TextInputLayout userLabel;
	TextInputLayout passwordLabel;
	TextInputLayout passwordConfLabel;
	TextView tvForgotPwd;

	Context context;
	/**
	 * Set only by a successful checkPassword, just before dismiss; nothing here resets it to
	 * false.
	 */
	boolean passwordValid = false;
	boolean showADF = false;
    SeldalioSharedAlertDialogFragment adf;
    JsonReqRespHandler jsonRegistrationReqHandler;

	public SeldalioSharedVerificationDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	private void init(Context context) {

		this.context = context;
		if (context instanceof Activity)
			setOwnerActivity((Activity) context);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);
		setCancelable(true);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);

		buttonOk = (Button) findViewById(R.id.buttonOk);
		buttonOk.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		userNameField = (EditText) findViewById(R.id.userNameInput);
		passwordField = (EditText) findViewById(R.id.passwordInput);
		passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		passwordConfirmField = (EditText) findViewById(R.id.passwordConfInput);
		userLabel = (TextInputLayout) findViewById(R.id.userNameLabel);
		passwordLabel = (TextInputLayout) findViewById(R.id.passInputLabel);
		passwordConfLabel = (TextInputLayout) findViewById(R.id.passConfInputLabel);
		// The shared layout also holds a user name field and a confirm field; both are hidden, so
		// the dialog asks only for the password.
		userLabel.setVisibility(View.GONE);
		passwordConfLabel.setVisibility(View.GONE);

        tvForgotPwd = (TextView) findViewById(R.id.textViewLoginDlgForgotPwd);
        tvForgotPwd.setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if(id == R.id.buttonCancel) {
			dismiss();
		} 
		else if(id == R.id.buttonOk) {
			// Clears the errors on all three labels; checkPassword then resets the user and
			// password labels again before comparing.
			passwordLabel.setError(null);
			passwordConfLabel.setError(null);
			userLabel.setError(null);
			checkPassword();
		}
        else if(id == R.id.textViewLoginDlgForgotPwd){
            sendForgotPwdReq();
        }
	}

    private void sendForgotPwdReq(){
        ResetErrors();

        try {

            Register reg = new Register();
            // The password is sent empty for this phase.
            reg.req.password = "";
            reg.req.phase = SeldalioDefs.REG_PHASE_FORGOTTEN_PWD;
            // The callback passes the raw response text to updateUser, which parses it and reports
            // the outcome.
            JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    updateUser(result);
                }
            });

            // Exceptions while building or sending the request are swallowed below, so in that
            // case the user sees no message.
            jsonRegistrationReqHandler.sendJSON(context, reg, context.getString(R.string.please_wait_message));

        }
        catch (Exception ex) {

        }
    }



    private void updateUser(String result) {

        LOG.i("BOOKER", "REGISTRATION RESPONSE RECIEVED: " + result);

        Register reg = new Register();
        // A null or error object is reported as a connection error and an offline object as system
        // offline; anything else is cast to a RegisterResponse.
        Object obj = reg.response(result);
        // if this is an error then post toast
        if (obj != null && reg.isErrorObj(obj) == false) {

            if (reg.isOfflineObj(obj)){

                Toast.makeText(context, context.getString(R.string.system_offline), Toast.LENGTH_LONG).show();
                return;
            }

            reg.resp = (Register.RegisterResponse) obj;

            // Success needs all three: the forgotten-password phase echoed back, the OK
            // registration code and a positive emailSent count. Anything else shows the generic
            // failure toast.
            if(reg.resp.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD && reg.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK && reg.resp.emailSent > 0) {

                User tmp_user = UserInfo.getInstance().getUser();
                // Session and password are blanked and saved through update(); the toast then
                // names the stored email address of the user.
                tmp_user.session = "";
                tmp_user.password = "";
                UserInfo.getInstance().update();
                Toast.makeText(context, context.getString(R.string.email_has_been_sent_to, tmp_user.email), Toast.LENGTH_LONG).show();

                // The no-argument Handler binds to the calling thread's looper, so updateUser has
                // to run on a looper thread such as the main thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoMainLoginPage();
                    }
                }, 250);
            }
            else {
                Toast.makeText(context, context.getString(R.string.unknown_failure_try_later), Toast.LENGTH_LONG).show();
            }

        }
        else {
            Toast.makeText(context, context.getString(R.string.error_in_connection), Toast.LENGTH_LONG).show();
        }

    }

    private void gotoMainLoginPage(){

        try {

            // Opens the registration activity with SHOW_LOGIN set; a failure to start it is only
            // logged.
            Intent intent = new Intent(context, SeldalioSharedRegistrationActivity.class);
            intent.putExtra("SHOW_LOGIN", true);
            context.startActivity(intent);

        }
        catch (Exception ex){

            LOG.i("BOOKER", "error in gotoMainLoginPage " + ex.getMessage());
        }
    }
	
	public void checkPassword() {

		
		ResetErrors();
		
		// Plain string equality with the stored password; a null stored password always fails and
		// shows the error.
		if(passwordField.getText().toString().equals(UserInfo.getInstance().getUser().password) == false) {
			passwordLabel.setError(context.getString(R.string.incorrect_password));

		}
		else {
			passwordValid = true;

            dismiss();

		}
		
	}
	
	public void ResetErrors() {
		
		userLabel.setErrorEnabled(false);
        // While errors are disabled, each label's background is replaced by a new drawable built
        // from its constant state; errors are then re-enabled with no message. The confirm label
        // is not touched here.
        if(userLabel.getBackground() != null) {
            userLabel.setBackground(userLabel.getBackground().getConstantState().newDrawable());
        }
		userLabel.setErrorEnabled(true);
		userLabel.setError(null);
		passwordLabel.setErrorEnabled(false);
        if(passwordLabel.getBackground() != null) {
            passwordLabel.setBackground(passwordLabel.getBackground().getConstantState().newDrawable());
        }
		passwordLabel.setErrorEnabled(true);
		passwordLabel.setError(null);
	}

	/**
	 * The alert-dialog callback is accepted and ignored.
	 */
	@Override
	public void onAlertDialogDone(int req, int opt, int unused) {
	}
	
}
