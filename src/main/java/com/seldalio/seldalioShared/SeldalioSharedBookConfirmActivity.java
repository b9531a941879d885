/*
 * Shows one booked job (pickup, dropoff, vias, payment, vehicle, price, status and reference
 * number) and lets the user cancel, edit, rebook, book a return, delete, track, save its addresses
 * as favourites, open a receipt link or leave feedback. onCreate takes the job from the
 * application's current job and reads flags from the intent extras. It then either builds the
 * screen at once through InitControls, or first asks the server to resolve a completed job's
 * estimated price and builds the screen when that reply arrives. Cancelling runs through a reason
 * dialog and a Cancel request whose reply comes back to onTaskComplete; an invalid session
 * triggers a Register login whose listener sends the cancel again. Most other actions pass the job
 * id to SeldalioSharedActivity as intent extras with FLAG_ACTIVITY_CLEAR_TOP, and the fields job,
 * backToBookings and the two cancel reasons carry state between these steps.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.seldalio.adapters.SeldalioSharedVehTypeAdapter;
import com.seldalio.adapters.MenuListAdapter;
import com.seldalio.common.Address;
import com.seldalio.common.Answer;
import com.seldalio.common.Question;
import com.seldalio.common.Status;
import com.seldalio.common.Vias;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.JobStatus;
import com.seldalio.verbs.Register;
import com.seldalio.verbs.ResolveStatus;
import com.seldalio.verbs.Verb;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * This activity is its own listener for every detail and overflow button, for Cancel replies, for
 * alert dialog results, for server sync events and for EasyPermissions callbacks, so these paths
 * all share the same job and flag fields.
 */
