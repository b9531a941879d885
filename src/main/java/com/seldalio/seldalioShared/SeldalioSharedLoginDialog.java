/*
 * A modal dialog that logs a user in or, once setPasswordChange has been called, changes their
 * password, and offers a forgotten-password link. The OK button checks the fields, then sends a
 * Register request through a JsonReqRespHandler. The reply comes back asynchronously to
 * registerListener, which either puts server error codes on the password field or, on success,
 * stores the password, notifies the listener and dismisses. The forgotten-password reply goes to
 * updateUser instead; it clears the stored session and password and opens the registration
 * activity. The view fields are bound only in onCreate, so the public methods that touch them must
 * run after the dialog has been created.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.User;
import com.seldalio.conf.UserInfo;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.google.android.material.textfield.TextInputLayout;

public class SeldalioSharedLoginDialog extends Dialog implements  View.OnClickListener , SeldalioSharedAlertDialogFragment.AlertDialogListener
{
    /**
     * Called only from registerListener, after a successful reply whose phase is not the
     * forgotten-password phase, and just before the dialog is dismissed.
     */
    public interface LoginDialogResponseListener
    {
        void OnLoginOk();
    }
    SeldalioSharedAlertDialogFragment adf;
    Button buttonOk;
    Button buttonCancel;
    EditText userNameField;
    EditText passwordField;
    EditText passwordConfirmField;
    TextInputLayout userLabel;
    TextInputLayout passwordLabel;
    TextInputLayout passwordConfLabel;
    TextView tvForgotPwd;
    Context context;
    /**
     * Set through setSupportFragmentManager, but showEmailSentMsgAndDismiss replaces it with the
     * activity's own manager when the context is an AppCompatActivity.
     */
    FragmentManager fragmentManager;
    JsonReqRespHandler jsonRegistrationReqHandler;
    /**
     * False: the user field holds the email and OK logs in. True: the user field holds the old
     * password and OK runs checkPassword first. Only setPasswordChange sets it, and nothing resets
     * it.
     */
    boolean passwordChange = false;
    boolean showADF = false;
    //notified when the login succeeds
    LoginDialogResponseListener loginDialogResponseListener = null;

    public SeldalioSharedLoginDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }
    public SeldalioSharedLoginDialog(Context context,int themeResId,LoginDialogResponseListener listener){
        super(context,themeResId);
        this.loginDialogResponseListener = listener;
        init(context);
    }
    /**
     * The stored context supplies strings, toasts and activity starts; an owner activity is set
     * only when the context actually is an Activity.
     */
    private void init(Context ctx)
    {
        context = ctx;
        if(context instanceof Activity) setOwnerActivity((Activity) ctx);
    }

    @Override /*gets called at the start*/
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog);
        setCancelable(true);

        // Applied after setContentView so the dialog spans the full width and is only as tall as
        // its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        userNameField = findViewById(R.id.userNameInput);
        passwordField = findViewById(R.id.passwordInput);
        passwordConfirmField = findViewById(R.id.passwordConfInput);

        userLabel  = findViewById(R.id.userNameLabel);
        passwordLabel = findViewById(R.id.passInputLabel);
        passwordConfLabel = findViewById(R.id.passConfInputLabel);
        tvForgotPwd = findViewById(R.id.textViewLoginDlgForgotPwd);
        tvForgotPwd.setOnClickListener(this);
    }

    private void sendForgotPwdReq(){
        ResetErrors();
        try{
            Register register = new Register();
            register.req.password = "";
            register.req.phase = SeldalioDefs.REG_PHASE_FORGOTTEN_PWD;
            // This reply is routed to updateUser, not to registerListener, so the login error
            // mapping does not apply to it.
            JsonReqRespHandler jsonRegistrationReqHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    updateUser(result);
                }
            });
            jsonRegistrationReqHandler.sendJSON(context,register,context.getString(R.string.please_wait_message));
        }catch (Exception ex){}
    }

    private void updateUser(String jsonResp){
        LOG.i("BOOKER","REGISTRATION RESPONSE RECIEVED");
        Register register = new Register();
        Object ret = register.response(jsonResp);
        // A null or error result gives the connection-error toast and an offline result gives the
        // offline toast; only the remaining case is cast to a RegisterResponse.
        if(ret == null || register.isErrorObj(ret)){
            Toast.makeText(context,context.getString(R.string.error_in_connection),Toast.LENGTH_LONG).show();
        }
        else if (register.isOfflineObj(ret))
        {
            Toast.makeText(context,context.getString(R.string.system_offline),Toast.LENGTH_LONG).show();
        }
        else {
            register.resp = (Register.RegisterResponse)ret;
            // Success needs both the forgotten-password phase and the OK code. emailSent must also
            // be positive before the user is logged out; anything else gives the generic failure
            // toast.
            if(register.resp.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD && register.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK){
                if(register.resp.emailSent > 0) {
                    User user = UserInfo.getInstance().getUser();
                    // The shared user keeps no session or password after this, and
                    // UserInfo.update() is called to apply the change before navigating.
                    user.session = "";
                    user.password = "";
                    UserInfo.getInstance().update();
                    Toast.makeText(context, context.getString(R.string.email_has_been_sent_to, user.email), Toast.LENGTH_LONG).show();
                    // A Handler built without a looper uses the current thread's looper, so the
                    // registration activity opens 250 ms later on this thread, after the toast has
                    // been queued.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoMainLoginPage();
                        }
                    }, 250);
                }
                else  {
                    Toast.makeText(context, context.getString(R.string.unknown_failure_try_later), Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(context, context.getString(R.string.unknown_failure_try_later), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void gotoMainLoginPage()
    {
        try {
            Intent targetIntent = new Intent(context, SeldalioSharedRegistrationActivity.class);
            targetIntent.putExtra("SHOW_LOGIN", true);
            context.startActivity(targetIntent);
        }catch (Exception e){
            LOG.i("BOOKER","error in gotoMainLoginPage " + e.getMessage());}
    }

    /**
     * Turns the user-name field into an old-password field: it shows the confirmation field,
     * changes the hint, masks the input and makes the confirm field's keyboard action Done. It
     * dereferences views bound in onCreate, so call it only after the dialog is created.
     */
    public void setPasswordChange()
    {
        passwordConfLabel.setVisibility(View.VISIBLE);
        userLabel.setHint(context.getString(R.string.old_password));
        userNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        passwordChange = true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonCancel) {
            dismiss();
        }
        else if (id == R.id.buttonOk) {
            // All three labels are cleared here because ResetErrors does not touch the
            // confirmation label.
            passwordLabel.setError(null);
            passwordConfLabel.setError(null);
            userLabel.setError(null);
            if (!passwordChange) sendLoginRequest();
            else checkPassword();
        }
        else if (id == R.id.textViewLoginDlgForgotPwd) {
            sendForgotPwdReq();
        }
    }

    /**
     * The checks run in order and only the first failure is shown. Example: new "abc12", confirm
     * "abc12" and a correct old password pass the first two checks, then length 5 < 6 puts the
     * minimum-six error on the password label. Only when all pass is sendLoginRequest called in
     * change mode.
     */
    public void checkPassword()
    {
        ResetErrors();

        if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
            passwordLabel.setError(context.getString(R.string.password_must_match));
        }
        else if (!userNameField.getText().toString().equals(UserInfo.getInstance().getUser().password)) {   // check old password
            userLabel.setError(context.getString(R.string.incorrect_password));
        }
        else if (passwordConfirmField.getText().toString().length() < 6) {
            passwordLabel.setError(context.getString(R.string.password_minimum_six));
        }
        else sendLoginRequest();
    }

    /**
     * For the user and password labels: disables the error, swaps in a fresh copy of the
     * background from its constant state, then re-enables errors with no message.
     */
    public void ResetErrors()
    {
        // clear the error state and recreate the background of each label
        userLabel.setErrorEnabled(false);
        if (userLabel.getBackground() != null) userLabel.setBackground(userLabel.getBackground().getConstantState().newDrawable());
        userLabel.setErrorEnabled(true);
        userLabel.setError(null);
        passwordLabel.setErrorEnabled(false);
        if (passwordLabel.getBackground() != null) passwordLabel.setBackground(passwordLabel.getBackground().getConstantState().newDrawable());
        passwordLabel.setErrorEnabled(true);
        passwordLabel.setError(null);

    }

    public void sendLoginRequest()
    {
        ResetErrors();
        Register register = new Register();

        // A login sends email and password. A change sends only the new password under the
        // modify-details phase, with no email from this dialog.
        if(!passwordChange) {
            register.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
            register.req.email = userNameField.getText().toString();
            register.req.password = passwordField.getText().toString();
        }
        else {
            register.req.phase = SeldalioDefs.REG_PHASE_MODIFY_DETAILS;
            register.req.password = passwordField.getText().toString();
        }
        // Each request gets a new handler and a new registerListener; the listener reads
        // passwordField again when the reply arrives.
        jsonRegistrationReqHandler = new JsonReqRespHandler(new registerListener());
        jsonRegistrationReqHandler.sendJSON(context,register,context.getString(R.string.please_wait_message));
    }

    public void setSupportFragmentManager(FragmentManager fm)
    {
        fragmentManager = fm;
    }

    /**
     * Logs the user out as updateUser does, then tries to show an OK alert. If no fragment manager
     * is available, or building or showing the alert throws, it shows the message as a toast and
     * navigates at once.
     */
    private void showEmailSentMsgAndDismiss(int  emailSent, String email)
    {
        User user = UserInfo.getInstance().getUser();
        user.session = "";
        user.password = "";
        UserInfo.getInstance().update();
        String msg = context.getString(R.string.email_has_been_sent_to,email);

        try{
            if(context instanceof AppCompatActivity){
                fragmentManager = ((AppCompatActivity)context).getSupportFragmentManager();
            }
            if(fragmentManager == null)
                throw new Exception("fragment manager is null");

            SeldalioSharedAlertDialogFragment adf = SeldalioSharedAlertDialogFragment.instance(
                    0,msg,null,SeldalioSharedAlertDialogFragment.BUTTON_OK,0);
            // The listener ignores request, buttons and result, so closing the alert in any way
            // leads to the registration activity.
            adf.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
                @Override
                public void onAlertDialogDone(int request, int buttons,int result) {
                    gotoRegisterActivity();
                }
            });
            adf.show(fragmentManager,null);

        }catch (Exception ex){
            LOG.i("BOOKER","Error in showEmailSentMsgAndDismiss " + ex.getMessage());
            Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            gotoRegisterActivity();
        }
    }

    private void gotoRegisterActivity()
    {
        try{
            Intent targetIntent = new Intent(context, SeldalioSharedRegistrationActivity.class);
            targetIntent.putExtra("SHOW_LOGIN", true);
            context.startActivity(targetIntent);
        }catch (Exception e){}
    }

    /**
     * Intentionally empty; the email-sent alert is given its own anonymous listener instead of
     * this dialog.
     */
    @Override
    public void onAlertDialogDone(int request, int buttons,int result) {}

    /**
     * Checks the parsed reply in a fixed order: null, offline, then error object, each ending with
     * a toast. Only after these does it cast the result to a RegisterResponse.
     */
    private class registerListener implements AsyncTaskCompleteListener {
        @Override
        public void onTaskComplete(String result) {
          Log.i("BOOKER","Session response received");
            Register register = new Register();
            Object ret = register.response(result);
            if(ret == null){
                Log.i("BOOKER","REGISTER RESPONSE NULL");
                Toast.makeText(context, R.string.conn_server_failed, Toast.LENGTH_LONG).show();
                return;
            }
            if(register.isOfflineObj(ret)){
                LOG.i("BOOKER","SYSTEM OFFLINE");
                Toast.makeText(context, R.string.system_offline, Toast.LENGTH_LONG).show();
                return;
            }
            if(register.isErrorObj(ret)){
                LOG.i("BOOKER","SESSION RENEWED");
                Toast.makeText(context, R.string.error_in_connection, Toast.LENGTH_LONG).show();
                return;
            }
            register.resp = (Register.RegisterResponse)ret;
            int registerError = register.resp.registerError;
            // Codes above the OK value are failures, and each known one puts its message on the
            // password label; an unlisted code sets nothing. A code below the OK value matches
            // neither branch and the reply is ignored.
            if(registerError > SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                LOG.i("BOOKER","SESSION ERROR");
                switch (registerError){
                    case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:{ passwordLabel.setError(context.getString(R.string.incorrect_user_details));
                        break;
                    }
                    case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:{ passwordLabel.setError(context.getString(R.string.too_many_login_attempts));
                        break;
                    }
                    case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:{ passwordLabel.setError(context.getString(R.string.login_session_failed));
                        break;
                    }
                    // The lock message is formatted with the lockedMins value from the reply.
                    case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:{ passwordLabel.setError(context.getString(R.string.user_locked, register.resp.lockedMins));
                        break;
                    }
                    case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:{passwordLabel.setError(context.getString(R.string.user_blacklisted));
                        break;
                    }
                }
            }
            else if(registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK)
            {
                // In login mode this stores the password just used; in change mode it stores the
                // new password, which later checkPassword calls compare against.
                UserInfo.getInstance().getUser().password = passwordField.getText().toString(); // succeeded to log in or to change password
                if(register.resp.phase == SeldalioDefs.REG_PHASE_FORGOTTEN_PWD){
                    showEmailSentMsgAndDismiss(register.resp.emailSent,register.resp.email);
                }
                else{
                    // The listener is notified while the dialog is still showing, and dismiss
                    // follows it.
                    register.resp.updatewithCurrent();
                    if(loginDialogResponseListener != null) loginDialogResponseListener.OnLoginOk();
                    dismiss();
                }
            }
        }
    }

}
