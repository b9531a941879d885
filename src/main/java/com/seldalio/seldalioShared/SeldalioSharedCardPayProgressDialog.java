/*
 * Shows a progress dialog that the user cannot cancel while a card-paid booking is unresolved. It
 * polls the server's resolve-status request until a known status comes back, then updates the
 * stored booking and saved cards and tells the listener why it closed. Polling runs from onResume
 * until onPause or until a reply ends it. The only user exit is the cancel button: it confirms,
 * sends a cancel request, logs in again if the session or account needs it, and shows a result
 * message before closing. A static flag, set when the first card is stored, makes a resolved
 * booking ask first whether to make cards the default payment type.
 */
package com.seldalio.seldalioShared;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.seldalio.common.Address;
import com.seldalio.common.CreditCard;
import com.seldalio.common.Status;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.DefaultSettings;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;

import java.util.List;
import java.util.Map;

public class SeldalioSharedCardPayProgressDialog extends DialogFragment {

    /**
     * Server codes compared against reply fields: the login phase sent by the silent re-login, the
     * register result that counts as success, and the cancel reason that marks a declined card.
     */
    public static final int REG_PHASE_LOGIN = 4;
    public static final int REG_ERROR_REGISTRATION_OK = 1;
    public static final int PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED	= 4;

    /**
     * The poll handler, its runnable, and the flags they share; canContinuePolling is only ever
     * cleared in this class, so once a reply ends polling, later polls stop on their first run.
     */
    Handler		handlerPoll = null;
    Runnable	runnablePoll = null;
    boolean isPolling = false;
    boolean canContinuePolling = true;
    int REFRESH_UNRES_JOB_INTERVAL_MILLI = 5000; // poll every 5secs for booking status update
    int REFRESH_UNRES_JOB_FIRST_INT_MILLI = 500; // delay before the first poll
    /**
     * Counts synchronous failures to build or send a poll over the dialog's whole lifetime;
     * nothing in this class resets it after a successful poll.
     */
    int _exception = 0; // number of failed poll attempts before giving up
    final int MAX_EXCEPTION	= 3;
    /**
     * The booking being watched; it is null when the system rebuilds the fragment through the
     * no-argument constructor.
     */
    Job job;
    ICardProgressDismissListener iCardProgressDismissListener;
    /**
     * Child dialogs kept so they can be closed with this one in onDismiss, and so a pending cancel
     * confirmation can be closed once a poll resolves the booking.
     */
    SeldalioSharedAlertDialogFragment cancelWarnAlert = null;
    SeldalioSharedLoginDialog	seldalioSharedLoginDialog = null;
    SeldalioSharedAlertDialogFragment displayAlert = null;

    /**
     * Receives the single reason the progress dialog closed; the caller decides what to show next.
     */
    interface ICardProgressDismissListener	{
        void OnProgressDismissed(DISMISS_STATUS dismissCause);
    }

    public enum DISMISS_STATUS	{
        JOB_STATUS_UPDATED,
        JOB_STATUS_CARD_DECLINED,
        JOB_CANCELLED_OK,
        JOB_CANCELLED_ERROR,
        PROGRESS_ERROR
    }

    /**
     * The constructor used by callers; it supplies the booking to poll and the listener that
     * onResume, dismissDialog and show rely on.
     */
    public SeldalioSharedCardPayProgressDialog(Job job, ICardProgressDismissListener listener)	{
        this.job = job;
        iCardProgressDismissListener = listener;
    }

