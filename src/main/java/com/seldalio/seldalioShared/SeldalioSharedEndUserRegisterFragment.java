/*
 * Collects an end user's name, email, phone and password, checks them, and passes a filled
 * Register request to the hosting registration activity, which sends it. While the fragment
 * instance lives, the Register object and highlightedErrors stay across view rebuilds. When
 * onCreateView finds an existing Register, it fills the inputs from that Register's response. Any
 * error code other than -1 is shown on the matching input in both onCreateView and onStart.
 * Focus-loss listeners give early feedback on password length, password match and email shape.
 * tryRegister repeats its checks in a fixed order before handing the request on.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.CustomEditText;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.microsoft.appcenter.analytics.Analytics;

public class SeldalioSharedEndUserRegisterFragment extends Fragment implements View.OnClickListener {

    Button okButton;
    SeldalioSharedSaveCancelView saveCancel;
    SeldalioSharedRegistrationActivity parentActivity;

    CheckBox tcCheckbox;
    CheckBox allowMarketingCheckbox;

    /**
     * Null until the first onCreateView creates it. After that it holds the previous attempt, and
     * its response, if any, is copied back into the inputs when the view is rebuilt.
     */
    Register register;

    /**
     * Server error code to show on the form, with -1 meaning none. onCreate resets it to -1, and
     * onStart and onCreateView read it.
     */
    public int highlightedErrors;

    CustomEditText passwordInput;
    CustomEditText passwordConfirmInput;
    CustomEditText firstNameInput;
    CustomEditText lastNameInput;
    CustomEditText phoneNumInput;
    CustomEditText emailInput;
    TextView tvTermsLink;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        highlightedErrors = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Passes 0 as lockedMins, so a user-locked error shown from here puts 0 minutes in its
        // message. onCreateView uses the response's lockedMins instead.
        if (highlightedErrors != -1) {
            highlightErrors(highlightedErrors, 0);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);



        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View thisView = inflater.inflate(R.layout.end_user_reg_register, container, false);

        saveCancel = (SeldalioSharedSaveCancelView) thisView.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.register));
        saveCancel.SetClickListener(this);

        okButton = (Button) thisView.findViewById(R.id.registerConfirmButton);
        okButton.setOnClickListener(this);

        firstNameInput = (CustomEditText) thisView.findViewById(R.id.firstNameInput);
        lastNameInput = (CustomEditText) thisView.findViewById(R.id.lastNameInput);
        passwordInput = (CustomEditText) thisView.findViewById(R.id.passInput);

        // Each focus listener runs only when focus leaves its field. It first clears the email and
        // password errors, so only the result of the fresh check remains; name and phone errors
        // are left as they are.
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View paramView, boolean isFocussed) {
                if (!isFocussed) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");
                    // Same six-character minimum that tryRegister enforces before sending.
                    if (passwordInput.getText().toString().length() < 6) {
                        passwordInput.setError(getString(R.string.password_minimum_six));
                    }
                }
            }
        });

        passwordConfirmInput = (CustomEditText) thisView.findViewById(R.id.passConfirmInput);
        passwordConfirmInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View paramView, boolean isFocussed) {
                if (!isFocussed) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");
                    if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
                        LOG.i("BOOKER", "REGISTER PASSWORD MISMATCH");
                        passwordConfirmInput.setError("Passwords must match");
                    }
                }
            }
        });


        phoneNumInput = (CustomEditText) thisView.findViewById(R.id.phoneNumInput);


        emailInput = (CustomEditText) thisView.findViewById(R.id.emailInput);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View paramView, boolean isFocussed) {
                if (!isFocussed) {
                    resetPasswordAndEmailErrors();
                    LOG.i("BOOKER", "FOCUS CHANGED");

                    // checkEmail tests only the text's shape, not whether the address exists.
                    if (!checkEmail()) {
                        emailInput.setError(getString(R.string.email_not_valid));
                    }

                }
            }
        });
        allowMarketingCheckbox = (CheckBox) thisView.findViewById(R.id.checkBoxAllowMarketing);
        tcCheckbox = (CheckBox) thisView.findViewById(R.id.checkBoxTC);
        tvTermsLink = (TextView) thisView.findViewById(R.id.tvTermsLink);
        tvTermsLink.setOnClickListener(this);
        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

        // On the first build a blank Register is made. On a rebuild the earlier one is kept and
        // its response fills the inputs.
        if (register == null) {
            register = new Register();
        } else {
            setFields();
        }

        LOG.i("BOOKER", "HIGHLIGHT: " + highlightedErrors);
        if (highlightedErrors != -1) {
            // Unlike onStart, this passes the previous response's lockedMins, so a user-locked
            // message can state how long the lock lasts.
            highlightErrors(highlightedErrors, register.resp.lockedMins);
        }

        return thisView;
    }

    public void onClick(View v) {
        int id = v.getId();

        // imageButtonBack is reached through the listener set on the saveCancel header and sends
        // the activity back to fragment 0.
        if (id == R.id.imageButtonBack) {
            parentActivity.setFrag(0);
        } else if (id == R.id.registerConfirmButton) {
            tryRegister();
        } else if (id == R.id.tvTermsLink) {
            try {
                String url = SeldalioSharedApplication.getInstance().termsAndConditionsLink();
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK together with MULTIPLE_TASK opens the viewer in a task of its own
                // instead of on top of this activity.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(myIntent);
            } catch (Exception e) {


            }
        }
    }

    /**
     * Fills the inputs from a previous response and sets the request phase to modify-details, then
     * calls UpdateRegisterID. The stored name is split at its last space: "Anna Maria Smith" gives
     * "Anna Maria" and "Smith". A name with no space goes wholly into the first name, and the last
     * name gets the empty substring at the end. The password inputs are not refilled.
     */
    public void setFields() {


        if (register.resp != null) {
            LOG.i("BOOKER", "REGISTER DETAILS: " + register.resp.userID);
            if (register.resp.name != null) {
                firstNameInput.setText(register.resp.name.substring(0, register.resp.name.lastIndexOf(" ") == -1 ? register.resp.name.length() : register.resp.name.lastIndexOf(" ")));
                lastNameInput.setText(register.resp.name.substring(register.resp.name.lastIndexOf(" ") == -1 ? register.resp.name.length() : register.resp.name.lastIndexOf(" ") + 1));
            }

            emailInput.setText(register.resp.email);
            phoneNumInput.setText(register.resp.phone);


            register.req.phase = SeldalioDefs.REG_PHASE_MODIFY_DETAILS;
            register.UpdateRegisterID();
        }
    }

    public void resetErrors() {
        firstNameInput.setError(null);
        lastNameInput.setError(null);
        emailInput.setError(null);
        phoneNumInput.setError(null);
        passwordInput.setError(null);
        passwordConfirmInput.setError(null);
    }


    /**
     * Clears only the three fields the focus listeners recheck, so a name or phone error set by
     * tryRegister stays visible.
     */
    public void resetPasswordAndEmailErrors() {
        emailInput.setError(null);
        passwordInput.setError(null);
        passwordConfirmInput.setError(null);
    }

    public boolean checkEmail() {
        StringBuilder buff = new StringBuilder();

        buff.append(emailInput.getText().toString());

        if (buff.indexOf("@", 0) == -1) {
            return false;
        }

        if (buff.indexOf(".", buff.indexOf("@", 0)) == -1)
            return false;

        return true;
    }


    /**
     * Checks first name, last name, email, phone, password length, password match and terms
     * acceptance in that order. It stops at the first failure, focusing that field and showing one
     * error. Here email is checked only for being empty; its shape is checked by the focus
     * listener. All previous errors are cleared first, so earlier messages do not linger.
     */
    public void tryRegister() {
        resetErrors();

        if (firstNameInput.getText().toString().equals("")) {
            firstNameInput.requestFocus();
            firstNameInput.setError(getString(R.string.mandatory));
            return;
        }

        if (lastNameInput.getText().toString().equals("")) {
            lastNameInput.requestFocus();
            lastNameInput.setError(getString(R.string.mandatory));
            return;
        }

        if (emailInput.getText().toString().equals("")) {
            emailInput.requestFocus();
            emailInput.setError(getString(R.string.mandatory));
            return;
        }

        if (phoneNumInput.getText().toString().equals("")) {
            phoneNumInput.requestFocus();
            phoneNumInput.setError(getString(R.string.mandatory));
            return;
        }


        if (passwordInput.getText().toString().length() < 6) {
            passwordInput.requestFocus();
            passwordInput.setError(getString(R.string.password_minimum_six));
            return;
        }

        if (!passwordInput.getText().toString().equals(passwordConfirmInput.getText().toString())) {
            LOG.i("BOOKER", "REGISTER PASSWORD MISMATCH");
            passwordConfirmInput.requestFocus();
            passwordConfirmInput.setError(getString(R.string.password_must_match));
            return;
        }


        if (!tcCheckbox.isChecked()) {
            LOG.i("BOOKER", "REGISTER TC INVALID");
            tcCheckbox.requestFocus();
            tcCheckbox.setError(getString(R.string.please_accept_t_and_c));
            return;
        }

        // The name is sent as first and last joined by one space, the form setFields splits again
        // at the last space.
        register.req.phase = SeldalioDefs.REG_PHASE_NEW_REGISTRATION;
        register.req.name=firstNameInput.getText().toString()+" "+lastNameInput.getText().toString();
        register.req.phone=phoneNumInput.getText().toString();
        register.req.email=emailInput.getText().toString();
        // Taken from the confirm field, which by this point equals the password field because of
        // the check above.
        register.req.password = passwordConfirmInput.getText().toString();
        // The marketing checkbox is optional, unlike the terms checkbox checked above.
        register.req.setAllowMarketingEmails(allowMarketingCheckbox.isChecked());

        Analytics.trackEvent(getString(R.string.aca_reg_wf_start));

        // The request carries the password, so its contents are not logged
        LOG.i("BOOKER", "REGISTERING");
        // Sending and response handling belong to the activity. This fragment only builds the
        // request.
        parentActivity.sendRegistrationRequest(register);


    }

    /**
     * Maps a registration error code to one input: phone-exists and phone-invalid go to the phone
     * field, and the other handled codes go to the email field. lockedMins is used only to format
     * the user-locked message. Any other code leaves the form unchanged.
     */
    public void highlightErrors(int errorCode, int lockedMins) {
        switch (errorCode) {
            case SeldalioDefs.REG_ERROR_FAILED_PHONE_EXISTS:
                phoneNumInput.requestFocus();
                phoneNumInput.setError(getString(R.string.phone_already_in_use));
                break;
            case SeldalioDefs.REG_ERROR_FAILED_EMAIL_ADD_NOT_VALID:
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.email_not_valid));
                break;

            case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.user_locked, lockedMins));
                break;

            case SeldalioDefs.REG_ERROR_FAILED_EMAIL_EXISTS:
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.email_exists));
                break;


            case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
                emailInput.requestFocus();
                emailInput.setError(getString(R.string.user_blacklisted));
                break;

            case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:

                emailInput.requestFocus();
                emailInput.setError(getString(R.string.unknown_user));
                break;

            case SeldalioDefs.REG_ERROR_FAILED_PHONE_NUM_NOT_VALID:
                    phoneNumInput.requestFocus();
                    phoneNumInput.setError(getString(R.string.phone_num_not_valid));
                    break;
        }

    }

}
