/*
 * Runs the card-details form for a non-3D card. onCreate reads the LOAD_DEF_SET and
 * INVOKE_VALIDATION extras and pre-fills the fields from either the default settings card or the
 * current job's card, showing a masked PAN and CVV. The source card is kept in the card-number
 * field's tag, so cardDetails and validateCardDetails can swap unchanged masked text back to the
 * real values. On OK, validateAndFinish validates the fields and stores the card in the defaults
 * or on the job. Dialog answers return through onAlertDialogDone, keyed by REQ_SET_AS_DEF or
 * REQ_TRY_AGAIN.
 */
package com.seldalio.seldalioShared;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.CreditCard;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;
import com.seldalio.utils.CardValidatorNon3d;
import com.seldalio.utils.CustomTextWatcher;

public class SeldalioSharedPaymentNon3dCard extends FragmentActivity implements View.OnClickListener,
        SeldalioSharedAlertDialogFragment.AlertDialogListener {

    SeldalioSharedSaveCancelView viewSaveCancelPaymentCard;
    Button okButton;
    EditText editCardNum, editCardExpDate, editCardCvv, editCardIssueNum, editCardIssueDate, editCardBillAdd, editCardBillPostCode;
    /**
     * Set from the LOAD_DEF_SET extra: true edits the default settings card, false edits the
     * current job's card.
     */
    boolean loadDefSettings;
    /**
     * Request ids passed to the alert dialogs so onAlertDialogDone can tell which question was
     * answered.
     */
    final int REQ_SET_AS_DEF = 0;
    final int REQ_TRY_AGAIN = 1;

    @Override
    public void onAlertDialogDone(int reqId, int buttonType, int answer) {
        // The set-as-default question is asked only after the job card has been stored, so either
        // answer finishes with RESULT_FIRST_USER.
        if (reqId == REQ_SET_AS_DEF) {
            if (answer == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                Settings s = DefaultSettings.getInstance().getSettings();
                s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
                Job j = SeldalioSharedApplication.getInstance().currentJob();
                if (null != j) {
                    // The CVV is blanked on the newly constructed object assigned to the defaults,
                    // not on j.card, so the job keeps its CVV.
                    s.card = new CreditCard(j.card);
                    s.card.cvv = "";
                }
                DefaultSettings.getInstance().update();
            }
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else if (reqId == REQ_TRY_AGAIN) {
            // Only NO closes the screen as cancelled; any other answer leaves the form open for
            // correction.
            if (answer == SeldalioSharedAlertDialogFragment.ALERT_NO) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButtonBack) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (v.getId() == R.id.okButton) {
            validateAndFinish();
        }
    }

    /**
     * Builds a new card from the trimmed field text. If the PAN or CVV text still equals the
     * tagged card's masked form (ignoring case), the real stored value is used instead, so an
     * untouched pre-filled card keeps its full number and CVV.
     */
    private CreditCard cardDetails() {
        CreditCard c = new CreditCard();
        CreditCard oldC = (CreditCard) editCardNum.getTag();
        String field = editCardNum.getText().toString();
        if (null != oldC && field.equalsIgnoreCase(oldC.getMaskedPan())) {
            field = oldC.pan;
        }
        c.pan = field.trim();
        c.expiry = editCardExpDate.getText().toString().trim();
        field = editCardCvv.getText().toString();
        if (null != oldC && field.equalsIgnoreCase(oldC.getMaskedCVV())) {
            field = oldC.cvv;
        }
        c.cvv = field.trim();
        c.issueNumber = editCardIssueNum.getText().toString().trim();
        c.issueDate = editCardIssueDate.getText().toString().trim();
        c.address = editCardBillAdd.getText().toString().trim();
        c.postcode = editCardBillPostCode.getText().toString().trim();
        return c;
    }

    /**
     * Checks card number, expiry, CVV, address and postcode only, ignoring issue number and issue
     * date. A form pre-filled by populateCardDetails therefore counts as dirty.
     */
    private boolean isDirty() {
        String cardNum= editCardNum.getText().toString();
        String expDate= editCardExpDate.getText().toString();
        String cvv= editCardCvv.getText().toString();
        String billAdd= editCardBillAdd.getText().toString();
        String billPostCode= editCardBillPostCode.getText().toString();
        return (cardNum.length() > 0 || expDate.length() > 0 || cvv.length() > 0 || billAdd.length() > 0 || billPostCode.length() > 0);
    }

    private void populateCardDetails() {
        CreditCard c = null;
        try {
            // If there is no current job, or the chosen source has no card, c stays null and the
            // first setText throws; the catch then leaves the fields blank and no tag set.
            if (loadDefSettings) {
                c = DefaultSettings.getInstance().getSettings().card;
            } else {
                Job j = SeldalioSharedApplication.getInstance().currentJob();
                if (null != j) {
                    c = j.card;
                }
            }
            editCardNum.setText(c.getMaskedPan());
            // The tag is what later lets masked PAN and CVV text be mapped back to this card's
            // real values.
            editCardNum.setTag(c);
            editCardExpDate.setText(c.expiry);
            editCardCvv.setText(c.getMaskedCVV());
            editCardIssueNum.setText(c.issueNumber);
            editCardIssueDate.setText(c.issueDate);
            editCardBillAdd.setText(c.address);
            editCardBillPostCode.setText(c.postcode);
        } catch (Exception e) {
        }
    }

    /**
     * Mutates the passed card: its CVV is cleared before it becomes the default card, so no CVV is
     * stored in settings.
     */
    private void saveCardDetailsToDefault(CreditCard c) {
        Settings s = DefaultSettings.getInstance().getSettings();
        s.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
        c.cvv = "";
        s.card = c;
        DefaultSettings.getInstance().update();
    }

    /**
     * Four outcomes: an empty form cancels; invalid input shows a try-again dialog and stays open;
     * a valid card is saved to the defaults or the job; with no job and not in defaults mode, it
     * finishes with RESULT_FIRST_USER without storing the card anywhere.
     */
    private void validateAndFinish() {
        if(isDirty()) {
            if (!validateCardDetails()) {
                SeldalioSharedAlertDialogFragment popUp = SeldalioSharedAlertDialogFragment.instance(
                        REQ_TRY_AGAIN, getString(R.string.invalid_card_details_try_again),
                        null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
                popUp.setClickListener(this);
                popUp.show(getSupportFragmentManager(), null);
                return;
            }

            CreditCard c = cardDetails();
            if (loadDefSettings) {
                saveCardDetailsToDefault(c);
            } else {
                Job j = SeldalioSharedApplication.getInstance().currentJob();
                if (null != j) {
                    // Finishing is deferred to onAlertDialogDone, which runs once the user answers
                    // the set-as-default question.
                    j.card = c;
                    SeldalioSharedAlertDialogFragment popUp = SeldalioSharedAlertDialogFragment.instance(REQ_SET_AS_DEF,
                            getString(R.string.save_card_as_default), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
                    popUp.setClickListener(this);
                    popUp.show(getSupportFragmentManager(), null);
                    return;
                }
            }
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Checks every field and puts an error on each one that fails, in order: number, expiry, CVV,
     * issue number, issue date, address, postcode. Only the first failing field takes focus.
     * Returns true only when errCount is zero.
     */
    private boolean validateCardDetails() {
        int errCount = 0;

        CreditCard oldC = (CreditCard) editCardNum.getTag();
        String cardNumStr = editCardNum.getText().toString().trim();
        if (null != oldC && cardNumStr.equalsIgnoreCase(oldC.getMaskedPan())) {
            cardNumStr = oldC.pan;
        }
        String cardCVVStr = editCardCvv.getText().toString().trim();
        if (null != oldC && cardCVVStr.equalsIgnoreCase(oldC.getMaskedCVV())) {
            cardCVVStr = oldC.cvv;
        }
        String cardExpDate = editCardExpDate.getText().toString().trim(),
                cardBillAddStr = editCardBillAdd.getText().toString().trim(),
                cardBillPostCodeStr = editCardBillPostCode.getText().toString().trim(),
                cardIssueDateStr = editCardIssueDate.getText().toString().trim(),
                cardIssueNumStr = editCardIssueNum.getText().toString().trim();

        // Set by the first failure so later failing fields set their error without stealing focus.
        boolean userErrFound = false;
        if (!CardValidatorNon3d.validateCardNum(cardNumStr)) {
            errCount++;
            userErrFound = true;
            editCardNum.setError(getString(R.string.invalid_card_num));
            editCardNum.requestFocus();
        }

        // The format is checked first, so an expiry such as 1326 gets the format message, and a
        // well-formed expiry gets the expiry message only when the format check passes.
        if (!CardValidatorNon3d.isValidMMYYFormat(cardExpDate)) {
            errCount++;
            editCardExpDate.setError(getString(R.string.invalid_date_format));
            if (!userErrFound) {
                editCardExpDate.requestFocus();
                userErrFound = true;
            }
        } else if (!CardValidatorNon3d.validateCardExpDate(cardExpDate)) {
            errCount++;
            editCardExpDate.setError(getString(R.string.invalid_exp_date));
            if (!userErrFound) {
                editCardExpDate.requestFocus();
                userErrFound = true;
            }
        }

        if (!CardValidatorNon3d.validateCardCVV(cardCVVStr)) {
            errCount++;
            editCardCvv.setError(getString(R.string.invalid_card_cvv));
            if (!userErrFound) {
                editCardCvv.requestFocus();
                userErrFound = true;
            }
        }

        // Issue number and issue date are optional: an empty field skips its checks.
        if (cardIssueNumStr.length() > 0 && !CardValidatorNon3d.validateIssueNum(cardIssueNumStr)) {
            errCount++;
            editCardIssueNum.setError(getString(R.string.invalid_issue_num));
            if (!userErrFound) {
                editCardIssueNum.requestFocus();
                userErrFound = true;
            }
        }

        if (cardIssueDateStr.length() > 0) {
            // The issue-date format check uses CardValidator, while the date check below uses
            // CardValidatorNon3d.
            if(!CardValidator.isValidMMYYFormat(cardIssueDateStr)) {
                errCount++;
                editCardIssueDate.setError(getString(R.string.invalid_date_format));
                if (!userErrFound) {
                    editCardIssueDate.requestFocus();
                    userErrFound = true;
                }
            } else if (!CardValidatorNon3d.validateCardIssueDate(cardIssueDateStr)) {
                errCount++;
                editCardIssueDate.setError(getString(R.string.invalid_issue_date));
                if (!userErrFound) {
                    editCardIssueDate.requestFocus();
                    userErrFound = true;
                }
            }
        }

        if (!CardValidatorNon3d.validateBillingAddress(cardBillAddStr)) {
            errCount++;
            editCardBillAdd.setError(getString(R.string.invalid_card_bill_add));
            if (!userErrFound) {
                editCardBillAdd.requestFocus();
                userErrFound = true;
            }
        }

        // The last check does not update userErrFound because no field follows it.
        if (!CardValidatorNon3d.validateBillingPostCode(cardBillPostCodeStr)) {
            errCount++;
            editCardBillPostCode.setError(getString(R.string.invalid_card_bill_pc));
            if (!userErrFound) {
                editCardBillPostCode.requestFocus();
            }
        }
        return (errCount == 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_non3d);

        viewSaveCancelPaymentCard = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPaymentCard);
        viewSaveCancelPaymentCard.SetSubTitle(getString(R.string.card_details));
        viewSaveCancelPaymentCard.SetClickListener(this);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, since getExtras is dereferenced directly. A missing key
        // reads as false.
        loadDefSettings = extras.getBoolean("LOAD_DEF_SET");
        boolean invokeValidation = extras.getBoolean("INVOKE_VALIDATION");

        editCardNum = (EditText) findViewById(R.id.editTextCardNum);
        editCardNum.addTextChangedListener(new CustomTextWatcher(editCardNum));
        editCardNum.requestFocus();
        // Opens the soft keyboard with focus already on the card-number field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editCardExpDate = (EditText) findViewById(R.id.editTextCardExpDate);
        editCardExpDate.addTextChangedListener(new CustomTextWatcherDate(editCardExpDate));

        editCardCvv = (EditText) findViewById(R.id.editTextCardCvv);
        editCardCvv.addTextChangedListener(new CustomTextWatcher(editCardCvv));

        editCardIssueNum = (EditText) findViewById(R.id.editTextCardIssueNum);
        editCardIssueNum.addTextChangedListener(new CustomTextWatcher(editCardIssueNum));

        editCardIssueDate = (EditText) findViewById(R.id.editTextCardIssueDate);
        editCardIssueDate.addTextChangedListener(new CustomTextWatcherDate(editCardIssueDate));

        editCardBillAdd = (EditText) findViewById(R.id.editTextCardBillAdd);
        editCardBillAdd.addTextChangedListener(new CustomTextWatcher(editCardBillAdd));

        editCardBillPostCode = (EditText) findViewById(R.id.editTextCardBillPostCode);
        editCardBillPostCode.addTextChangedListener(new CustomTextWatcher(editCardBillPostCode));

        okButton =(Button)findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        // Must run after every field has been looked up, because it writes to all of them.
        populateCardDetails();

        if (invokeValidation) {
            // Shows field errors straight away on the pre-filled data. The result is ignored and
            // the screen stays open.
            validateCardDetails();
        }
    }

    /**
     * Date watcher that types the separator for MM/YY-style input.
     */
    private class CustomTextWatcherDate extends CustomTextWatcher {

        public CustomTextWatcherDate(EditText editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            // Fires on any insertion at index 1 that replaces nothing. Typing 1 then 2 gives
            // start=1 and before=0 on the second key, so the text becomes 12/. The append itself
            // lands at index 2, so it does not retrigger the watcher.
            if (start == 1 && before == 0) {
                editText.append("/");
            }
        }
    }
}