    /**
     * Used only when the system recreates the fragment; onCreate then closes it at once because
     * job is null.
     */
    public SeldalioSharedCardPayProgressDialog()	{
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.SeldalioAppCompat_AlertDialog);
        // rebuilt by the system (rotation, restore): the booking and listener that showed it are gone
        if(job == null)	{
            dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Used together with setCancelable(false) and setCanceledOnTouchOutside(false) in
        // onResume, so the dialog closes only through dismissDialog or its own dismiss path.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // do nothing so user can not cancel using the back button
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment.
        View view = inflater.inflate(R.layout.card_progress, container, false);

        // The cancel button does not cancel directly; it first asks for confirmation in
        // warnAndCancelJob.
        Button buttonCancel = view.findViewById(R.id.buttonCardProgressCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                warnAndCancelJob();
            }
        });

        // Clears the static card-default prompt flag each time the view is built, so only a card
        // stored after this point can trigger the prompt.
        askCardDefault = false;

        return view;
    }


    @Override
    public void onResume() {

        LOG.i("BOOKER", "CardPayProgress dialog onResume");

        // Window and cancel settings are applied on every resume because the dialog instance
        // already exists by this point.
        this.getDialog().getWindow().setGravity(Gravity.CENTER);

        // we dont want the user to be able to dismiss the dialog other than through full controlled means via the callback
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        super.onResume();

        // DO NOT POLL IF THE CANCELLATION IS ALREADY CONFIRMED, ELSE THE USER WILL JUST BE BLOCKED ON THE SCREEN
        if(job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED || job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE)	{
            // A booking that is already complete is treated like a confirmed cancellation and
            // reports JOB_CANCELLED_OK without polling.
            dismissDialog(DISMISS_STATUS.JOB_CANCELLED_OK);
        }
        else	{
            // make sure the status of the job is updated
            startPolling();
        }
    }

    @Override
    public void onPause() {
        // Polling stops whenever the fragment is not in the foreground; onResume starts a fresh
        // handler and runnable.
        stopPolling();
        super.onPause();
    }

    private void startPolling()	{
        LOG.i("BOOKER", "CardPayProgressDialog startPolling");

        // A new handler and runnable are built on every call, so stopPolling can throw both away
        // and the next resume starts clean.
        handlerPoll = new Handler();
        runnablePoll = new Runnable() {
            public void run() {
                try {
                    if(canContinuePolling)	{
                        // The runnable re-posts itself after sending each request without waiting
                        // for the reply, so a slow reply can overlap the next poll.
                        refreshUnresolvedJobStatus();

                        // re - post
                        handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_INTERVAL_MILLI);
                    }
                    else	{
                        // Once a reply clears canContinuePolling, the runnable removes itself
                        // instead of re-posting, which ends the loop.
                        handlerPoll.removeCallbacks(runnablePoll);
                    }
                }
                catch(Exception e)	{
                    LOG.i("BOOKER", "Error in card prog dlg startPolling removeCallbacks ~" + e.getMessage());
                }
            }
        };

        // The first poll runs after 500 ms and later ones every 5000 ms, so requests go out at
        // about 0.5 s, 5.5 s, 10.5 s and so on.
        handlerPoll.postDelayed(runnablePoll, REFRESH_UNRES_JOB_FIRST_INT_MILLI);
    }

    /**
     * Sends one resolve-status request for the booking. Its reply can end polling, update the
     * stored booking, and close the dialog with a cause. A missing or error reply leaves polling
     * running, and an offline reply stops it silently.
     */
    private void refreshUnresolvedJobStatus()	{
        try {
            isPolling = true;

            ResolveStatus rs = new ResolveStatus();
            rs.req.uuid	= job.jobuuid;
            rs.req.verbVersion = "1.0";

            // include the job id once the server has assigned one
            if(job.jobid > 0)	{
                rs.req.job = job.jobid;
            }

            JsonReqRespHandler jsonReqRespHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                @Override
                public void onTaskComplete(String result) {
                    LOG.i("BOOKER", "card prog dlg refreshUnresolvedJobStatus result =" + result);
                    isPolling = false;

                    ResolveStatus rsReply = new ResolveStatus();
                    Object rsObj = rsReply.response(result);

                    if (rsObj != null && rsReply.isErrorObj(rsObj) == false) {
                        if (rsReply.isOfflineObj(rsObj)) {
                            canContinuePolling = false;
                        } else {
                            rsReply.resp = (ResolveStatus.ResolveStatusResponse) rsObj;

                            // Only the first status entry is read; STATUS_UNKNOWN means the
                            // booking is still pending, and any other value ends polling.
                            Status status = rsReply.resp.status.get(0);

                            if (status.status != SeldalioDefs.STATUS_UNKNOWN) {
                                canContinuePolling = false;
                                // cancel any messgae dialog that may have been displayed due to a previous failed cancellation attempt
                                if (cancelWarnAlert != null) {
                                    try {
                                        cancelWarnAlert.dismiss();
                                    } catch (Exception e) {
                                    }
                                }

                                try {
                                    SeldalioSharedCardPayProgressDialog.DISMISS_STATUS dismissStatusCause;
                                    // The result comes from the unresolved booking held by
                                    // JobBookings, not from this.job; if no unresolved booking
                                    // exists, a NullPointerException is thrown and leads to
                                    // PROGRESS_ERROR below.
                                    job = updateResolveStatus(rsReply.resp);
                                    // A declined card takes priority over any other outcome and
                                    // skips the default-card prompt.
                                    if (status.cancelReason == PUSH_NOTIF_CANCEL_REASON_CARD_DECLINED) {
                                        dismissStatusCause = SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_CARD_DECLINED;
                                    } else {
                                        dismissStatusCause = SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_UPDATED;
                                    }

                                    // The prompt is shown only for a normal update; the flag is
                                    // cleared before asking so a later resolve cannot ask again.
                                    if (SeldalioSharedCardPayProgressDialog.promptCardDefault() && dismissStatusCause == SeldalioSharedCardPayProgressDialog.DISMISS_STATUS.JOB_STATUS_UPDATED) {
                                        SeldalioSharedCardPayProgressDialog.resetPromptCardFlag();
                                        askCardDefaultAndDismiss(dismissStatusCause);
                                    } else {
                                        dismissDialog(dismissStatusCause);
                                    }
                                } catch (NullPointerException ex) {
                                    LOG.i("BOOKER", "Error in updateResolveStatus " + ex.getMessage());
                                    dismissDialog(DISMISS_STATUS.PROGRESS_ERROR);
                                }
                            }
                        }
                    }
                }
            });

            // Any exception thrown while building or sending the request lands in the catch below;
            // exceptions thrown inside the reply callback do not.
            jsonReqRespHandler.sendJSON(getActivity(), rs, false, null, true);
        }
        catch(Exception e)	{
            // The limit is checked before the counter goes up, so with MAX_EXCEPTION of 3,
            // failures one to three are ignored and the fourth stops polling and closes with
            // PROGRESS_ERROR.
            if(_exception >= MAX_EXCEPTION)	{
                LOG.i("BOOKER", "Error in card prog dlg refreshUnresolvedJobStatus " + e.getMessage());
                stopPolling();

                dismissDialog(DISMISS_STATUS.PROGRESS_ERROR);
            }
            _exception ++;
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {

        // If the manager is missing or has already saved its state, the dialog is not shown; the
        // listener gets PROGRESS_ERROR at once so the caller is not left waiting.
        if(fragmentManager != null && !fragmentManager.isStateSaved()) {
            super.show(fragmentManager, tag);
        }
        else	{
            iCardProgressDismissListener.OnProgressDismissed(DISMISS_STATUS.PROGRESS_ERROR);
        }
    }

    /**
     * Every planned close goes through here. The listener is notified before the dialog is
     * dismissed. If there is no activity, or its state is already saved, nothing happens and the
     * dialog stays open.
     */
    private void dismissDialog(DISMISS_STATUS dismissCause) {

        FragmentManager fM = null;
        if(getActivity() != null) {
            fM = getActivity().getSupportFragmentManager();
        }

        if(fM != null && !fM.isStateSaved())	{
            iCardProgressDismissListener.OnProgressDismissed(dismissCause);
            getDialog().dismiss();
        }
    }

    /**
     * Asks whether to make cards the default payment type, then closes with the given cause
     * whichever answer is chosen. If there is no context, it returns without closing.
     */
    private void askCardDefaultAndDismiss(final DISMISS_STATUS dismissCause) {
        if(getContext() == null) {
            return;
        }
        SeldalioSharedAlertDialogFragment dialog =  SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.set_as_def_payment_type), null, SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);

        dialog.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestCode, int buttons, int whichButton) {
                if (whichButton == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                    List<CreditCard> creditCards = DefaultSettings.getInstance().getSettings().cards;

                    // only the first card added is set as default
                    if(creditCards != null) {
                        // On yes, the first saved card is marked default, the default payment type
                        // becomes card, and the settings are saved.
                        creditCards.get(0).isDefault = true;
                        DefaultSettings.getInstance().getSettings().def_payment_type = SeldalioDefs.PAYMENT_TYPE_CARD;
                        DefaultSettings.getInstance().update();
                    }
                }

                dismissDialog(dismissCause);
            }
        });
        dialog.show(getFragmentManager(), null);
    }

    static boolean askCardDefault = false;
    public static boolean promptCardDefault()	{
        return askCardDefault;
    }

    public static void resetPromptCardFlag()	{
        askCardDefault = false;
    }

    /**
     * Applies a resolve-status reply to the booking that JobBookings holds as unresolved, and
     * returns that booking. It copies the status and job id, then, when the reply has resolve
     * data, copies the price, review, valid addresses, vias and card. It saves the booking back
     * under its key. Exceptions after the first step are logged, and the booking is returned only
     * partly updated. It throws NullPointerException when no unresolved booking exists.
     */
    public static Job updateResolveStatus(ResolveStatus.ResolveStatusResponse resolveStatusResponse) throws NullPointerException	{

        JobBookings jobBookings = JobBookings.getInstance();
        Map.Entry<Integer, Job> entry = jobBookings.getUnresolvedJob();
        if (entry != null) {
            // refresh status and other info
            Status newStatus = resolveStatusResponse.status.get(0);

            Job job = entry.getValue();
            try {
                // Without resolve data the status is still written to the booking object, but
                // jobBookings.update is not called.
                if (resolveStatusResponse.resolve != null && job != null) {
                    Integer jobKey	= entry.getKey();
                    job.jobStatus = newStatus;
                    job.jobid = newStatus.job; // in case it was not set
                    job.jobStatus.cancelReason = newStatus.cancelReason; // so that we can get the cancel reason in the CardPayProgressDialog
                    LOG.i("BOOKER", "updateResolveStatus status = " + job.jobStatus.status + " job id =" + newStatus.job);

                    ResolveStatus.Resolve resolve = resolveStatusResponse.resolve.get(0);

                    if (resolve != null) {

                        job.authorised = resolve.authorised;
                        job.priceAvailable = resolve.priceAvailable;
                        job.price = resolve.price;
                        job.review = resolve.review;

                        // Addresses from the reply replace the stored ones only when they are
                        // present and valid; otherwise the booking keeps the ones it was made
                        // with.
                        if (resolve.pickup != null && resolve.pickup.isValid() == true) {
                            job.pickup = resolve.pickup;
                        }
                        if (resolve.dropoff != null && resolve.dropoff.isValid() == true) {
                            job.dropoff = resolve.dropoff;
                        }
                        if (resolve.via != null && resolve.via.size() > 0) {
                            // Vias are stored by position; a null entry leaves the booking's via
                            // at that index unchanged.
                            for (int i = 0; i < resolve.via.size(); i++) {
                                Address via = resolve.via.get(i);
                                if (via != null) {
                                    job.vias.setVia(i, via);
                                }
                            }
                        }

                        // A reply that is not authorised marks the booking cancelled; an
                        // authorised reply with a card string refreshes or adds the saved card.
                        if (resolve.authorised == true) {
                            if (resolve.card != null && resolve.card.length() > 0) {
                                // refresh card info
                                // go through all cards to find one that has matching card info
                                CreditCard foundCard = null;

                                List<CreditCard> cards = DefaultSettings.getInstance().getSettings().cards;
                                if (cards != null) {
                                    String sCardInfo = obtainCardInfo(resolve);
                                    for (CreditCard card : cards) {
                                        if (hasMatchingCardInfo(card, sCardInfo)) {
                                            // When the card number matches a saved card, only its
                                            // expiry is updated, and settings are saved only if
                                            // the expiry actually changed.
                                            if (card.expiry.equalsIgnoreCase(resolve.expiry) == false) {
                                                // store the new expiry
                                                card.expiry = resolve.expiry;
                                                DefaultSettings.getInstance().update();
                                            }
                                            foundCard = card;
                                            break;
                                        }
                                    }
                                }
                                boolean isNewCard = foundCard == null;
                                // In both cases the booking gets a new CreditCard holding just the
                                // number and expiry, not the saved card object itself.
                                CreditCard card = isNewCard ? fromResolveStatus(resolve) : fromFoundCard(foundCard);
                                job.card = card;
                                if (isNewCard) {
                                    // If the saved list was empty before this card is added, the
                                    // static flag is set so the progress dialog asks whether to
                                    // make cards the default.
                                    if(DefaultSettings.getInstance().getSettings().initCards().size() <= 0)	{
                                        askCardDefault = true;
                                    }
                                    DefaultSettings.getInstance().getSettings().cards.add(card);
                                    DefaultSettings.getInstance().update();
                                }
                            }
                        }
                        else	{
                            job.jobStatus.status = SeldalioDefs.STATUS_CANCELLED;
                        }

                        jobBookings.update(job, jobKey);
                    }
                }
            }
            catch (Exception e) {
                LOG.i("BOOKER", "CardProgressDialog updateResolveStatus error " + e.getMessage());
            }

            return job;
        }
        else	{
            throw new NullPointerException("Unresolved Job not available!!");
        }

    }

    /**
     * The card string from the reply is used as is for the number comparison.
     */
    private static String obtainCardInfo(ResolveStatus.Resolve resolve) {
        return resolve.card;
    }

    /**
     * Matching depends only on CreditCard.isPanEquals against the reply's card string.
     */
    private static boolean hasMatchingCardInfo(CreditCard creditCard, String cardInfo) {
        return creditCard.isPanEquals(cardInfo);
    }

    private static CreditCard fromFoundCard(CreditCard card) {
        CreditCard creditCard = new CreditCard();
        creditCard.pan = card.pan;
        creditCard.expiry = card.expiry;
        return creditCard;
    }

    private static CreditCard fromResolveStatus(ResolveStatus.Resolve resolve) {
        CreditCard creditCard = new CreditCard();
        creditCard.pan = resolve.card;
        creditCard.expiry = resolve.expiry;
        return creditCard;
    }

    /**
     * Safe to call more than once: later calls find null fields and do nothing. Clearing the
     * runnable also means a poll already running cannot schedule itself again through these
     * fields.
     */
    private void stopPolling()	{
        if(handlerPoll != null) {
            handlerPoll.removeCallbacks(runnablePoll);
        }
        runnablePoll = null;
        handlerPoll = null;
    }

    /**
     * The alert is stored in cancelWarnAlert so a poll that resolves the booking, or onDismiss,
     * can close it; only a yes answer sends the cancel request.
     */
    protected void warnAndCancelJob() {

            cancelWarnAlert = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.r_u_sure_cancel_job), getString(R.string.cancel_job), SeldalioSharedAlertDialogFragment.BUTTON_YESNO, 0);

            cancelWarnAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
                @Override
                public void onAlertDialogDone(int requestCode, int buttons, int whichButton) {
                    if (whichButton == SeldalioSharedAlertDialogFragment.ALERT_YES) {
                        cancelJob();
                    }
                }
            });
            cancelWarnAlert.show(getFragmentManager(), null);
    }

    /**
     * Sends a cancel request with the user's session and id, and turns the reply into a message or
     * a login step. Polling stops on any reply, even a failed one, so the outcome depends only on
     * this request and what follows it.
     */
    private void cancelJob()	{
        Cancel cancel = new Cancel();
        cancel.req.job = job.jobid;
        cancel.req.reason = getString(R.string.card_progress_job_cancel_reason);
        cancel.req.session = UserInfo.getInstance().getUser().session;
        cancel.req.userID = UserInfo.getInstance().getUser().userID;

        JsonReqRespHandler jsonReqRespHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                LOG.i("BOOKER", "Cancel req (from card pay progress dialog) result : " + result);

                Cancel cr = new Cancel();
                Object cancObj = cr.response(result);

                stopPolling();
                // If the fragment has been detached by the time the reply arrives, nothing more is
                // done.
                if(getContext() == null)	{
                    return;
                }
                // A missing, error or offline reply is shown as a connection failure and then
                // closes with JOB_CANCELLED_ERROR.
                if(cancObj == null || cr.isErrorObj(cancObj) == true || cr.isOfflineObj(cancObj) == true)	{
                    String message = getString(R.string.cancel_booking_failed) + "\n(" + getString(R.string.conn_server_failed) + ")";
                    displayMessageAndDismiss(message, false);
                }
                else	{
                    cr.resp = (Cancel.CancelResponse)cancObj;
                    if(cr.resp.access == SeldalioDefs.ACCESS_OK)	{
                        // Both cancelled and complete count as a successful cancel; any other
                        // status closes with JOB_CANCELLED_ERROR once the message is acknowledged.
                        boolean success = (cr.resp.status == SeldalioDefs.STATUS_CANCELLED) || (cr.resp.status == SeldalioDefs.STATUS_COMPLETE);
                        if(!success)	{
                            displayMessageAndDismiss(getString(R.string.cancel_booking_failed), false);
                        }
                        else	{
                            String message = getString(R.string.cancel_booking_success);

                            // Display the notification about refund only when the job
                            // was paid by card and there could be payment needing refund
                            boolean shouldNotifyRefund = job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD
                                    && cr.resp.needsRefund;

                            if(shouldNotifyRefund)
                            {
                                message += "\n";
                                message += getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name));
                            }

                            displayMessageAndDismiss(message, true);
                        }
                    }
                    else if(cr.resp.access == SeldalioDefs.ACCESS_BLACKLISTED)	{
                        // A blacklisted device or an inactive user goes to the login dialog, whose
                        // success retries cancelJob. Any access value not handled here leaves the
                        // dialog open with polling stopped.
                        String message = getString(R.string.device_blacklisted) +
                                (" " + getString(R.string.company_name));
                        displayMessageAndLogin(message);
                    }
                    else if(cr.resp.access == SeldalioDefs.ACCESS_USER_NOT_ACTIVATED)	{
                        // ask the user to begin the activation process via the login button
                        displayMessageAndLogin(getString(R.string.user_not_activated));
                    }
                    else if(cr.resp.access == SeldalioDefs.ACCESS_SESSION_INVALID)	{
                        // An invalid session first tries a silent re-login, then repeats the
                        // cancel.
                        loginAndTryCancel();
                    }
                }
            }

        });
        jsonReqRespHandler.sendJSON(getActivity(), cancel, getString(R.string.requesting_job_cancel));
    }

    /**
     * Sends a register request in the login phase; a result of REG_ERROR_REGISTRATION_OK repeats
     * cancelJob, and any other or failed reply falls back to the login dialog.
     */
    private void loginAndTryCancel()	{
        Register reg = new Register();
        reg.req.phase = REG_PHASE_LOGIN;

        JsonReqRespHandler jsonReqRespHandler = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
                                                                           @Override
                                                                           public void onTaskComplete(String result)	{
                                                                               if(getContext() == null)	{
                                                                                   return;
                                                                               }
                                                                               Register regReply = new Register();

                                                                               Object genericResp = regReply.response(result);

                                                                               if(genericResp != null && regReply.isOfflineObj(genericResp) == false && regReply.isErrorObj(genericResp) == false) {

                                                                                   regReply.resp = (Register.RegisterResponse) genericResp;
                                                                                   if(regReply.resp.registerError == REG_ERROR_REGISTRATION_OK)	{
                                                                                       cancelJob();
                                                                                   }
                                                                                   else	{
                                                                                       displayMessageAndLogin(getString(R.string.user_login_session_failed));
                                                                                   }
                                                                               }
                                                                               else	{
                                                                                   displayMessageAndLogin(getString(R.string.user_login_session_failed));
                                                                               }
                                                                           }
                                                                       }
        );
        jsonReqRespHandler.sendJSON(getActivity(), reg, getString(R.string.please_wait_message));
    }

    /**
     * Opens the login dialog, whose success repeats cancelJob; any exception while opening it is
     * only logged, which leaves the progress dialog open.
     */
    private void displayMessageAndLogin(String message)	{
        try	{
            seldalioSharedLoginDialog = new SeldalioSharedLoginDialog(getActivity(), R.style.SeldalioAppCompat_AlertDialog, new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
                @Override
                public void OnLoginOk() {
                    cancelJob();
                }
            });
            seldalioSharedLoginDialog.setSupportFragmentManager(getFragmentManager());
            seldalioSharedLoginDialog.show();
        }
        catch(Exception e)	{
            LOG.i("BOOKER", "Error in displayMessageAndLogin " + e.getMessage());
        }
    }

    /**
     * Shows a single OK alert, and only when it is acknowledged does the progress dialog close,
     * with the cancel result passed in.
     */
    private void displayMessageAndDismiss(String message, final boolean cancelled)	{
        displayAlert = SeldalioSharedAlertDialogFragment.instance(0, message, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

        displayAlert.setClickListener(new SeldalioSharedAlertDialogFragment.AlertDialogListener() {
            @Override
            public void onAlertDialogDone(int requestCode, int buttons, int whichButton) {
                handleCancelJobMessage(cancelled);
            }
        });

        // Uses the activity's fragment manager instead of this fragment's, so the alert is not
        // tied to the progress dialog's own fragment.
        displayAlert.show(SeldalioSharedCardPayProgressDialog.this.getActivity().getSupportFragmentManager(), null);
    }

    private void handleCancelJobMessage(boolean success) {
        // Turns the boolean cancel outcome into JOB_CANCELLED_OK or JOB_CANCELLED_ERROR.
        dismissDialog(success ? DISMISS_STATUS.JOB_CANCELLED_OK : DISMISS_STATUS.JOB_CANCELLED_ERROR);
    }

    /**
     * Closes any child dialog still open so none is left behind the closed progress dialog. Each
     * reference is cleared after dismissal, and errors from dismissing are ignored.
     */
    @Override
    public void onDismiss(DialogInterface dialog)	{

        super.onDismiss(dialog);

        try	{
            if(cancelWarnAlert != null) {
                cancelWarnAlert.dismiss();
                cancelWarnAlert = null;
            }
            if(displayAlert != null) {
                displayAlert.dismiss();
                displayAlert = null;
            }
            if(seldalioSharedLoginDialog != null)	{
                seldalioSharedLoginDialog.dismiss();
                seldalioSharedLoginDialog = null;
            }
        }
        catch(Exception e)	{}
    }

}