public class SeldalioSharedBookConfirmActivity extends FragmentActivity implements OnClickListener, AsyncTaskCompleteListener,
        SeldalioSharedAlertDialogFragment.AlertDialogListener, SeldalioSharedApplication.SyncServerListener, EasyPermissions.PermissionCallbacks {
    /**
     * Any OK or Cancel click on a dialog that has an OK button leaves the screen. After a
     * successful cancel it goes to the home fragment; otherwise it goes to previous bookings. In
     * both cases gotoHome just finishes instead when backToBookings is set. A Call click starts
     * the permission-checked phone call.
     */
    @Override
    public void onAlertDialogDone(int reqCode, int buttons, int clicked) {
        LOG.i("BOOKER", "requestIdL: " + reqCode + ", buttons: " + buttons + ", clicked: " + clicked);
        if ((clicked == SeldalioSharedAlertDialogFragment.ALERT_CANCEL || clicked == SeldalioSharedAlertDialogFragment.ALERT_OK) && (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OK || buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCANCEL || buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL)) {
            if (bookingCancelled == true)
                gotoHome();
            else
                gotoHome(SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        } else if (clicked == SeldalioSharedAlertDialogFragment.ALERT_CALL)
            contactTaxiCompany();
    }

    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK = 401;

    /**
     * EasyPermissions calls this method again once every permission for this request code is
     * granted, so the call goes ahead after the user accepts without any code in
     * onPermissionsGranted.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        // Calls only when CALL_PHONE is already held. Otherwise it shows the rationale text and
        // asks for the permission, and the call waits for the re-invocation described above.
        if (EasyPermissions.hasPermissions(this, perms))
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        else
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call), RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOK, perms);
    }

    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    MenuListAdapter mMenuAdapter;
    private String[] titles;
    TextView DrawerTitle;
    LinearLayout mDrawerContainer;
    SeldalioSharedSaveCancelView viewSaveCancelBookJob;
    Job job;
    LinearLayout lOverflowMenu;
    ImageButton bOverflowMenu;
    Button bBookAgain;
    Button bBookReturn;
    Button bAddToFav;
    Button bEditJob;
    Button bDeleteJob;
    Button bCancelJob;
    Button bViewReceipt;
    Button buttonFeedback;
    Button buttonCancelJob;
    LinearLayout linViewBookingStatus;
    LinearLayout linViewJobVia;
    TextView tvViewBookingStatus;
    TextView tvViewBookingRefNo;
    Button buttonTrackJob;
    Button buttonDone;
    TextView tvViewjobVia;
    /**
     * Request code given to the alert dialogs raised by cancel replies. onAlertDialogDone logs it
     * but routes only on the buttons shown and the button clicked.
     */
    int CANCEL_REQ = 1;
    JsonReqRespHandler jsonRegistrationReqHandler;
    /**
     * Cleared each time the reason dialog opens. When both reasons are present,
     * cancelJobWithReason sends this list choice in preference to the typed text.
     */
    String userCancelReasonFromList = "";
    String userCancelReasonEntered = "";
    /**
     * True when the activity is started with PREV_BOOK_VIEW_MODE, or when the job turns out to be
     * cancelled or complete. It hides the edit, track and cancel buttons and enables the receipt
     * and delete entries.
     */
    boolean prevBookViewMode = false;
    boolean showDone = false;
    boolean isRebook = false;
    boolean showFeedbackUrl = false;
    String feedbackUrl = null;
    /**
     * Set by PREV_BOOK_VIEW_MODE so that back and gotoHome simply finish and return to the caller.
     * Done, drawer navigation and a successful cancel clear it, so they open
     * SeldalioSharedActivity instead.
     */
    boolean backToBookings = false;
    /**
     * Set only after the server confirms the cancel. It sends the follow-up dialog's OK to the
     * home fragment rather than to previous bookings.
     */
    boolean bookingCancelled = false;
    /**
     * The job's key in JobBookings, from JOB_ID_KEY. It stays -1 when that extra is absent, and
     * the cancel reply writes the new status back only when the key is positive.
     */
    Integer jobIdKey = -1;
    LinearLayout linLoyVoucherRow;
    TextView tvLoyVoucher;
    TextView tvQuotationTitle;
    TextView tvPayable;
    TextView tvAdvSettings;
    TextView tvPickup;
    TextView tvDropoff;
    TextView tvPickupTime;
    TextView tvPayType;
    TextView tvQuotation;
    TextView tvVehType;
    /**
     * Both dialogs are kept in fields so that onStop can dismiss them. A non-null feedDlg also
     * tells showFeedbackDialogOnStart that feedback has already been offered.
     */
    SeldalioSharedViaDialog viaDlg = null;
    SeldalioSharedFeedbackDialog feedDlg = null;
    TextView tvAccRefs;
    ImageButton fbButton;
    ImageButton twitterButton;
    Question[] questions;
    Answer[] answers;

    /**
     * Back first closes an open drawer, then an open overflow menu. Once InitControls has bound
     * lOverflowMenu, a further back press goes to the home fragment, or finishes when
     * backToBookings is set. The last branch is reached only before the controls exist, for
     * example while the resolve-status request is still pending.
     */
    @Override
    public void onBackPressed() {
        // If navigation drawer opened, then close it
        if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
            mDrawerLayout.closeDrawer(mDrawerContainer);
        } else if (lOverflowMenu != null) {
            if (lOverflowMenu.getVisibility() == View.VISIBLE) {
                lOverflowMenu.setVisibility(View.GONE);
            } else
                gotoHome(SeldalioDefs.FRAG_POS_HOME);
        } else {
            if (!backToBookings)
                gotoHome(SeldalioDefs.FRAG_POS_HOME);
            else
                finish();

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id because this activity is the single OnClickListener
        // for the header and for all the buttons bound in InitControls.
        int id = v.getId();
        LOG.i("BOOKER", "CLICK ID: " + id);
        // The header's back button toggles the navigation drawer rather than leaving the screen.
        if (id == R.id.imageButtonBack) {
            // Toggle the navigation drawer
            if (mDrawerLayout.isDrawerOpen(mDrawerContainer)) {
                mDrawerLayout.closeDrawer(mDrawerContainer);
            } else {
                mDrawerLayout.openDrawer(mDrawerContainer);
            }
        } else if (id == R.id.buttonDone) {
            backToBookings = false;
            gotoHome();
        } else if (id == R.id.bViewReceipt) {
            openViewReceiptLink();
        } else if (id == R.id.buttonFeedback) {
            showFeedbackDialog();
        } else if (id == R.id.textViewBookJobVia) {
            showViaDialog();
        } else if (id == R.id.buttonCancelJob || id == R.id.bCancelJob) {
            cancelJob();
            LOG.i("BOOKER", "CANCEL JOB");
        } else if (id == R.id.buttonBookedViewTrackVehicle) {
            // Tracking is handed to SeldalioSharedActivity, which opens previous bookings with the
            // TRACK_JOB id. With CLEAR_TOP, an existing instance in the task is brought forward
            // and the activities above it are removed.
            int jobid = job.jobid;

            Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);

            i.putExtra("TRACK_JOB", jobid);
            startActivity(i);
        } else if (id == R.id.overflowButton) {
            // Toggles the overflow menu; onBackPressed and the edit path also close it.
            lOverflowMenu.setVisibility((lOverflowMenu.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
        } else if (id == R.id.bBookReturn) {
            // A return booking is logged as an analytics event, voucher availability is refreshed,
            // and the work is left to the application's bookJobAgain. The three flags passed to it
            // keep the meaning that method gives them.
            Analytics.trackEvent(getString(R.string.aca_booking_return));
            checkVoucherAvailable();
            SeldalioSharedApplication.getInstance().bookJobAgain(job, true, false, false, this, getSupportFragmentManager());
        } else if (id == R.id.bBookAgain) {
            checkVoucherAvailable();
            int jobid = job.jobid;
            Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);

            i.putExtra("REBOOK_JOB", jobid);
            i.putExtra("REBOOK_JOB2", jobid);
            startActivity(i);
        } else if (id == R.id.bEditJob) {
            // Editing is refused once the job is picked up, in an unknown state, accepted or
            // arrived. Any other status, such as a fresh booking, goes on to the edit hand-off.
            if (job.jobStatus.status == SeldalioDefs.STATUS_POB
                    || job.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN
                    || job.jobStatus.status == SeldalioDefs.STATUS_ACCEPTED
                    || job.jobStatus.status == SeldalioDefs.STATUS_ARRIVED) {
                // The overflow menu is closed before the refusal dialog is shown, so it is not
                // left open behind the dialog.
                if (lOverflowMenu != null) {
                    if (lOverflowMenu.getVisibility() == View.VISIBLE) {
                        lOverflowMenu.setVisibility(View.GONE);
                    }
                }
                // unable to edit as job is already being processed
                final SeldalioSharedAlertDialogFragment dialog = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_edit_booking), null
                        , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                dialog.show(getSupportFragmentManager(), "alert");
            } else {
                // Setting replaces to the job's own id on this activity's job object marks the
                // coming edit as a replacement for this booking before the id is handed over under
                // EDIT_JOB.
                job.replaces = job.jobid;
                int jobid = job.jobid;
                Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);

                i.putExtra("EDIT_JOB", jobid);
                startActivity(i);
            }
        } else if (id == R.id.bDeleteJob) {
            // Deleting is performed by SeldalioSharedActivity from the DELETE_JOB extra; this
            // screen only forwards the id.
            int jobid = job.jobid;
            Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);

            i.putExtra("DELETE_JOB", jobid);
            startActivity(i);
        } else if (id == R.id.bAddToFav) {
            // When the job has vias, only those addresses are saved and the pickup and dropoff are
            // skipped. Otherwise the pickup and dropoff are saved. An address is inserted only if
            // isValid holds and it is not isEqualTo any stored favourite. Its title becomes the
            // shortened label from getTitle.
            try {
                Job j = job;
                FavAddress favAddress = FavAddress.getInstance();
                // The favourites map is read once before any insert, and favAddExists checks each
                // candidate against it.
                Map<Integer, Address> favAdds = favAddress.getFavAddress();
                if (j != null) {
                    if (j.vias != null && j.vias.getCount() > 0) {
                        int viaCount = j.vias.getCount();
                        for (int i = 0; i < viaCount; i++) {
                            Address viaAdd = j.vias.getAddress(i);
                            if (viaAdd.isValid() && !favAddExists(favAdds, viaAdd)) {
                                viaAdd.title = getTitle(viaAdd.toString());
                                favAddress.insert(viaAdd);
                            }
                        }
                    } else {
                        Address pu = j.pickup;
                        if (pu.isValid() && !favAddExists(favAdds, pu)) {
                            pu.title = getTitle(pu.toString());
                            favAddress.insert(pu);
                        }
                        Address drop = j.dropoff;
                        if (drop.isValid() && !favAddExists(favAdds, drop)) {
                            drop.title = getTitle(drop.toString());
                            favAddress.insert(drop);
                        }
                    }
                }


            } catch (Exception ex) {
                // An exception ends the inserts and is only logged. The completion dialog below is
                // shown in every case.
                LOG.i("BOOKER", "Error in addAsFav " + ex.getMessage());
            }

            final SeldalioSharedAlertDialogFragment dialog =
                    SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.status_completed), getString(R.string.fav_address)
                            , SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Cancelling needs a status other than picked-up and the application's canCancelJobs
     * permission. Otherwise a dialog with a Call option is shown, and its clicks come back to
     * onAlertDialogDone.
     */
    private void cancelJob() {
        if (job.jobStatus.status != SeldalioDefs.STATUS_POB && SeldalioSharedApplication.getInstance().canCancelJobs()) {
            showCancelReasonDialog();
        } else {
            final SeldalioSharedAlertDialogFragment dialog =
                    SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_cancel_booking), null
                            , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
            dialog.setClickListener(this);
            dialog.show(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    public void ServerSynched(boolean extStatus) {
        LOG.i("BOOKER", "SERVER SYNC = " + extStatus + ", validating login");
        validateLogin();
    }

    private void openViewReceiptLink() {
        try {
            if (!feedbackUrl.startsWith("http://") && !feedbackUrl.startsWith("https://")) {
                feedbackUrl = "http://" + feedbackUrl;
            }
            Uri uri = Uri.parse(feedbackUrl);
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
            launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(launchBrowser);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the via list read-only for this job, sliding in at full width; onStop dismisses it.
     */
    private void showViaDialog() {

        viaDlg = new SeldalioSharedViaDialog(this, R.style.ViaDialogSlide, job);
        viaDlg.setCanceledOnTouchOutside(true);
        viaDlg.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        viaDlg.setRowsEditable(false);

        viaDlg.show();
    }

    private void showFeedbackDialog() {
        // The dialog gets the question and answer arrays plus the job id and job. Keeping it in
        // feedDlg stops showFeedbackDialogOnStart from opening it a second time.
        feedDlg = new SeldalioSharedFeedbackDialog(this, R.style.ViaDialogSlide, questions, answers, job.jobid);
        feedDlg.setCurrentJob(job);
        feedDlg.setCanceledOnTouchOutside(true);
        feedDlg.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        feedDlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only logs the return from the settings screen; the call is not retried here.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // User returned from the app settings screen
            LOG.d("BOOKER", "returned from settings dialog");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding to EasyPermissions lets it invoke onPermissionsGranted or onPermissionsDenied
        // and re-run the @AfterPermissionGranted method when everything is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    protected void onStop() {
        // Dismisses open dialogs so they do not outlive the window. The fields are not cleared, so
        // after this showFeedbackDialogOnStart still treats feedback as already shown.
        try {
            if (viaDlg != null)
                viaDlg.dismiss();
            if (feedDlg != null)
                feedDlg.dismiss();
        } catch (Exception ex) {

        }
        super.onStop();
    }

    @Override
    public void onTaskComplete(String result) {
        LOG.i("Booker", "Cancel req result : " + result);
        Cancel cnlReq = new Cancel();
        Object resp = cnlReq.response(result);
        if (resp == null) {
            final SeldalioSharedAlertDialogFragment dialog =
                    SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, getString(R.string.conn_server_failed), getString(R.string.cancel)
                            , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
            dialog.setClickListener(this);
            dialog.show(getSupportFragmentManager(), null);
        } else if (cnlReq.isErrorObj(resp)) {
            // job was not cancelled due for some reason
            //show alert dialog with appropriate message and also give option to call dispatchers
            final SeldalioSharedAlertDialogFragment dialog =
                    SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, getString(R.string.cancel_booking_failed), getString(R.string.cancel)
                            , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
            dialog.setClickListener(this);
            dialog.show(getSupportFragmentManager(), null);
        } else if (cnlReq.isOfflineObj(resp)) {

            final SeldalioSharedAlertDialogFragment dialog =
                    SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, ((Verb.Offline) resp).getOfflineMessage(getString(R.string.system_offline)), getString(R.string.cancel)
                            , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, R.drawable.cancel);
            dialog.setClickListener(this);
            dialog.show(getSupportFragmentManager(), null);
        } else {
            try {
                cnlReq.resp = (Cancel.CancelResponse) resp;
                // Any access code other than OK ends the handling. An invalid session starts a
                // login that sends the cancel again when it succeeds; other codes return silently.
                if (cnlReq.resp.access != SeldalioDefs.ACCESS_OK) {
                    if (cnlReq.resp.access == SeldalioDefs.ACCESS_SESSION_INVALID)
                        validateLogin();
                    return;
                }
                //only update status in the job object
                job.jobStatus.status = cnlReq.resp.status;
                //update the status back in the list
                if (jobIdKey > 0)
                    JobBookings.getInstance().update(job, jobIdKey);
                // Both complete and cancelled count as a successful cancel. Any other returned
                // status shows the unable-to-cancel dialog instead.
                if (cnlReq.resp.status == SeldalioDefs.STATUS_COMPLETE || cnlReq.resp.status == SeldalioDefs.STATUS_CANCELLED) {

                    String msg = getString(R.string.cancel_booking_success);
                    Analytics.trackEvent(getString(R.string.aca_booking_cancel));
                    // Clearing backToBookings and setting bookingCancelled makes the dialog's OK
                    // go to the home fragment instead of finishing.
                    backToBookings = false;
                    bookingCancelled = true;
                    // For card payments that need a refund, a contact line naming the company is
                    // added to the message. Every card payment also gets OK plus Call buttons,
                    // while other payment types get OK only.
                    boolean payByCC = (job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD);
                    if (payByCC && cnlReq.resp.needsRefund) {
                        msg += "\n";
                        // show the company name on the below message
                        String taxiCompanyName = getString(R.string.company_name);
                        msg += getString(R.string.please_contact_for_cc_refund, taxiCompanyName);
                    }
                    final SeldalioSharedAlertDialogFragment dialog = SeldalioSharedAlertDialogFragment.instance(CANCEL_REQ, msg
                            , getString(R.string.cancel_job)
                            , (payByCC ? SeldalioSharedAlertDialogFragment.BUTTON_OKCALL : SeldalioSharedAlertDialogFragment.BUTTON_OK), R.drawable.tick);
                    dialog.SetHideNeedHelpMsg();
                    dialog.setClickListener(this);
                    dialog.show(getSupportFragmentManager(), null);
                    // Voucher availability is re-checked after a successful cancel.
                    checkVoucherAvailable();
                } else {
                    final SeldalioSharedAlertDialogFragment dialog =
                            SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.unable_to_cancel_booking), null
                                    , SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                    dialog.setClickListener(this);
                    dialog.show(getSupportFragmentManager(), "alert");
                }
            } catch (Exception ex) {

            }
        }
    }


    /**
     * Wraps the application's voucher check and swallows any exception, so callers can invoke it
     * freely from button handlers.
     */
    private void checkVoucherAvailable() {
        try {
            SeldalioSharedApplication.getInstance().checkVoucherAvailable();
        } catch (Exception ex) {

        }
    }

    /**
     * Sends an authenticate-phase Register request through the shared session listener. An error
     * reply to it falls through to a full login.
     */
    public void validateSession() {
        Register req = new Register();
        req.req.phase = SeldalioDefs.REG_PHASE_AUTHENTICATE;
        AsyncTaskCompleteListener action = new sessionVerificationListener(req.req.phase);
        jsonRegistrationReqHandler = new JsonReqRespHandler(action);
        jsonRegistrationReqHandler.sendJSON(this, req, getString(R.string.syncing_with_server));
        req.req.updatewithCurrent();
    }

    /**
     * Sends a login-phase Register request. Its listener remembers the login phase, so an error
     * reply is not retried, while a success resends the pending cancel.
     */
    public void validateLogin() {
        Register req = new Register();
        req.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
        AsyncTaskCompleteListener action = new sessionVerificationListener(req.req.phase);
        jsonRegistrationReqHandler = new JsonReqRespHandler(action);
        jsonRegistrationReqHandler.sendJSON(this, req, getString(R.string.please_wait_message));
        req.req.updatewithCurrent();
    }

    /**
     * Handles both the authenticate and login replies. The phase it was created with decides
     * whether an error reply starts a new login.
     */
    private class sessionVerificationListener implements AsyncTaskCompleteListener {
        int phase;

        sessionVerificationListener(int phase) {
            this.phase = phase;
        }

        @Override
        public void onTaskComplete(String result) {
            // display result of response
            Log.i("BOOKER", "Session1: " + result);
            Register req = new Register();
            Object resp = req.response(result);
            // A null or offline reply is only logged, so the pending cancel is dropped without a
            // message to the user.
            if (resp == null) {
                LOG.i("BOOKER", "REGISTER RESPONSE NULL");
            } else if (req.isOfflineObj(resp)) {
                LOG.i("BOOKER", "SYSTEM OFFLINE");
            } else if (req.isErrorObj(resp)) {
                Register RefreshReq = new Register();
                RefreshReq.req.phase = SeldalioDefs.REG_PHASE_LOGIN;
                if (phase != SeldalioDefs.REG_PHASE_LOGIN)    // a login answered with an error is not sent again
                    validateLogin();
                LOG.i("BOOKER", "SESSION RENEWED");
            } else {
                req.resp = (Register.RegisterResponse) resp;
                // Any registerError above the OK value is a failure. The listed account and
                // session failures open the login dialog; other failure codes are only logged.
                if (req.resp.registerError > SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                    LOG.i("BOOKER", "SESSION ERROR");
                    switch (req.resp.registerError) {
                        case SeldalioDefs.REG_ERROR_FAILED_USER_HAS_BEEN_BLACKLISTED:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_IS_UNKNOWN:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED_PWD_TRIES_EXCEEDED:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOGIN_SESSION_FAILED:
                        case SeldalioDefs.REG_ERROR_FAILED_USER_LOCKED:
                            // session no longer valid/ logged out/ deleted on server
                            showLoginDialog();
                            break;
                    }
                } else if (req.resp.registerError == SeldalioDefs.REG_ERROR_REGISTRATION_OK) {
                    // cancel again because now we are logged in
                    req.resp.updatewithCurrent();
                    cancelJobWithReason();
                }
            }
        }
    }

    /**
     * After a successful login in this dialog, the cancel is sent again with the reasons already
     * held in the fields.
     */
    public void showLoginDialog() {
        SeldalioSharedLoginDialog loginDialog = new SeldalioSharedLoginDialog(SeldalioSharedBookConfirmActivity.this, R.style.SeldalioAppCompat_AlertDialog,
                new SeldalioSharedLoginDialog.LoginDialogResponseListener() {
                    @Override
                    public void OnLoginOk() {
                        cancelJobWithReason();
                    }
                });
        loginDialog.show();
    }

    /**
     * The optional argument picks the fragment position, so gotoHome() opens FRAG_POS_HOME and
     * gotoHome(x) opens fragment x. This activity is not finished when SeldalioSharedActivity
     * starts; CLEAR_TOP only removes activities above an existing instance in the task.
     */
    private void gotoHome(int... id) {
        if (backToBookings)
            finish();
        else {
            int pos = (id.length > 0) ? id[0] : SeldalioDefs.FRAG_POS_HOME;
            Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("SET_FRAG", pos);
            startActivity(i);
        }
    }

    /**
     * Binds every view, sets visibility from the viewing mode and the application's capabilities,
     * fills the job fields, and starts a rebook when one was asked for. It can run twice, from
     * onCreate and again from the refreshJob reply. The cancel, edit and track buttons are only
     * ever hidden here, so a second run cannot show them again.
     */
    private void InitControls() {
        viewSaveCancelBookJob = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelBooked);
        viewSaveCancelBookJob.SetSubTitle(getString(R.string.review_confirm));
        viewSaveCancelBookJob.SetClickListener(this);
        viewSaveCancelBookJob.DisplayBackWithHomeIcon(true);

        fbButton = (ImageButton) findViewById(R.id.fbButton);
        fbButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeldalioSharedApplication.getInstance().openFaceBook();
            }
        });

        twitterButton = (ImageButton) findViewById(R.id.twitterButton);
        twitterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SeldalioSharedApplication.getInstance().openTwitter();
            }
        });

        // Each social button is shown only when the application returns a non-empty link for it.
        String fb = SeldalioSharedApplication.getInstance().getFaceBookLink();
        fbButton.setVisibility((fb != null && fb.length() > 0) ? View.VISIBLE : View.GONE);
        String tw = SeldalioSharedApplication.getInstance().getTwitterLink();
        twitterButton.setVisibility((tw != null && tw.length() > 0) ? View.VISIBLE : View.GONE);

        // The order of these titles is the drawer position, and DrawerItemClickListener passes
        // that position straight to gotoHome as the fragment position.
        titles = new String[]{
                getString(R.string.home),
                getString(R.string.bookings),
                getString(R.string.fav_address),
                getString(R.string.settings),
                getString(R.string.about)
        };
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);
        DrawerTitle = (TextView) findViewById(R.id.drawer_title);
        DrawerTitle.setText(UserInfo.getInstance().getUserName(getString(R.string.welcome)));
        mMenuAdapter = new MenuListAdapter(this, titles);
        mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
        mDrawerList.setAdapter(mMenuAdapter);

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Drawer open/close toggle between drawerlayout and maincontent
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.side_nav_bar, R.string.drawer_open,
                R.string.drawer_close) {

            // Executed when the drawer is closed
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                viewSaveCancelBookJob
                        .DisplayBackWithHomeIcon(true);
            }

            // Execute when the drawer is opened
            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                viewSaveCancelBookJob.DisplayBackWithExitIcon();
            }
        };
        // Setting the actionbarToggle to drawer layout
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        tvPickupTime = (TextView) findViewById(R.id.TextViewPickupTime);
        tvPickup = (TextView) findViewById(R.id.textViewPickup);
        tvDropoff = (TextView) findViewById(R.id.textViewDropoff);

        tvPayType = (TextView) findViewById(R.id.textViewPaytype);
        tvVehType = (TextView) findViewById(R.id.textViewVehType);

        bOverflowMenu = (ImageButton) findViewById(R.id.overflowButton);
        bOverflowMenu.setOnClickListener(this);
        lOverflowMenu = (LinearLayout) findViewById(R.id.overflowMenu);
        bBookAgain = (Button) findViewById(R.id.bBookAgain);
        bBookAgain.setOnClickListener(this);
        bBookReturn = (Button) findViewById(R.id.bBookReturn);
        bBookReturn.setOnClickListener(this);
        bAddToFav = (Button) findViewById(R.id.bAddToFav);
        bAddToFav.setOnClickListener(this);
        bEditJob = (Button) findViewById(R.id.bEditJob);
        bEditJob.setOnClickListener(this);
        bDeleteJob = (Button) findViewById(R.id.bDeleteJob);
        bDeleteJob.setOnClickListener(this);
        bCancelJob = (Button) findViewById(R.id.bCancelJob);
        bCancelJob.setOnClickListener(this);
        bViewReceipt = (Button) findViewById(R.id.bViewReceipt);
        bViewReceipt.setOnClickListener(this);

        buttonFeedback = (Button) findViewById(R.id.buttonFeedback);
        buttonFeedback.setOnClickListener(this);

        buttonCancelJob = (Button) findViewById(R.id.buttonCancelJob);
        buttonCancelJob.setOnClickListener(this);
        buttonDone = (Button) findViewById(R.id.buttonDone);
        buttonDone.setOnClickListener(this);
        buttonDone.setVisibility(View.GONE);
        buttonTrackJob = (Button) findViewById(R.id.buttonBookedViewTrackVehicle);
        buttonTrackJob.setOnClickListener(this);
        // When a job exists, showDone is recomputed from its status and overrides any SHOW_DONE
        // extra. For example, SHOW_DONE true on an accepted job becomes false here.
        if (job != null)
            showDone = (job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED
                    || job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE);

        // Done mode switches on past-booking mode. When feedback is enabled,
        // showFeedbackButton(true) hides Done again, so only one of Done and Feedback is visible.
        if (showDone) {
            prevBookViewMode = true;
            buttonCancelJob.setVisibility(View.GONE);
            buttonDone.setVisibility(View.VISIBLE);
            showFeedbackButton(true);
        }
        tvViewBookingStatus = (TextView) findViewById(R.id.textViewViewBookingStatus);
        tvViewBookingRefNo = (TextView) findViewById(R.id.textViewViewBookingRefNo);

        linViewJobVia = (LinearLayout) findViewById(R.id.linViewJobVia);
        tvViewjobVia = (TextView) findViewById(R.id.textViewBookJobVia);
        tvViewjobVia.setOnClickListener(this);

        tvLoyVoucher = (TextView) findViewById(R.id.tvVoucher);
        linLoyVoucherRow = (LinearLayout) findViewById(R.id.voucherRow);
        linLoyVoucherRow.setVisibility(View.GONE);
        tvQuotation = (TextView) findViewById(R.id.TextViewQuotation);
        tvQuotationTitle = (TextView) findViewById(R.id.textViewQuoteTitle);
        tvPayable = (TextView) findViewById(R.id.tvFinalPrice);
        // The detail rows are filled only when there is a job; with a null job the views keep
        // their layout defaults.
        if (job != null) {
            setPickupTime(prevBookViewMode);
            setPickup();
            setDropoff();
            setPaymentType();
            setVehType();
            setQuotation();
            showVia();
        }

        // In past-booking mode the receipt button appears only when the job has a non-empty review
        // link. The edit, track and both cancel buttons are hidden.
        if (prevBookViewMode) {
            showFeedbackUrl = false;
            feedbackUrl = (job != null) ? job.review : null;
            if (feedbackUrl != null && feedbackUrl.length() > 0) {
                LOG.i("BOOKER", "FEEDBACK =" + feedbackUrl);
                showFeedbackUrl = true;
                bViewReceipt.setVisibility(View.VISIBLE);
            } else {
                LOG.i("BOOKER", "FEEDBACK NOT AVAILABLE");
                bViewReceipt.setVisibility(View.GONE);
            }
            bEditJob.setVisibility(View.GONE);
            buttonTrackJob.setVisibility(View.GONE);
            buttonCancelJob.setVisibility(View.GONE);
            bCancelJob.setVisibility(View.GONE);
        } else {
            // For an active booking, feedback, delete and receipt are hidden, because they only
            // apply after the job is finished.
            showFeedbackButton(false);
            bDeleteJob.setVisibility(View.GONE);
            bViewReceipt.setVisibility(View.GONE);

        }
        // The application's capability switches apply in both modes, so they can hide the cancel
        // and edit buttons even on an active booking.
        if (!SeldalioSharedApplication.getInstance().canCancelJobs()) {
            buttonCancelJob.setVisibility(View.GONE);
            bCancelJob.setVisibility(View.GONE);
        }
        if (!SeldalioSharedApplication.getInstance().canEditJobs())
            bEditJob.setVisibility(View.GONE);

        if (job != null) {
            tvViewBookingStatus.setText(job.getStatusString(this));
            tvViewBookingRefNo.setText("" + job.jobid);
        }
        // Replaces the review subtitle set at the start of this method, so the header always ends
        // up reading as a booking view.
        viewSaveCancelBookJob.SetSubTitle(getString(R.string.view_booking));

        // A REBOOK start runs the same hand-off as the Book Again button as soon as the screen is
        // built.
        if (isRebook && job != null) {
            int jobid = job.jobid;
            Intent i = new Intent(getApplicationContext(), SeldalioSharedActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);

            i.putExtra("REBOOK_JOB", jobid);
            i.putExtra("REBOOK_JOB2", jobid);
            startActivity(i);
        }

        try {
            SeldalioSharedApplication.getInstance().checkVoucherAvailable();
        } catch (Exception ex) {

        }
    }

    /**
     * A true argument has effect only when the application enables feedback. It shows Feedback,
     * hides Done, and switches the label to the feedback string once the job has feedback left. A
     * false argument always hides the button.
     */
    private void showFeedbackButton(boolean show) {
        if (show) {
            if (SeldalioSharedApplication.getInstance().isFeedBackEnabled()) {
                buttonFeedback.setVisibility(View.VISIBLE);
                buttonDone.setVisibility(View.GONE);

                if ((job != null) && job.feedbackLeft)
                    buttonFeedback.setText(R.string.feedback);
            }
        } else
            buttonFeedback.setVisibility(View.GONE);
    }

    /**
     * Shows the voucher value as the currency symbol followed by two decimals, so 5.5 becomes the
     * symbol plus 5.50 in the default locale. The row is hidden when vouchers are not accepted,
     * when the job has no voucher id or an id of -1, or when the value is not positive.
     */
    private void setLoyaltyVoucher() {
        if (SeldalioSharedApplication.getInstance().voucherAccepted() && job != null && job.voucherID != null) {
            if (job.voucherID != -1) {
                if (job.voucherVal > 0)
                    tvLoyVoucher.setText(getString(R.string.currency_sym) + String.format("%.2f", job.voucherVal));
                else
                    findViewById(R.id.voucherRow).setVisibility(View.GONE);

            } else
                findViewById(R.id.voucherRow).setVisibility(View.GONE);

        } else
            findViewById(R.id.voucherRow).setVisibility(View.GONE);
    }

    /**
     * A single via shows its full address. Two or more show a bordered "+n" badge, for example
     * "+3" for three vias. The row is hidden when there are no vias or no job.
     */
    private void showVia() {
        if (job == null || job.vias == null) {
            linViewJobVia.setVisibility(View.GONE);
            return;
        }
        int count = job.vias.getCount();
        if (count > 0) {
            // display vias
            getString(R.string.via);
            String via = "";
            if (count == 1)
                via = job.vias.getAddress(0).toString();
            else {
                // Show like +n
                via = "+" + count;
                tvViewjobVia.setBackground(getResources().getDrawable(R.drawable.element_border));
                tvViewjobVia.setPadding(50, 20, 50, 20);
            }
            linViewJobVia.setVisibility(View.VISIBLE);
            tvViewjobVia.setText(via);
        } else {
            linViewJobVia.setVisibility(View.GONE);
        }
    }

    private void setAdvSettings() {
        // Puts the heading on its own line above the job's formatted advanced settings.
        String advSettings = getString(R.string.adv_settings) + "\n";
        advSettings += job.getFormattedAdvSettings(this);
        tvAdvSettings.setText(advSettings);
    }

    private void setDropoff() {
        // An empty dropoff address is replaced by the no-dropoff text, so the row is never blank.
        String dropoff = job.dropoff.toString();
        if (dropoff.length() == 0)
            dropoff = getString(R.string.no_dropoff_selected);
        tvDropoff.setText(dropoff);
    }

    /**
     * Chooses the payment label. For non-card payments it is paid-by when complete and to-pay-by
     * otherwise. For card payments it is cancelled, charged-to when a final price exists, or
     * to-charge-to. For example, a completed card job with a final price reads charged-to.
     */
    private void setPaymentType() {
        int resId;
        int payType = job.paymentType;
        boolean isPaid = (job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE);
        boolean isCancelled = (job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED);

        // payment type 1 is credit card
        if (payType != SeldalioDefs.PAYMENT_TYPE_CARD)
            resId = (isPaid) ? R.string.total_paid_by : R.string.total_to_pay_by;
        else
            resId = (isCancelled) ? R.string.status_cancelled
                    : ((job.hasFinalPrice()) ? R.string.charged_to : R.string.to_charge_to);
        tvPayType.setText(getString(resId));
        // The payment text is always built with hasFinalPrice false, whatever the label above
        // says.
        tvPayable.setText(getPayTypeString(payType, false));
    }

    /**
     * Maps account, card and cash to their labels, adding the job card's display text for cards.
     * Any other payment type yields an empty string.
     */
    private String getPayTypeString(int payType, boolean hasFinalPrice) {
        String payTypeString = "";
        if (payType == SeldalioDefs.PAYMENT_TYPE_ACCOUNT)
            payTypeString = getString(R.string.account);
        else if (payType == SeldalioDefs.PAYMENT_TYPE_CARD) {
            payTypeString = getString(R.string.credit_card);
            if (job.card != null) {
                payTypeString += job.card.getDisplayCardString(hasFinalPrice);
            }

        } else if (payType == SeldalioDefs.PAYMENT_TYPE_CASH)
            payTypeString = getString(R.string.cash);

        return payTypeString;
    }

    private void setPickup() {
        String pickup = job.pickup.toString();
        tvPickup.setText(pickup);
    }

    /**
     * Uses the formatted pickup time, but falls back to the booked time when the raw pickup time
     * is empty.
     */
    private void setPickupTime(boolean isPast) {
        String time = job.getFormattedPickupTime(this);
        if (job.pickuptime.length() == 0)
            time = job.bookedTime;
        tvPickupTime.setText(time);
    }

    private void setVehType() {
        // The vehicle image is looked up by the lower-cased type name, while the original case is
        // kept for display next to the luggage and passenger capacities.
        String vehType = job.vehicleType;
        ImageView vehImage = (ImageView) findViewById(R.id.vehImage);
        vehImage.setImageBitmap(SeldalioSharedApplication.getInstance().getVehicleTypeImage(vehType.toLowerCase()));


        TextView tvLuggage = (TextView) findViewById(R.id.tvLuggage);
        tvLuggage.setText(job.luggageCapacity + "");
        TextView tvPassenger = (TextView) findViewById(R.id.tvPassenger);
        tvPassenger.setText(job.passengerCapacity + "");
        tvVehType.setText(vehType);
    }

    /**
     * priceAvailable above PRICE_UNKNOWN means some price kind is known, equal to it shows the
     * price-unavailable text, and below it hides the quote row. For at-least or estimated prices,
     * a final price shows fixed, a pre-authorised limit without one shows the abbreviated
     * estimate, and neither shows the full estimate. Exact prices show fixed.
     */
    private void setQuotation() {
        String qText = getString(R.string.quote);

        if (job.priceAvailable > SeldalioDefs.PRICE_UNKNOWN) {
            boolean hasFinalPrice = job.hasFinalPrice();
            int resId = 0;
            if ((job.priceAvailable == SeldalioDefs.PRICE_ATLEAST || job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED))
                resId = (job.preAuthLimitAvailable() || hasFinalPrice) ?
                        (hasFinalPrice ? R.string.fixed_price
                                : R.string.estimated_price_abbrev) : R.string.estimated_price;
            else if (job.priceAvailable == SeldalioDefs.PRICE_EXACT)
                resId = R.string.fixed_price;

            // A positive surcharge makes the quote title tappable to explain it.
            if (job.surcharge > 0)
                tvQuotationTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSurchargeInfo();
                    }
                });
            tvQuotationTitle.setText(getString(resId));
            // The price itself is shown only when the application supports quotes or the job
            // already has a final price; otherwise not-available is shown.
            boolean isPriceAvailable = SeldalioSharedApplication.getInstance().isQuoteSupported() || hasFinalPrice;
            tvQuotation.setText(isPriceAvailable ? job.genDisplayPrice(this, true) : getString(R.string.not_available));
        } else if (job.priceAvailable == SeldalioDefs.PRICE_UNKNOWN) {
            tvQuotationTitle.setText(qText);
            tvQuotation.setText(getString(R.string.price_unavailable));
        } else
            findViewById(R.id.quoteRow).setVisibility(View.GONE);
    }

    /**
     * The surcharge is formatted into the message only when the resource text contains a %1
     * placeholder, for example 1.5 becomes 1.50. The toast is placed 100 pixels below the top, and
     * any failure is swallowed.
     */
    private void showSurchargeInfo() {
        try {
            String surMsg = getString(R.string.surcharge_inc_in_price);
            String msg = surMsg.contains("%1") ? getString(R.string.surcharge_inc_in_price, "" + String.format("%.2f", job.surcharge)) : surMsg;
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 100);
            toast.show();
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before the controls are built, because InitControls depends on
        // prevBookViewMode, showDone, isRebook and job.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout_booked_updated);
        prevBookViewMode = false;
        bookingCancelled = false;
        Bundle bundle = this.getIntent().getExtras();
        backToBookings = false;
        // The mere presence of PREV_BOOK_VIEW_MODE sets backToBookings, even when its value is
        // false.
        if (bundle != null && bundle.containsKey("PREV_BOOK_VIEW_MODE")) {
            prevBookViewMode = bundle.getBoolean("PREV_BOOK_VIEW_MODE");
            backToBookings = true;
        }
        if (bundle != null && bundle.containsKey("REBOOK"))
            isRebook = true;
        // The job comes from the application's current job rather than from the extras; JOB_ID_KEY
        // only says where it sits in JobBookings.
        job = SeldalioSharedApplication.getInstance().currentJob();
        if (bundle != null && bundle.containsKey("SHOW_DONE"))
            showDone = bundle.getBoolean("SHOW_DONE");
        else if (job != null)
            showDone = (job.jobStatus.status == SeldalioDefs.STATUS_CANCELLED
                    || job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE);


        if (bundle != null && bundle.containsKey("JOB_ID_KEY")) {
            jobIdKey = bundle.getInt("JOB_ID_KEY", -1);
        }

        // With no job, the home screen is started but onCreate carries on. The estimate check
        // returns false for null, so InitControls runs, and its null checks keep it from touching
        // the job.
        if (job == null)
            gotoHome();

        // A completed job with an estimated or at-least price waits for the resolve-status reply,
        // and the screen is built only after it.
        if (hasCompletedJobHaveAnEstimatedPrice(job)) {
            refreshAndDisplayCompletedJobByResolveStatus(job);
        } else {
            InitControls();
        }

        // The key is spelled REFRSH_STATUS. The refresh is posted 100 ms later on the main looper,
        // and any feedback request waits for its reply; without a refresh, feedback is offered at
        // once.
        final boolean refreshJob = bundle != null && bundle.getBoolean("REFRSH_STATUS", false);
        final boolean showFeedback = bundle != null && bundle.getBoolean("SHOW_FEEDBACK", false);
        LOG.i("BOOKER", "onCreate ConfirmActivity refresh job= " + refreshJob + "  show feedback= " + showFeedback);
        if (refreshJob)
            new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshJob(showFeedback);
                            }
                        }, 100);
        else if (showFeedback)
            showFeedbackDialogOnStart();
    }

    /**
     * Asks the server to resolve one job's status. On a valid reply, the first resolve entry's
     * price kind, price and addresses are copied into the job. InitControls runs after any reply,
     * including failed or offline ones, so the screen still appears with cached values.
     */
    private void refreshAndDisplayCompletedJobByResolveStatus(final Job completedJob) {
        LOG.i("BOOKER", "confirm activity, refreshing completed job by resolve status..");
        ResolveStatus resStatus = new ResolveStatus();
        resStatus.req.job = completedJob.jobid;
        JsonReqRespHandler jsreq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                if (result != null)
                    LOG.i("BOOKER", "resolve status=" + result);
                ResolveStatus status = new ResolveStatus();
                Object resp = status.response(result);
                if (resp != null && !status.isErrorObj(resp) && !status.isOfflineObj(resp)) {
                    status.resp = (ResolveStatus.ResolveStatusResponse) resp;
                    ResolveStatus.Resolve resolve = status.resp.resolve.get(0);
                    completedJob.priceAvailable = resolve.priceAvailable;
                    completedJob.price = resolve.price;
                    updateAddresses(resolve, completedJob);
                }
                InitControls();
            }
        });
        jsreq.sendJSON(this, resStatus, getString(R.string.getting_job_status));
    }

    private void updateAddresses(ResolveStatus.Resolve resolve, Job completedJob) {
        // Only non-null pickup and dropoff values replace the job's addresses; vias are handled by
        // updateVias.
        if (resolve.pickup != null)
            completedJob.pickup = resolve.pickup;
        updateVias(resolve, completedJob);
        if (resolve.dropoff != null)
            completedJob.dropoff = resolve.dropoff;

    }

    /**
     * The job's vias are rebuilt from the reply only when it lists at least one; a null or empty
     * list keeps the existing vias.
     */
    private void updateVias(ResolveStatus.Resolve resolve, Job completedJob) {
        if (resolve.via != null && !resolve.via.isEmpty()) {
            completedJob.vias = new Vias();
            for (Address address : resolve.via) {
                completedJob.vias.addVia(address);

            }
        }
    }

    /**
     * True only for a non-null complete job whose price is estimated or at-least; these are the
     * jobs whose final figures are fetched again.
     */
    private boolean hasCompletedJobHaveAnEstimatedPrice(Job job) {
        if (job != null && job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE && (job.priceAvailable == SeldalioDefs.PRICE_ESTIMATED || job.priceAvailable == SeldalioDefs.PRICE_ATLEAST)) {
            return true;
        } else return false;
    }

    /**
     * With no active job ids there is no request, but feedback may still be offered. Otherwise the
     * statuses of all active jobs are requested, plus their routes when predicted routes are
     * shown.
     */
    private void refreshJob(final boolean showFeedback) {
        LOG.i("BOOKER", "confirm activity, refreshing job..");
        List<Integer> jobIds = JobBookings.getInstance().getActiveJobIds();
        if (jobIds.size() <= 0) {
            if (showFeedback)
                showFeedbackDialogOnStart();
            return;
        }
        JobStatus jobRequest = new JobStatus();
        jobRequest.req.job = jobIds;
        if (SeldalioSharedApplication.getInstance().showPredictedRoute()) {
            List<Integer> jobRouteIds = JobBookings.getInstance().getActiveJobRouteIds();
            if (jobRouteIds.size() > 0)
                jobRequest.req.route = jobRouteIds;
        }
        JsonReqRespHandler jsreq = new JsonReqRespHandler(new AsyncTaskCompleteListener() {
            @Override
            public void onTaskComplete(String result) {
                if (result != null)
                    LOG.i("BOOKER", "job status=" + result);
                JobStatus status = new JobStatus();
                Object resp = status.response(result);
                // A null, error or offline reply leaves the screen as it is and skips the feedback
                // prompt.
                if (resp != null && !status.isErrorObj(resp) && !status.isOfflineObj(resp)) {
                    try {
                        JobBookings jbs = JobBookings.getInstance();
                        status.resp = (JobStatus.JobStatusResponse) resp;
                        jbs.getActiveJobsCount();
                        Map<Integer, Job> actJobList = jbs.getActiveJobs();
                        for (Map.Entry<Integer, Job> entry : actJobList.entrySet()) {
                            // update job status and save it back to jobstatus
                            Job bkngJob = entry.getValue();
                            int jobIdKey = entry.getKey();
                            // Each active job whose id matches a returned status gets that status,
                            // keeping its predicted route, and is saved under its key. The
                            // displayed job is swapped for the updated instance when the ids
                            // match.
                            for (Status s : status.resp.status) {
                                if (bkngJob.jobid == s.job) {
                                    if (bkngJob.isPredictedRouteAvailable())
                                        s.route = bkngJob.getPredictedRoute();
                                    bkngJob.jobStatus = s;
                                    jbs.update(bkngJob, jobIdKey);
                                    if (job.jobid == bkngJob.jobid)
                                        job = bkngJob;
                                }
                            }
                        }
                        // The screen is rebuilt directly unless the refreshed job is now complete
                        // with an estimate, in which case the resolve step runs first.
                        if (!hasCompletedJobHaveAnEstimatedPrice(job))
                            InitControls();
                        else
                            refreshAndDisplayCompletedJobByResolveStatus(job);
                    } catch (Exception e) {
                    }
                    if (showFeedback)
                        showFeedbackDialogOnStart();
                }
            }
        });
        jsreq.sendJSON(this, jobRequest, getString(R.string.getting_job_status));
    }

    /**
     * Offers feedback only when it is enabled, the job is complete and no feedback dialog has been
     * created in this activity yet.
     */
    private void showFeedbackDialogOnStart() {
        if (SeldalioSharedApplication.getInstance().isFeedBackEnabled() && job != null && job.jobStatus != null && job.jobStatus.status == SeldalioDefs.STATUS_COMPLETE
                && feedDlg == null)//show feedback only if not shown yet
            showFeedbackDialog();
    }

    /**
     * Both reasons are cleared each time the dialog opens. The predefined list appears only when
     * the application supplies reasons, and it highlights the current choice through the adapter.
     */
    private void showCancelReasonDialog() {
        final Dialog crDlg = new Dialog(this, R.style.SeldalioAppCompat_AlertDialog);
        crDlg.setContentView(R.layout.cancelreason);
        crDlg.setCanceledOnTouchOutside(true);
        crDlg.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        userCancelReasonFromList = "";
        userCancelReasonEntered = "";
        ListView listViewReasons = (ListView) crDlg.findViewById(R.id.listViewCancelReasons);
        final List<String> preDefinedCancelReasons = SeldalioSharedApplication.getInstance().cancelReasons();
        if (preDefinedCancelReasons != null && preDefinedCancelReasons.size() != 0) {
            final SeldalioSharedVehTypeAdapter adapter = new SeldalioSharedVehTypeAdapter(this, preDefinedCancelReasons);
            listViewReasons.setAdapter(adapter);
            listViewReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (preDefinedCancelReasons != null) {
                        String str = preDefinedCancelReasons.get(position);
                        // clicking the selected reason again deselects it
                        if (str.equalsIgnoreCase(userCancelReasonFromList))
                            userCancelReasonFromList = "";
                        else
                            userCancelReasonFromList = str;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.setSelectedItem(userCancelReasonFromList);
                            }
                        });
                    }
                }
            });

        } else listViewReasons.setVisibility(View.GONE);

        final EditText editCancelReason = (EditText) crDlg.findViewById(R.id.editTextCancelReasonText);
        final TextView textCancelReasonTxt = (TextView) crDlg.findViewById(R.id.textViewCancelReasonWarn);
        textCancelReasonTxt.setText(getString(R.string.r_u_sure_cancel_job));
        Button cancelButtonYes = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonYes);
        Button cancelButtonNo = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonNo);

        cancelButtonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view1) {
                // Save Cancel reason entered if provided
                userCancelReasonEntered = editCancelReason.getText().toString();
                // At least one reason, from the list or typed, is required. Without one, an alert
                // is shown and the reason dialog stays open.
                if (userCancelReasonFromList.length() <= 0 && userCancelReasonEntered.length() <= 0) {
                    final SeldalioSharedAlertDialogFragment dialogB = SeldalioSharedAlertDialogFragment.instance(0, getString(R.string.u_must_give_cancel_reason), getString(R.string.cancel_reason)
                            , SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
                    dialogB.show(getSupportFragmentManager(), null);

                } else {
                    // The request is sent before the dialog is dismissed, and the reply arrives in
                    // onTaskComplete.
                    cancelJobWithReason();
                    crDlg.dismiss();
                }
            }
        });

        //cancel button clicked
        cancelButtonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view1) {
                crDlg.dismiss();
            }
        });
        crDlg.show();
    }

    /**
     * The session and user id are read from UserInfo at send time, which is how a resend after
     * login uses the current session. The list choice wins over the typed reason, so choosing Late
     * and typing text sends Late.
     */
    protected void cancelJobWithReason() {
        Cancel cancelReq = new Cancel();
        cancelReq.req.job = job.jobid;
        cancelReq.req.session = UserInfo.getInstance().getUser().session;
        cancelReq.req.userID = UserInfo.getInstance().getUser().userID;
        cancelReq.req.reason = (userCancelReasonFromList.length() > 0) ? userCancelReasonFromList : userCancelReasonEntered;
        JsonReqRespHandler jsreq = new JsonReqRespHandler(this);
        jsreq.sendJSON(this, cancelReq, getString(R.string.requesting_job_cancel));
    }

    /**
     * Drawer items clear backToBookings and pass their list position as the fragment position, so
     * the titles array must stay in fragment order.
     */
    private class DrawerItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            backToBookings = false;
            gotoHome(position);
        }
    }

    /**
     * Longer addresses are cut to FAV_ADD_LABEL_LENGTH, then back to the last space, with a
     * trailing comma or dash removed. With a limit of 9, "Flat 2, Tower Road" becomes "Flat 2, T",
     * then "Flat 2,", then "Flat 2". Addresses within the limit are returned unchanged.
     */
    private String getTitle(String addr) {
        boolean truncated = addr.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH;
        if (truncated) {
            addr = addr.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH);
        }
        int index = addr.lastIndexOf(" ");
        if (index != -1 && truncated) {
            addr = addr.substring(0, index).trim();
            if (addr.endsWith(",") || addr.endsWith("-")) {
                addr = addr.substring(0, addr.length() - 1);
            }
        }
        return addr;
    }

    /**
     * Scans every stored favourite using the address's own isEqualTo and stops at the first match;
     * an empty map returns false.
     */
    private boolean favAddExists(Map<Integer, Address> favAdds, Address address) {
        boolean exist = false;
        Iterator<Map.Entry<Integer, Address>> iterator = favAdds.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            if (address.isEqualTo(iterator.next().getValue())) {
                exist = true;
                break;
            }
        }

        return exist;
    }

}
