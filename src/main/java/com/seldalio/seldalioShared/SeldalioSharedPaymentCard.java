/*
 * Collects a payment card's number, expiry, CVV and billing details, checks them, and has Stripe
 * turn them into a PaymentMethod whose id is kept as a token on a masked card record. Pressing OK
 * runs validateAndFinish: validateCardDetails builds a Stripe Card from the current field text and
 * checks each field with CardValidator, then the Stripe call is sent. On success,
 * updateCardDetails either saves the card as the default or attaches it to the current job and
 * asks whether to make it the default. Every alert dialog reports back through onAlertDialogDone,
 * keyed by its request code. The activity ends with RESULT_FIRST_USER once a card is stored and
 * RESULT_CANCELED otherwise, and a card scanned with CardIO only fills in the number field.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.CardValidator;
import com.seldalio.utils.CustomTextWatcher;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Address;
import com.stripe.android.model.Card;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the click listener for its own buttons and as the listener for every alert dialog it
 * shows.
 */
public class SeldalioSharedPaymentCard extends FragmentActivity implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener {
    /**
     * The dialog request codes and the CardIO activity request code are all distinct, so each
     * callback can tell which request it is answering.
     */
    final int REQ_SET_AS_DEF = 0;
    final int REQ_TRY_AGAIN = 1;
    final int REQ_SCAN_REQUEST_CODE = 2;
    final int REQ_FAILURE = 3;
    /**
     * The OK button is dimmed to this alpha while disabled, which shows that a Stripe request is
     * in progress.
     */
    final float ALPHA_ENABLED_STATE = 1f;
    final float ALPHA_DISABLED_STATE = 0.25f;

    /**
     * The whole text must be a two-digit month, a slash, and a two- or four-digit year: "07/27"
     * gives month 7 and year 27, "07/2027" gives year 2027, and "7/27" does not match.
     */
    final String rgxMMYYYY = "^(\\d{2})/(\\d{2}|\\d{4})$";

    SeldalioSharedSaveCancelView viewSaveCancelPaymentCard;
    EditText editCardNum, editCardCvv, editCardBillAddLine1, editCardBillAddLine2, editCardBillName, editCardBillCity, editCardBillPostCode;
    SeldalioSharedCCExpiryDatePickerView editCardExpiry;
    /**
     * Set in onCreate from the LOAD_DEF_SET intent extra.
     */
    boolean loadDefSettings;
    Button okButton;
    ImageButton scanCardButton;
    /**
     * Kept so that cancelProgressDlg can dismiss the same progress dialog that displayProgressDlg
     * showed.
     */
    private SeldalioSharedProgressDialogFragment pdf = null;
    private final static int RC_CALL_PHONE_FOR_TAXI_COMPANY_PAYMENT_CARD = 1201;

    /**
     * Used when the expiry text does not match the pattern, so a Card can still be built with
     * month 1 and year 0 and the expiry check decides the outcome.
     */
    private final Integer dummyMonthVal = new Integer(1);
    private final Integer dummyYearVal = new Integer(0);

