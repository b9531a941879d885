/*
 * Lets the user choose how to pay (account, card, cash or voucher) and hands the choice back to
 * the caller as the PAY_TYPE extra with RESULT_FIRST_USER. Launch extras decide whether choices
 * are written to the stored default settings or applied to the application's current job, and
 * whether the screen acts at once (quick set) or closes itself on resume. Choosing account sends
 * the credentials to the server through JsonReqRespHandler, and the reply arrives in
 * onTaskComplete. Card and account setup open sub-activities whose results come back through
 * onActivityResult and onPostResume. Dialogs report back through onAlertDialogDone, keyed by the
 * REQ_ constants, and most exits go through setResultAndReturn, which may show card info before
 * finishMe ends the screen.
 */
package com.seldalio.seldalioShared;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.common.AccountUser;
import com.seldalio.common.CreditCard;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.Settings;
import com.seldalio.job.Job;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Credentials;
import com.seldalio.verbs.Verb;

/**
 * Acts as its own click, dialog and network-completion listener, so all three kinds of callback
 * share selectedPayType and the mode flags held in its fields.
 */
public class SeldalioSharedPayTypeActivity extends FragmentActivity
        implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, AsyncTaskCompleteListener {
    /**
     * Set in onCreate to 16 dp converted to pixels for the display density, for example 32 px at a
     * density of 2.0.
     */
    int padding;
    Button buttonAccount, buttonCard, buttonCash, buttonVoucher;

    ImageButton buttonAccClear, buttonAccSetup, buttonCardClear, buttonCardSetup;
    Button buttonCardDummy;
    SeldalioSharedSaveCancelView viewSaveCancel;
    /**
     * loadDefSettings is true when the launch intent carries LOAD_DEF_SET at all, whatever its
     * value, and it switches reads and writes to DefaultSettings instead of the current job.
     * loadEmptySettings likewise tracks whether LOAD_EMPTY_SET is present and is only passed on to
     * the card view in quick set.
     */
    boolean loadDefSettings, loadEmptySettings;
    /**
     * Copied from INVOKE_VALIDATION when present, else false, and forwarded unchanged to the
     * account and card setup activities.
     */
    boolean invokeValidation;
    /**
     * Holds one of the SeldalioDefs payment type constants. -1 matches none until initControls
     * overwrites it from PAY_TYPE, and a missing extra yields 0 there.
     */
    int selectedPayType = -1;
    /**
     * When true, initControls starts the flow for the preselected type straight away, and a
     * cancelled sub-activity makes onPostResume return the result.
     */
    boolean quick_set = false;

    /**
     * These codes tag both dialogs and sub-activity launches; onAlertDialogDone and
     * onActivityResult tell them apart only by value.
     */
    final int REQ_ACC_CLR = 0;
    final int REQ_CARD_CLR = 1;
    final int REQ_ACC_DEF_PT = 2;
    final int REQ_CASH_DEF_PT = 3;
    final int REQ_CARD_DEF_PT = 4;
    final int REQ_SHOW_ACC = 5;
    final int REQ_SHOW_CC_CHARGES = 6;
    final int REQ_VOUCHER = 7;

    /**
     * Results carrying this code are skipped by onActivityResult.
     */
    final int REQ_CODE_CARD_LIST = 101;

    /**
     * Only dialogs that registered this activity as their listener arrive here. Dialogs built
     * elsewhere with REQ_ACC_CLR set either no listener or their own anonymous one, so the
     * clearing branch runs only for the account clear confirmation. That branch blanks the stored
     * account name, user name and password and persists them with update.
     */
    @Override
    public void onAlertDialogDone(int request, int buttons, int buttonID) {
        Settings settings = DefaultSettings.getInstance().getSettings();
        if (request == REQ_ACC_CLR) {
            if (buttonID == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                settings.acc_name = "";
                settings.acc_user_pwd = "";
                settings.acc_user_name = "";
                DefaultSettings.getInstance().update();
            }
        } else if (request == REQ_CARD_CLR) {
            if (buttonID == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                settings.removeDefaultCard();
                DefaultSettings.getInstance().update();
            }
        } else if (request == REQ_SHOW_ACC) {
            // Reached after the invalid-account dialog from onTaskComplete, sending the user to
            // correct the account details.
            showAccView();
        } else if (request == REQ_SHOW_CC_CHARGES) {
            // Reached once the card info text shown by setResultAndReturn is acknowledged;
            // finishing waits until then.
            finishMe();
        }
    }

    /**
     * Back does not cancel: it stores and returns the current selection in the same way a save
     * does.
     */
    @Override
    public void onBackPressed() {
        setResultAndReturn();
    }

    @Override
    public void onClick(View v) {
        // ret starts true, so cash and any view id not matched below end the screen through
        // setResultAndReturn. Branches that open a dialog, a sub-activity or a credential check
        // clear it so the screen stays up for their callback.
        boolean ret = true;
        if (v.getId() == R.id.buttonPayTypeAccount) {
            uncheckAll();
            selectedPayType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
            setPaymentType();
            // The tick is already set; handleAccClick then either checks the credentials, with
            // onTaskComplete finishing on success, or opens the account view.
            handleAccClick();
            ret = false;
        } else if (v.getId() == R.id.buttonPayTypeCard) {
            // Without 3D support, choosing card selects it immediately and opens the non-3D card
            // entry. With 3D support the row only navigates: to a help note when no cards are
            // saved, or to the saved-card list.
            if (!SeldalioSharedApplication.getInstance().isCard3dSupported()) {


                // non-3D card
                ret = showNewCardView(false);

            } else {
                if (showCardHelp) {
                    showCardUseHelp();
                } else {
                    showCardList();   // list of saved cards
                }
                ret = false;
            }

        } else if (v.getId() == R.id.buttonPayTypeCash) {
            // Cash needs no further data, so ret stays true and the screen returns at once.
            uncheckAll();
            selectedPayType = SeldalioDefs.PAYMENT_TYPE_CASH;
            setPaymentType();
        } else if (v.getId() == R.id.buttonPaytypeAccClear) {
            // Clearing is confirmed first; the actual wipe happens in onAlertDialogDone under
            // REQ_ACC_CLR.
            SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, getString(R.string.r_u_sure_clear_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
            dlg.setClickListener(this);
            dlg.show(getSupportFragmentManager(), null);
            ret = false;
        } else if (v.getId() == R.id.buttonPaytypeCardClear) {
            SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_CARD_CLR, getString(R.string.r_u_sure_clear_payment_type), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
            dlg.setClickListener(this);
            dlg.show(getSupportFragmentManager(), null);
            ret = false;
        } else if (v.getId() == R.id.buttonPaytypeAccSetup) {
            showAccView();
            ret = false;
        } else if (v.getId() == R.id.buttonPaytypeCardSetup) {
            // loadDefSettings is passed as both preload and loadBirthDate, so in default-settings
            // mode the card view gets LOAD_DEF_SET true plus LOAD_EMPTY_SET.
            showCardView(loadDefSettings, loadDefSettings);
            ret = false;
        } else if (v.getId() == R.id.voucher_button) {
            showVoucherView();
            ret = false;
        }
        if (ret) {
            setResultAndReturn();
        }
    }

    /**
     * Marks card as the selection and opens the card entry view with LOAD_DEF_SET false and
     * LOAD_EMPTY_SET added. Returning false keeps onClick from finishing while that view is open.
     */
    private boolean showNewCardView(boolean preload) {
        selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
        setPaymentType();
        showCardView(false, true);
        return false;
    }

    /**
     * Set when a sub-activity is cancelled in quick set; the next onPostResume sees it, resets it
     * and returns the result. Android delivers onActivityResult before onResume, so the flag is in
     * place in time.
     */
    boolean saveAndFinishAfterActivityResult = false;

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Handles the reply to the credentials request sent by handleAccClick. A null, error or
     * offline reply only shows a message and leaves the screen open. A valid response stores the
     * returned references in the application's account references (default-settings mode) or on
     * the current job, then returns the result. A well-formed but rejected response shows a dialog
     * whose OK opens the account view through onAlertDialogDone.
     */
    @Override
    public void onTaskComplete(String response) {
        LOG.i("Booker", "Credentials :" + response);
        Credentials creds = new Credentials();
        Object respObject = creds.response(response);
        if (respObject == null || creds.isErrorObj(respObject)) {
            SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, getString(R.string.error_in_connection), null, SeldalioSharedAlertDialogFragment.BUTTON_OK,
                    0);
            dlg.show(getSupportFragmentManager(), null);

        } else if (creds.isOfflineObj(respObject)) {
            Verb.Offline offlineObj = (Verb.Offline) respObject;
            SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, offlineObj.getOfflineMessage(getString(R.string.system_offline)), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            dlg.show(getSupportFragmentManager(), null);
        } else {
            creds.resp = (Credentials.CredentialsResponse) respObject;
            if (SeldalioSharedApplication.getInstance().isValidCredentialsResponse(creds.resp)) {

                Job currentJob = SeldalioSharedApplication.getInstance().currentJob();
                if (loadDefSettings) {
                    SeldalioSharedApplication.getInstance().setAccRefs(creds.resp.references);
                } else {
                    if (currentJob != null) {
                        currentJob.references = creds.resp.references;
                    }
                }

                setResultAndReturn();
            } else {
                SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_ACC, getString(R.string.invalid_acc_info), null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
                dlg.setClickListener(this);
                dlg.show(getSupportFragmentManager(), null);
            }
        }
    }

    private int getPaymentType() {
        return selectedPayType;
    }

    /**
     * Credentials come from stored settings in default-settings mode, otherwise from the current
     * job's user; with no current job the new, empty AccountUser is checked. Valid credentials are
     * sent with the verifying_credentials text and the answer lands in onTaskComplete; invalid
     * ones open the account setup view instead.
     */
    private void handleAccClick() {
        AccountUser user = new AccountUser();
        if (loadDefSettings) {
            Settings settings = DefaultSettings.getInstance().getSettings();
            user.account = settings.acc_name;
            user.username = settings.acc_user_name;
            user.password = settings.acc_user_pwd;
        } else {
            Job job = SeldalioSharedApplication.getInstance().currentJob();
            if (job != null) {
                user = job.user;
            }
        }

        if (user.isValid()) {
            Credentials creds = new Credentials();
            creds.req.account = user.account;
            creds.req.username = user.username;
            creds.req.password = user.password;

            JsonReqRespHandler jsonReqRespHandler = new JsonReqRespHandler(this);
            jsonReqRespHandler.sendJSON(this, creds, getString(R.string.verifying_credentials));

        } else {
            showAccView();
        }
    }

    /**
     * Reads the launch extras, wires the buttons to this listener and hides rows the application
     * does not support. It must run after setContentView, since every control is looked up by id
     * in the inflated layout.
     */
    private void initControls(Bundle savedInstanceState) {
        Bundle bundle = getIntent().getExtras();
        LOG.i("BOOKER", "PaytypeActivity init controls");

        selectedPayType = bundle.getInt("PAY_TYPE");
        // Only key presence is tested, so a caller that puts LOAD_DEF_SET or LOAD_EMPTY_SET, even
        // with false, turns the mode on; FROM_BOOKING_PAGE works the same way.
        loadDefSettings = bundle.containsKey("LOAD_DEF_SET");
        loadEmptySettings = bundle.containsKey("LOAD_EMPTY_SET");
        fromBookingPage = bundle.containsKey("FROM_BOOKING_PAGE");
        invokeValidation = false;
        // getBoolean returns false when QUICK_SET is absent.
        quick_set = bundle.getBoolean("QUICK_SET");
        if (bundle.containsKey("INVOKE_VALIDATION")) {
            invokeValidation = bundle.getBoolean("INVOKE_VALIDATION");
        }

        viewSaveCancel = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPayType);
        viewSaveCancel.SetSubTitle(getString(R.string.default_pay_type));
        viewSaveCancel.SetClickListener(this);


        buttonAccount = (Button) findViewById(R.id.buttonPayTypeAccount);
        buttonAccount.setOnClickListener(this);

        buttonAccClear = (ImageButton) findViewById(R.id.buttonPaytypeAccClear);
        buttonAccClear.setOnClickListener(this);

        buttonAccSetup = (ImageButton) findViewById(R.id.buttonPaytypeAccSetup);
        buttonAccSetup.setOnClickListener(this);

        buttonCard = (Button) findViewById(R.id.buttonPayTypeCard);
        buttonCard.setOnClickListener(this);

        buttonCardSetup = (ImageButton) findViewById(R.id.buttonPaytypeCardSetup);
        buttonCardSetup.setOnClickListener(this);

        buttonCardClear = (ImageButton) findViewById(R.id.buttonPaytypeCardClear);
        buttonCardClear.setOnClickListener(this);

        // With 3D cards, cards are handled through the card list, so the card setup and clear
        // buttons are removed from the layout.
        if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
            buttonCardSetup.setVisibility(View.GONE);
            buttonCardClear.setVisibility(View.GONE);
        } else {
            buttonCardSetup.setVisibility(View.VISIBLE);
            buttonCardClear.setVisibility(View.VISIBLE);
        }

        buttonCardDummy = (Button) findViewById(R.id.buttonPayTypeCardDummy);

        buttonVoucher = (Button) findViewById(R.id.voucher_button);
        buttonVoucher.setOnClickListener(this);

        // For a job rather than stored defaults, the clear buttons are disabled and made
        // INVISIBLE, so they still keep their space in the layout.
        if (!loadDefSettings) {
            buttonAccClear.setVisibility(View.INVISIBLE);
            buttonAccClear.setEnabled(false);

            buttonCardClear.setVisibility(View.INVISIBLE);
            buttonCardClear.setEnabled(false);
        }

        buttonCash = (Button) findViewById(R.id.buttonPayTypeCash);
        buttonCash.setOnClickListener(this);

        if (!SeldalioSharedApplication.getInstance().isAccountSupported()) {
            findViewById(R.id.relLayoutPayTypeAccount).setVisibility(View.GONE);
        }

        if (!SeldalioSharedApplication.getInstance().isCardSupported()) {
            findViewById(R.id.relLayoutPayTypeCard).setVisibility(View.GONE);
        } else if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {

            // In the 3D case the card button shows an info icon and opens help when no card is
            // saved, and otherwise shows a chevron leading to the card list. showCardHelp records
            // which, so uncheckAll can restore the same icon.
            showCardHelp = false;

            if (DefaultSettings.getInstance().getSettings().cards == null || DefaultSettings.getInstance().getSettings().cards.size() == 0) {
                if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
                    showCardHelp = true;
                    buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_small, 0);
                } else {
                    buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right, 0);
                }
            } else {
                buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right, 0);
            }
        }

        if (!SeldalioSharedApplication.getInstance().isCashSupported()) {
            findViewById(R.id.relLayoutPayTypeCash).setVisibility(View.GONE);
        }

        if (!SeldalioSharedApplication.getInstance().voucherAccepted()) {
            findViewById(R.id.relativeLayoutVoucher).setVisibility(View.GONE);
        }

        // Resets all icons, then ticks the preselected type.
        uncheckAll();
        setPaymentType();
        // Quick set jumps straight into the flow for the preselected type. Account goes through
        // credential verification. A non-3D card opens the card view only when the stored or job
        // card is missing or invalid, and a 3D card always opens it.
        if (quick_set) {
            if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
                handleAccClick();
            } else if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_CARD) {
                if (!SeldalioSharedApplication.getInstance().isCard3dSupported()) {
                    CreditCard cc = new CreditCard();
                    Job job = SeldalioSharedApplication.getInstance().currentJob();
                    if (loadDefSettings) {
                        cc = DefaultSettings.getInstance().getSettings().card;
                    } else if (job != null) {
                        cc = job.card;
                    }
                    if (cc == null || !cc.isValid()) {
                        showCardView(loadDefSettings, loadDefSettings);
                    }
                } else {
                    showCardView(loadDefSettings, loadEmptySettings);
                }
            }
        }
    }

    /**
     * Decides the card button's action and icon in the 3D case; it is set only in initControls.
     */
    boolean showCardHelp = false;

    /**
     * An info-only dialog with no listener, so pressing OK leaves the selection untouched.
     */
    private void showCardUseHelp() {
        SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, getString(R.string.setup_card_at_next_booking), null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
        dlg.show(getSupportFragmentManager(), null);
    }

    /**
     * Only adds the tick for the selected type and never clears the others, which is uncheckAll's
     * job. A value matching no type ticks nothing.
     */
    private void setPaymentType() {
        if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
            buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
            buttonAccount.setPressed(true);
        } else if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
            buttonCard.setPressed(true);
        } else if (selectedPayType == SeldalioDefs.PAYMENT_TYPE_CASH) {
            buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkboxticked, 0);
            buttonCash.setPressed(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * In default-settings mode the chosen type is saved as the default, and choosing account or
     * cash also drops the default card before the settings are persisted. For card, a non-blank
     * cardInfoText is shown first and finishMe waits for its REQ_SHOW_CC_CHARGES callback;
     * otherwise the screen finishes at once. Example: cash with loadDefSettings sets
     * def_payment_type, removes the default card, updates and finishes.
     */
    private void setResultAndReturn() {
        int payType = getPaymentType();
        boolean finish = true;
        if (loadDefSettings) {
            DefaultSettings.getInstance().getSettings().def_payment_type = payType;
            if (payType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT || payType == SeldalioDefs.PAYMENT_TYPE_CASH) {
                removeCardDefaultType();
            }
            DefaultSettings.getInstance().update();
        }

        if (payType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            String info = SeldalioSharedApplication.getInstance().cardInfoText();
            if (info != null && info.trim().length() > 0) {
                finish = false;
                SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_SHOW_CC_CHARGES, info, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
                dlg.setClickListener(this);
                dlg.show(getSupportFragmentManager(), null);

            }
        }
        if (finish) {
            finishMe();
        }
    }

    /**
     * Any exception from removing the card or persisting is caught and dropped, so saving the pay
     * type continues regardless.
     */
    private void removeCardDefaultType() {
        try {
            DefaultSettings.getInstance().getSettings().removeDefaultCard();
            DefaultSettings.getInstance().update();
        } catch (Exception eio) {

        }
    }


    /**
     * RESULT_FIRST_USER rather than RESULT_OK marks a save, the same code onActivityResult here
     * reads as save-and-close from sub-activities.
     */
    private void finishMe() {
        Intent intent = new Intent();
        intent.putExtra("PAY_TYPE", getPaymentType());
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Opens the saved-card dialog with the current default card preselected and no new-card entry.
     * A pick goes on to promptMakeDefaultAndFinish.
     */
    private void showCardList() {
        CreditCard selectedCard = DefaultSettings.getInstance().getSettings().getDefaultCard();

        SeldalioSharedCardListDialog dlg = new SeldalioSharedCardListDialog( new SeldalioSharedCardListDialog.CardListSelectListener() {
            @Override
            public void OnCardSelected(CreditCard card) {
                applySelectedCard(card);
            }
        }, true, selectedCard);
        dlg.hideNewCardOption();
        dlg.setDlgTitle(getString(R.string.card_list));
        dlg.show(getSupportFragmentManager(), null);
    }

    private void applySelectedCard(CreditCard card) {
        promptMakeDefaultAndFinish(card);
    }

    /**
     * Picking the current default card (same pan) ticks card without asking. A different card, or
     * any card when none is default, asks whether to make it the default: Yes stores and persists
     * it and ticks card, while No leaves settings and ticks as they were. A null card does
     * nothing, and no path finishes the screen. Example: default pan P1 and picked pan P2 give a
     * nonzero compareTo, so the prompt appears.
     */
    private void promptMakeDefaultAndFinish(CreditCard card) {
        CreditCard defCard = DefaultSettings.getInstance().getSettings().getDefaultCard();
        boolean prompt = card != null;
        if (prompt && defCard != null) {
            prompt = defCard.pan.compareTo(card.pan) != 0;
        }
        if (prompt) {
            SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, getString(R.string.set_as_def_payment_type), null,
                    SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
            dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
                @Override
                public void onAlertDialogDone(int request, int buttons, int buttonID) {
                    if (buttonID == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                        DefaultSettings.getInstance().getSettings().setDefaultCard(card);
                        DefaultSettings.getInstance().update();

                        selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
                        uncheckAll();
                        setPaymentType();
                    }
                }
            });
            dlg.show(getSupportFragmentManager(), null);
        } else if (card != null) {
            selectedPayType = SeldalioDefs.PAYMENT_TYPE_CARD;
            uncheckAll();
            setPaymentType();
        }
    }


    /**
     * Opens account setup; its result returns to onActivityResult under REQ_ACC_DEF_PT.
     */
    private void showAccView() {
        Intent intent = new Intent(this, SeldalioSharedPaymentAccount.class);
        intent.putExtra("LOAD_DEF_SET", loadDefSettings);
        intent.putExtra("INVOKE_VALIDATION", invokeValidation);
        startActivityForResult(intent, REQ_ACC_DEF_PT);
    }

    /**
     * Chooses the non-3D or 3D card activity from the application's support flag. LOAD_DEF_SET is
     * always sent with preload's value, whereas LOAD_EMPTY_SET is added only when loadBirthDate is
     * true. Results return under REQ_CARD_DEF_PT.
     */
    private void showCardView(boolean preload, boolean loadBirthDate) {
        Intent intent;
        if (!SeldalioSharedApplication.getInstance().isCard3dSupported()) {
            intent = new Intent(this, SeldalioSharedPaymentNon3dCard.class);
        } else {
            intent = new Intent(this, SeldalioSharedPaymentCard.class);
        }
        intent.putExtra("LOAD_DEF_SET", preload);
        if (loadBirthDate) {
            intent.putExtra("LOAD_EMPTY_SET", true);
        }
        intent.putExtra("INVOKE_VALIDATION", invokeValidation);
        startActivityForResult(intent, REQ_CARD_DEF_PT);
    }

    /**
     * Voucher results arrive under REQ_VOUCHER, and onActivityResult treats them like any other
     * sub-activity result.
     */
    private void showVoucherView() {
        Intent intent = new Intent(this, SeldalioSharedVoucher.class);
        startActivityForResult(intent, REQ_VOUCHER);
    }

    /**
     * Resets every row to unselected. In 3D mode the card row gets its navigation icon (info or
     * chevron) rather than an empty checkbox, matching initControls.
     */
    private void uncheckAll() {
        buttonCash.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox, 0);
        buttonAccount.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox, 0);
        if (SeldalioSharedApplication.getInstance().isCard3dSupported()) {
            if (showCardHelp) {
                buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.info_small, 0);
            } else {
                buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_right, 0);
            }
        } else {
            buttonCard.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox, 0);
        }
        buttonAccount.setPressed(false);
        buttonCard.setPressed(false);
        buttonCash.setPressed(false);
    }

    /**
     * The tick is re-applied on every return without clearing the others. RESULT_FIRST_USER from a
     * sub-activity means save and close; after account setup, it asks whether account should
     * become the selected type when it is not already. A cancel in quick set flags the screen to
     * return from the following onPostResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        setPaymentType();
        if (requestCode != REQ_CODE_CARD_LIST) {
            if (resultCode == RESULT_FIRST_USER) {
                // means save&close
                saveAndFinishAfterActivityResult = false;
                if (requestCode == REQ_ACC_DEF_PT && selectedPayType != SeldalioDefs.PAYMENT_TYPE_ACCOUNT) {
                    promptAccPayTypeDefault();

                }
            }
            if (resultCode == RESULT_CANCELED && quick_set) {
                saveAndFinishAfterActivityResult = true;
            }
        }
    }

    /**
     * Yes selects account and redraws the ticks. Both answers then call onPostResume directly, so
     * a return driven by fromBookingPage can happen once the user has answered.
     */
    private void promptAccPayTypeDefault() {
        SeldalioSharedAlertDialogFragment dlg = SeldalioSharedAlertDialogFragment.instance(REQ_ACC_CLR, getString(R.string.set_as_def_payment_type), null,
                SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);
        dlg.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int request, int buttons, int buttonID) {
                if (buttonID == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                    saveAndFinishAfterActivityResult = false;
                    selectedPayType = SeldalioDefs.PAYMENT_TYPE_ACCOUNT;
                    uncheckAll();
                    setPaymentType();

                    onPostResume();
                } else {
                    onPostResume();
                }
            }
        });
        dlg.show(getSupportFragmentManager(), null);
    }

    /**
     * Set when the FROM_BOOKING_PAGE extra is present; when true, every pass through onPostResume
     * returns the current selection.
     */
    private boolean fromBookingPage = false;

    /**
     * Runs after every resume, including returns from sub-activities. The flag is cleared before
     * returning so a later call does not act on it again.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (saveAndFinishAfterActivityResult || fromBookingPage) {
            saveAndFinishAfterActivityResult = false;
            setResultAndReturn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paytype);
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        initControls(savedInstanceState);
    }
}
