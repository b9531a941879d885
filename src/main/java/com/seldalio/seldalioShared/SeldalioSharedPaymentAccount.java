/*
 * An Android screen that collects an account number, user name and password, checks them for
 * blanks, then sends them to the server as a credentials request and acts on the reply. onCreate
 * reads two boolean extras, fills the fields either from default settings or from the current job,
 * and may mark blank fields straight away. Pressing OK runs validateAndFinish, then
 * verifyAccountDetails, and the reply arrives later in onTaskComplete. On a valid reply the
 * details go to the job or to default settings and the screen finishes with RESULT_FIRST_USER;
 * failures show alert dialogs whose answers return through onAlertDialogDone.
 */
package com.seldalio.seldalioShared;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.AccountUser;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CustomTextWatcher;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

public class SeldalioSharedPaymentAccount extends FragmentActivity implements View.OnClickListener,
        AsyncTaskCompleteListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {

	SeldalioSharedSaveCancelView viewSaveCancelPaymentAcc;
    /**
     * When true, details are read from and saved to default settings instead of the current job;
     * set only from the LOAD_DEF_SET extra.
     */
    boolean loadDefSettings;
    EditText editAccNumber;
    EditText editAccUserName;
    EditText editAccPwd;
    Button okButton;
    /**
     * Request codes given to the alert dialogs so onAlertDialogDone can tell the error notice from
     * the retry question.
     */
    final int REQ_ERROR = 0, REQ_TRY_AGAIN = 1;

    // Closes the screen when the user declines to retry or acknowledges an error
    @Override
    public void onAlertDialogDone(int requestCode, int buttons, int result) {
        // Since && binds tighter than ||, this reads as two separate pairs; answering yes to the
        // retry question matches neither, so the screen stays open for editing.
        if (requestCode == REQ_TRY_AGAIN && result == SeldalioSharedAlertDialogFragment.ALERT_NO
                || requestCode == REQ_ERROR && result == SeldalioSharedAlertDialogFragment.ALERT_OK) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View view) {
        // The back image button lives in the save/cancel view, which gets this activity as its
        // click listener in onCreate.
        if(view.getId() == R.id.okButton) {
            validateAndFinish();
        }else if (view.getId() == R.id.imageButtonBack) {
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void onTaskComplete(String response) {

        LOG.i("Booker", "Credentials :" + response);

        Credentials credentials = new Credentials();
        Object o;
        // A null parse result or an error object both lead to the connection-error dialog in the
        // last else branch; offline replies are checked before the cast to CredentialsResponse.
        if ((o = credentials.response(response)) != null && credentials.isErrorObj(o) == false) {

            if (credentials.isOfflineObj(o)) {
                String errMsg = ((Verb.Offline) o).getOfflineMessage(getString(R.string.system_offline));
                SeldalioSharedAlertDialogFragment s = SeldalioSharedAlertDialogFragment.instance(REQ_ERROR, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
                s.setClickListener(this);
                s.show(getSupportFragmentManager(), null);
            } else {
                credentials.resp = (Credentials.CredentialsResponse) o;

                if (credentials.resp.valid) {
                    Job currentJob = SeldalioSharedApplication.getInstance().currentJob();
                    AccountUser user = accDetails();

                    // In job mode the details go only to the current job; if there is none,
                    // nothing is stored but the screen still finishes as a success.
                    if (!loadDefSettings) {
                        if (currentJob != null) {
                            currentJob.user = user;
                            currentJob.references = credentials.resp.references;
                        }
                    } else {
                        // In default-settings mode the reply's references go to the application
                        // object and the typed details to settings.
                        SeldalioSharedApplication.getInstance().setAccRefs(credentials.resp.references);
                        saveAccountDetails(user);
                    }


                    // RESULT_FIRST_USER, not RESULT_OK, marks verified and stored details; every
                    // cancel path in this class returns RESULT_CANCELED.
                    setResult(RESULT_FIRST_USER);
                    finish();
                } else {
                    LOG.i("Booker", "Credentials are not valid");
                    SeldalioSharedAlertDialogFragment s = SeldalioSharedAlertDialogFragment.instance(REQ_TRY_AGAIN,
                            getString(R.string.invalid_acc_details_try_again),
                            getString(R.string.error),
                            SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
                    s.setClickListener(this);
                    s.show(getSupportFragmentManager(), null);
                }
            }
        } else {
            SeldalioSharedAlertDialogFragment s = SeldalioSharedAlertDialogFragment.instance(REQ_ERROR,
                    getString(R.string.error_in_connection),
                    null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            s.setClickListener(this);
            s.show(getSupportFragmentManager(), null);

        }
    }

    private AccountUser accDetails() {
        AccountUser user = new AccountUser();
        // Trimmed the same way as in validation and verification, so what is stored matches what
        // was sent.
        user.account = editAccNumber.getText().toString().trim();
        user.username = editAccUserName.getText().toString().trim();
        user.password = editAccPwd.getText().toString().trim();

        return user;
    }

    /**
     * True if any field holds non-blank text; an all-blank form is treated as a cancel by
     * validateAndFinish rather than as an error.
     */
    private boolean isDirty() {
        String accNumber = editAccNumber.getText().toString().trim();
        String accUserName = editAccUserName.getText().toString().trim();
        String accPwd = editAccPwd.getText().toString().trim();

        return accNumber.length() > 0 || accUserName.length() > 0 || accPwd.length() > 0;
    }

    private void populateAccountDetails() {
        String accNumber = "";
        String accUserName = "";
        String accPwd = "";

        // In job mode with no current job, all three fields are set to empty strings.
        if (loadDefSettings) {
            Settings settings = DefaultSettings.getInstance().getSettings();
            accNumber = settings.acc_name;
            accUserName = settings.acc_user_name;
            accPwd = settings.acc_user_pwd;
        } else {
            Job currentJob = SeldalioSharedApplication.getInstance().currentJob();
            if (currentJob != null) {
                accNumber = currentJob.user.account;
                accUserName = currentJob.user.username;
                accPwd = currentJob.user.password;
            }
        }

        editAccNumber.setText(accNumber);
        editAccUserName.setText(accUserName);
        editAccPwd.setText(accPwd);

    }

    private void saveAccountDetails(AccountUser user) {
        Settings settings = DefaultSettings.getInstance().getSettings();

        // Storing account details also makes the account the default payment type; update() is
        // called only after every field is set.
        settings.def_payment_type = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
        settings.acc_name = user.account;
        settings.acc_user_name = user.username;
        settings.acc_user_pwd = user.password;
        DefaultSettings.getInstance().update();

    }

    /**
     * Every blank field gets its own error message, but focus goes only to the first blank one in
     * the order number, user name, password. Example: user name and password blank gives
     * numInvalid 2, focus on user name, and false.
     */
    private boolean validateAccountDetails() {
        int numInvalid = 0;
        boolean focusSet = false;

        String accNumber = editAccNumber.getText().toString().trim();
        String accUserName = editAccUserName.getText().toString().trim();
        String accPwd = editAccPwd.getText().toString().trim();

        if (accNumber.length() == 0) {
            numInvalid++;
            editAccNumber.setError(getString(R.string.invalid_acc_number));
            focusSet = true;
            editAccNumber.requestFocus();

        }

        if (accUserName.length() == 0) {
            numInvalid++;
            editAccUserName.setError(getString(R.string.invalid_acc_user_name));
            if (!focusSet) {
                editAccUserName.requestFocus();
                focusSet = true;
            }
        }
        if (accPwd.length() == 0) {
            numInvalid++;
            editAccPwd.setError(getString(R.string.invalid_acc_pwd));
            if (!focusSet) {
                editAccPwd.requestFocus();
            }
        }

        return numInvalid == 0;
    }

    /**
     * Example: only a password typed makes the form dirty, validation fails on the other two
     * fields, nothing is sent and the screen stays open.
     */
    private void validateAndFinish() {
        if (isDirty()) {
            if (validateAccountDetails())
                verifyAccountDetails();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void verifyAccountDetails() {
        Credentials credentials = new Credentials();
        credentials.req.account = editAccNumber.getText().toString().trim();
        credentials.req.username = editAccUserName.getText().toString().trim();
        credentials.req.password = editAccPwd.getText().toString().trim();

        // This activity, which implements AsyncTaskCompleteListener, is handed to the handler, and
        // the reply is handled in onTaskComplete.
        JsonReqRespHandler jsonHandler = new JsonReqRespHandler(this);
        jsonHandler.sendJSON(this, credentials, getString(R.string.verifying_credentials));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        viewSaveCancelPaymentAcc = findViewById(R.id.viewSaveCancelPaymentAccount);
        viewSaveCancelPaymentAcc.SetSubTitle(getString(R.string.acc_details));
        viewSaveCancelPaymentAcc.SetClickListener(this);

        boolean validateAccount = false;

        if(getIntent().getExtras() != null){
            // Without extras both flags stay false, so the screen works in job mode and shows no
            // errors at start.
            loadDefSettings = getIntent().getExtras().getBoolean("LOAD_DEF_SET", false);
            validateAccount = getIntent().getExtras().getBoolean("INVOKE_VALIDATION", false);
        }

        editAccNumber = findViewById(R.id.editTextAccNumber);
        editAccNumber.addTextChangedListener(new CustomTextWatcher(editAccNumber));
        editAccNumber.requestFocus();

        // Shows the soft keyboard on entry, with focus already on the account number.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editAccUserName = findViewById(R.id.editTextAccUserName);
        editAccUserName.addTextChangedListener(new CustomTextWatcher(editAccUserName));

        editAccPwd = findViewById(R.id.editTextAccPassword);
        editAccPwd.addTextChangedListener(new CustomTextWatcher(editAccPwd));

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        populateAccountDetails();

        // Marks blank prefilled fields at once; the result is ignored and nothing is sent to the
        // server.
        if (validateAccount)
            validateAccountDetails();
    }

}