    /**
     * With REQ_SET_AS_DEF the card already exists, so either answer finishes with
     * RESULT_FIRST_USER, and YES also makes it the default. With REQ_TRY_AGAIN only NO closes the
     * screen, and YES leaves the form open for editing. With REQ_FAILURE the activity always
     * closes as cancelled, after placing a call if CALL was chosen.
     */
    @Override
    public void onAlertDialogDone(int requestCode, int buttons, int which) {
        if (requestCode == REQ_SET_AS_DEF) {
            if (which == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                Settings def = DefaultSettings.getInstance().getSettings();
                def.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
                Job job = SeldalioSharedApplication.getInstance().currentJob();
                // With no current job, only the payment type is changed and saved.
                if (job != null)
                    def.setDefaultCard(job.card);

                DefaultSettings.getInstance().update();
            }

            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else if (requestCode == REQ_TRY_AGAIN) {
            if (which == SeldalioSharedAlertDialogFragment.ALERT_NO) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REQ_FAILURE) {
            if (which == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
                String[] perms = {Manifest.permission.CALL_PHONE};
                // The call is placed directly only when CALL_PHONE is already granted; otherwise
                // the permission is requested with this screen's request code.
                if (EasyPermissions.hasPermissions(this, perms)) {
                    SeldalioSharedApplication.getInstance().callTaxiCompany();
                } else {
                    EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                            RC_CALL_PHONE_FOR_TAXI_COMPANY_PAYMENT_CARD, perms);
                }
            }

            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // On API 26 and above, cancelling the autofill session keeps the framework from offering
        // to save what was typed before leaving.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm = getSystemService(AutofillManager.class);
            if (afm != null)
                afm.cancel();
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void updateCreditCardUI(CreditCard scanResult) {
        //Show the scanned Card number in the UI
        editCardNum.setText(scanResult.cardNumber);
    }

    /**
     * Only handles a result that carries a CardIO scan result, so a cancelled scan that returns no
     * data or no extra is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQ_SCAN_REQUEST_CODE) && (data != null) && (data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))) {
            final CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCreditCardUI(scanResult);
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Routes by view id, so the back button, OK, scan and the expiry field all share this
        // listener.
        if (view.getId() == R.id.imageButtonBack) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if (view.getId() == R.id.okButton) {
            validateAndFinish();
        } else if (view.getId() == R.id.scanCard) {
            scanCreditCard();
        } else if (view.getId() == R.id.editTextCardExpiry)
            obtainCardExpiry();
    }

    private void obtainCardExpiry() {
        editCardExpiry.showDatePickerDialog(getSupportFragmentManager());
    }


    /**
     * Asks CardIO for the card number only, and the user types the expiry, CVV and postcode
     * afterwards.
     */
    private void scanCreditCard() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        startActivityForResult(scanIntent, REQ_SCAN_REQUEST_CODE);
    }

    /**
     * Both parts come from one Card built from the current field text, so the billing address sent
     * to Stripe matches what was validated.
     */
    private PaymentMethodCreateParams stripePaymentMethodParams() {
        Card card = stripeCardDetails();
        PaymentMethod.BillingDetails bd = stripeBillingDetails(card);
        return PaymentMethodCreateParams.create(card.toPaymentMethodParamsCard(),
                bd);
    }

    private PaymentMethod.BillingDetails stripeBillingDetails(Card card) {
        Address address = new Address.Builder()
                .setLine1(card.getAddressLine1())
                .setLine2(card.getAddressLine2())
                .setCity(card.getAddressCity())
                .setPostalCode(card.getAddressZip())
                .build();
        return new PaymentMethod.BillingDetails.Builder()
                .setName(obtainString(editCardBillName, true).trim())
                .setAddress(address)
                .build();
    }

    /**
     * Rebuilt from the fields on every call, so validation and submission each see the text as it
     * is at that moment.
     */
    private Card stripeCardDetails() {
        String num = obtainString(editCardNum, true);
        String cvv = obtainString(editCardCvv, true);

        Pair<Integer, Integer> expiryDateDetails = parseForExpiryDateDetails(obtainString(editCardExpiry, true));

        String billLine1 = obtainString(editCardBillAddLine1, true);
        String billLine2 = obtainString(editCardBillAddLine2, true);
        String billCity = obtainString(editCardBillCity, true);
        String billPostCode = obtainString(editCardBillPostCode, true);

        return new Card.Builder(num, expiryDateDetails.first, expiryDateDetails.second, cvv)
                .addressCity(billCity)
                .addressLine1(billLine1)
                .addressLine2(billLine2)
                .addressZip(billPostCode)
                .build();
    }

    /**
     * An empty field returns "", and trimming applies only to non-empty text.
     */
    private String obtainString(EditText viewComp, boolean trim) {
        String val = viewComp.getText().toString();
        if (!val.isEmpty()) {
            if (trim)
                val = val.trim();
        }

        return val;
    }

    /**
     * The regex groups hold only two or four digits, so parseInt here cannot fail or overflow.
     */
    private Integer genCardExpiryMonthVal(String month) {
        return Integer.parseInt(month);
    }

    private Integer genCardExpiryYearVal(String year) {
        return Integer.parseInt(year);
    }

    /**
     * Masks the number: "4242 4242 4242 4242" loses its spaces, and then every digit that has four
     * more digits after it becomes '*', giving "************4242". The "¦:" separator and the
     * token are then appended. The expiry is stored as the raw field text.
     */
    private com.seldalio.common.CreditCard cardDetails(String token) {
        com.seldalio.common.CreditCard card = new com.seldalio.common.CreditCard();

        card.pan = obtainString(editCardNum, true).replace(" ", "").replaceAll("\\d(?=\\d{4})", "*") + "\u00a6:" + token;
        card.expiry = obtainString(editCardExpiry, true);
        card.address = obtainString(editCardBillAddLine1, true);
        card.postcode = obtainString(editCardBillPostCode, true);
        card.token = token;

        return card;
    }

    private Pair<Integer, Integer> parseForExpiryDateDetails(String expiryDateString) {
        Pattern pattern = Pattern.compile(rgxMMYYYY);
        Matcher m = pattern.matcher(expiryDateString);
        // Because the pattern is anchored at both ends, find() succeeds only when the entire
        // trimmed text matches.
        boolean isOK = m.find() && (m.groupCount() == 2);

        Integer monthVal = isOK ? genCardExpiryMonthVal(m.group(1)) : dummyMonthVal;
        Integer yearVal = isOK ? genCardExpiryYearVal(m.group(2)) : dummyYearVal;

        return new Pair<>(monthVal, yearVal);
    }

    /**
     * The default is changed in memory first and then saved through update(), which must follow
     * the changes for them to be stored.
     */
    private void saveCardDetailsToDefault(com.seldalio.common.CreditCard card) {
        Settings def = DefaultSettings.getInstance().getSettings();
        def.def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
        def.setDefaultCard(card);
        DefaultSettings.getInstance().update();
    }

    /**
     * Puts the exception's localized message into the resource string, and retry picks the wording
     * that goes with the yes/no retry dialog.
     */
    private String genTokenFailureMsg(Exception ex, boolean retry) {
        return String.format(getString(retry ? R.string.stripe_token_generation_failed_retry :
                        R.string.stripe_token_generation_failed),
                ex.getLocalizedMessage());
    }

    private void setDoneBtnState(boolean enabled) {
        okButton.setEnabled(enabled);
        okButton.setAlpha(enabled ? ALPHA_ENABLED_STATE : ALPHA_DISABLED_STATE);
    }

    /**
     * The button is disabled first so a second tap cannot start another Stripe request, and every
     * path below turns it back on. A failure reported by the callback offers a retry. An
     * IllegalArgumentException caught while starting the request shows the OK/Call failure dialog
     * instead.
     */
    private void validateAndFinish() {
        setDoneBtnState(false);

        if (validateCardDetails()) {
            try {
                // An empty message makes displayProgressDlg use the standard please-wait text.
                displayProgressDlg("");
                Stripe stripe = new Stripe(this,
                        SeldalioSharedApplication.getInstance().getStripePaymentsApiKey());
                stripe.createPaymentMethod(stripePaymentMethodParams(),
                        new ApiResultCallback<PaymentMethod>() {
                            @Override
                            public void onSuccess(PaymentMethod paymentMethod) {
                                // updateCardDetails may already finish the activity, and the
                                // dialog is cancelled and the button reset after it.
                                updateCardDetails(paymentMethod.id);
                                cancelProgressDlg();
                                setDoneBtnState(true);
                            }

                            @Override
                            public void onError(Exception e) {
                                cancelProgressDlg();
                                displayRetryErrorMsg(genTokenFailureMsg(e, true));
                                setDoneBtnState(true);
                            }
                        });
            } catch (IllegalArgumentException e) {
                cancelProgressDlg();
                displayFailureMsg(genTokenFailureMsg(e, false));
                setDoneBtnState(true);
            }
        } else {
            //Display Error message and try again.
            displayRetryErrorMsg(getString(R.string.invalid_card_details_try_again));
            setDoneBtnState(true);
        }
    }

    /**
     * Uses REQ_TRY_AGAIN, so onAlertDialogDone closes the screen only on NO.
     */
    private void displayRetryErrorMsg(String msg) {
        SeldalioSharedAlertDialogFragment dlg =
                SeldalioSharedAlertDialogFragment.instance(REQ_TRY_AGAIN, msg, null,
                        SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        dlg.setClickListener(this);
        dlg.show(getSupportFragmentManager(), null);
    }

    /**
     * Uses REQ_FAILURE, whose handler finishes the activity whatever is pressed.
     */
    private void displayFailureMsg(String msg) {
        SeldalioSharedAlertDialogFragment dlg =
                SeldalioSharedAlertDialogFragment.instance(REQ_FAILURE, msg, null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
        dlg.setClickListener(this);
        dlg.show(getSupportFragmentManager(), null);
    }

    private void displayProgressDlg(String message) {
        try {
            pdf = SeldalioSharedProgressDialogFragment.instance((message == null || message.length() == 0) ? getString(R.string.please_wait_message) : message);
            pdf.show(getSupportFragmentManager(), null);
        } catch (Exception e) {
            // Dismissing is skipped once the fragment manager has saved its state, because
            // fragment transactions after that point throw.
            if ((pdf != null) && !getSupportFragmentManager().isStateSaved()) {
                pdf.dismiss();
            }
        }
    }

    /**
     * Errors from dismissing are swallowed, so the callers that follow can still reset the button
     * and show their dialogs.
     */
    void cancelProgressDlg() {
        try {
            if (pdf != null)
                pdf.dismiss();
        } catch (Exception e) {
        }
    }

    private void updateCardDetails(String token) {
        com.seldalio.common.CreditCard card = cardDetails(token);
        // The first stored card becomes the default without asking, and the activity finishes with
        // RESULT_FIRST_USER.
        if (!anyCardsAvailable()) {
            addCardToList(card);

            saveCardDetailsToDefault(card);
            setResult(Activity.RESULT_FIRST_USER);
            finish();
        } else {
            // When cards already exist and a job is active, the new card is put on the job and the
            // YES/NO answer to the dialog is handled by onAlertDialogDone. Without a job the
            // activity finishes without changing the defaults.
            Job job = SeldalioSharedApplication.getInstance().currentJob();
            if (job != null) {
                job.card = card;
                addCardToList(card);

                SeldalioSharedAlertDialogFragment dlg =
                        SeldalioSharedAlertDialogFragment.instance(REQ_SET_AS_DEF,
                                this.getString(R.string.save_card_as_default), null,
                                SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
                dlg.setClickListener(this);
                dlg.show(getSupportFragmentManager(), null);
            } else {
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
        }
    }

    private void addCardToList(com.seldalio.common.CreditCard card) {
    }

    private boolean anyCardsAvailable() {
        return !DefaultSettings.getInstance().getSettings().cards.isEmpty();
    }

    /**
     * Runs every check instead of stopping at the first, so each bad field shows its own error.
     * v.first counts the errors and v.second records that focus was already moved. For example, a
     * bad number and a bad CVV go (0,false) to (1,true) to (2,true): focus stays on the number
     * field and the result is false.
     */
    private boolean validateCardDetails() {
        Pair<Integer, Boolean> v = Pair.create(0, false);
        String billName = obtainString(editCardBillName, true);
        Card card = stripeCardDetails();

        if (!CardValidator.validateCardNum(card))
            v = handleError(v, editCardNum, R.string.invalid_card_num);

        if (!CardValidator.validateCardExpDate(card))
            v = handleError(v, editCardExpiry, R.string.invalid_date_format);

        if (!CardValidator.validateCardCVV(card))
            v = handleError(v, editCardCvv, R.string.invalid_card_cvv);

        if (!CardValidator.validateBillingName(billName)) {
            v = handleError(v, editCardBillName, R.string.invalid_card_bill_name);
        }

        if (!CardValidator.validateBillingAddress(card))
            v = handleError(v, editCardBillAddLine1, R.string.invalid_card_bill_add);

        if (!CardValidator.validateBillingCity(card))
            v = handleError(v, editCardBillCity, R.string.invalid_card_bill_city);

        if (!CardValidator.validateBillingPostCode(card))
            v = handleError(v, editCardBillPostCode, R.string.invalid_card_bill_pc);

        return v.first == 0;
    }

    /**
     * Only the first error in check order takes focus, and the returned pair always has its flag
     * set.
     */
    private Pair<Integer, Boolean> handleError(Pair<Integer, Boolean> v, EditText editComponent, int resId) {
        editComponent.setError(getString(resId));
        if (!v.second)
            editComponent.requestFocus();

        return Pair.create(v.first + 1, v.second ? v.second : true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card);
        viewSaveCancelPaymentCard =
                (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPaymentCard);
        viewSaveCancelPaymentCard.SetSubTitle(getString(R.string.card_details));
        viewSaveCancelPaymentCard.SetClickListener(this);
        // getExtras() is used unchecked, so callers must start this activity with extras; a
        // missing LOAD_DEF_SET key reads as false.
        loadDefSettings = getIntent().getExtras().getBoolean("LOAD_DEF_SET");
        editCardNum = findViewById(R.id.editTextCardNum);
        editCardNum.addTextChangedListener(new CreditCardNumberFormattingTextWatcher());
        editCardNum.requestFocus();

        // The number field has just taken focus, so the keyboard is shown at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editCardCvv = findViewById(R.id.editTextCardCvv);
        editCardCvv.addTextChangedListener(new CustomTextWatcher(editCardCvv));

        editCardExpiry = findViewById(R.id.editTextCardExpiry);
        editCardExpiry.setOnClickListener(this);

        editCardBillAddLine1 = findViewById(R.id.editTextCardBillAddLine1);
        editCardBillAddLine1.addTextChangedListener(new CustomTextWatcher(editCardBillAddLine1));

        editCardBillAddLine2 = findViewById(R.id.editTextCardBillAddLine2);
        editCardBillAddLine2.addTextChangedListener(new CustomTextWatcher(editCardBillAddLine2));

        editCardBillName = findViewById(R.id.editTextCardBillName);
        editCardBillName.addTextChangedListener(new CustomTextWatcher(editCardBillName));

        editCardBillCity = findViewById(R.id.editTextCardBillCity);
        editCardBillCity.addTextChangedListener(new CustomTextWatcher(editCardBillCity));

        editCardBillPostCode = findViewById(R.id.editTextCardBillPostCode);
        editCardBillPostCode.addTextChangedListener(new CustomTextWatcher(editCardBillPostCode));

        // When autofill is active, the number, expiry and CVV fields are kept out of it, while the
        // name, first address line and postcode get hints so they can be filled in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutofillManager afm = getSystemService(AutofillManager.class);
            if ((afm != null) && afm.isEnabled()) {
                editCardNum.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                editCardExpiry.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                editCardCvv.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                editCardBillName.setAutofillHints(View.AUTOFILL_HINT_NAME);
                editCardBillAddLine1.setAutofillHints(View.AUTOFILL_HINT_POSTAL_ADDRESS);
                editCardBillPostCode.setAutofillHints(View.AUTOFILL_HINT_POSTAL_CODE);
            }
        }


        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(this);

        scanCardButton = findViewById(R.id.scanCard);
        scanCardButton.setOnClickListener(this);
    }

    /**
     * Acts only when given the expiry field itself.
     */
    public void showDatePickerDialog(View v) {
        if (v != editCardExpiry)
            return;
        editCardExpiry.showDatePickerDialog(getSupportFragmentManager());
    }

    /**
     * Inserts a space at index 4, 9 and 14, so typing "12345" becomes "1234 5". The loop bound is
     * re-read after each insert. The lock stops the recursion, because s.insert triggers
     * afterTextChanged again. Text longer than 16 characters is left alone, since "1234 5678 9012
     * 3" is 16 characters and the next space would only be needed at index 19.
     */
    public static class CreditCardNumberFormattingTextWatcher implements TextWatcher {

        private boolean lock;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (lock || s.length() > 16) {
                return;
            }
            lock = true;
            // Insert a space after every group of four digits
            for (int i = 4; i < s.length(); i += 5) {
                if (s.toString().charAt(i) != ' ') {
                    s.insert(i, " ");
                }
            }
            lock = false;

        }
    }
}
