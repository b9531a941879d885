/*
 * SMS verification step of registration. It shows the phone number of the Register it holds, takes
 * the code the user received, and sends a new Register through the parent activity. That
 * Register's phase depends on whether the user pressed Verify or Retry. Back and Edit both return
 * the held Register to the activity for editing. A highlightedErrors value other than -1 is shown
 * each time the view is built.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Register;
import com.google.android.material.textfield.TextInputLayout;

public class SeldalioSharedEndUserVerifyFragment extends Fragment implements View.OnClickListener {

    SeldalioSharedSaveCancelView saveCancel;

    Button verifyButton;
    Button retryButton;
    Button editButton;

    EditText smsCodeInput;
    TextView tvSelectedPhoneNum;

    TextInputLayout smsInputLabel;

    Register register;
    SeldalioSharedRegistrationActivity parentActivity;

    /**
     * Error code to show when the view is built, with -1 meaning none. It is set to -1 in the
     * constructor, not in a lifecycle callback.
     */
    int highlightedErrors;

    public SeldalioSharedEndUserVerifyFragment() {
        highlightedErrors = -1;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.end_user_reg_sms_verification, container, false);

        saveCancel = (SeldalioSharedSaveCancelView) v.findViewById(R.id.saveCancel);
        saveCancel.SetSubTitle(getString(R.string.sms_verification));
        saveCancel.SetClickListener(this);

        verifyButton = (Button) v.findViewById(R.id.bVerify);
        verifyButton.setOnClickListener(this);

        retryButton = (Button) v.findViewById(R.id.bRetry);
        retryButton.setOnClickListener(this);

        editButton = (Button) v.findViewById(R.id.bEdit);
        editButton.setOnClickListener(this);

        tvSelectedPhoneNum = (TextView) v.findViewById(R.id.tvSelectedPhoneNum);

        // register can be null when this screen is first shown; the phone label then keeps its
        // layout text.
        if (register != null){
        tvSelectedPhoneNum.setText(register.req.phone); }

        smsCodeInput = (EditText) v.findViewById(R.id.verCodeInput);
        smsInputLabel = (TextInputLayout) v.findViewById(R.id.verCodeLabel);


        parentActivity = (SeldalioSharedRegistrationActivity) getActivity();

        if (highlightedErrors != -1) {
            // lockedMins is 0 here, so a locked or count-exceeded error relabels the button but
            // shows no toast.
            highlightErrors(highlightedErrors, 0);
        }


        return v;
    }

    /**
     * Both onAttach overloads only call super. The Activity version is deprecated, hence the
     * warning suppression.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.imageButtonBack) {
            parentActivity.editDetails(register);
        } else if (id == R.id.bVerify) {
            // Restores the normal label, which highlightErrors may have replaced with the
            // too-many-requests text.
            verifyButton.setText(getString(R.string.verify));
            tryRegister(false);
        } else if (id == R.id.bRetry) {
            verifyButton.setText(getString(R.string.verify));
            tryRegister(true);
        } else if (id == R.id.bEdit) {
            parentActivity.editDetails(register);
        }
    }

    public void tryRegister(boolean retry) {

        // Turning the error off and on and swapping in a new drawable from the background's
        // constant state drops state applied to the old drawable, such as an error tint. A later
        // setError then starts from a plain field.
        smsInputLabel.setErrorEnabled(false);
        if(smsCodeInput.getBackground() != null) {
            Drawable newBackground = smsCodeInput.getBackground().getConstantState().newDrawable();
            smsCodeInput.setBackground(newBackground);
        }
        smsInputLabel.setErrorEnabled(true);
        smsInputLabel.setError(null);

        // Retry sends even with an empty code. Verify requires a non-empty code and otherwise
        // marks the field as mandatory.
        if (!smsCodeInput.getText().toString().equals("") || retry) {
            // A new Register replaces the held one, and only smsCode and phase are set on it here.
            // Back and Edit then pass this new object to editDetails.
            register = new Register();
            register.req.smsCode = smsCodeInput.getText().toString();
            if (retry == false) {
                register.req.phase = SeldalioDefs.REG_PHASE_VER_CODE_RECEIVED;
            } else {
                register.req.phase = SeldalioDefs.REG_PHASE_RE_REGISTRATION;
            }

            // The request carries the SMS code, so its contents are not logged
            LOG.i("BOOKER", "REGISTERING");
            parentActivity.sendRegistrationRequest(register);
        } else {
            LOG.i("BOOKER", "REGISTER CODE MISMATCH");
            smsInputLabel.setError(getString(R.string.mandatory));
        }

    }

    /**
     * An incorrect code shows on the input label. Count-exceeded and user-locked share one branch:
     * the verify button is relabelled, and a toast gives the lock time only when lockedMins is
     * positive. Other codes are ignored.
     */
    public void highlightErrors(int errorCode, int lockedMins) {
        switch (errorCode) {
            case SeldalioDefs.REG_ERROR_FAILED_CODE_INCORRECT:
                smsInputLabel.setError(getString(R.string.incorrect_verify_code));
                break;
            case SeldalioDefs.REG_ERROR_FAILED_REG_COUNT_EXCEEDED:
            case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
                verifyButton.setText(getString(R.string.too_many_verify_requests));

                if (lockedMins > 0) {
                    Toast.makeText(getActivity(), getString(R.string.user_locked, lockedMins), Toast.LENGTH_LONG).show();
                }

                break;

        }
    }


}
