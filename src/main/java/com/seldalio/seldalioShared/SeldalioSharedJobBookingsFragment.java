/*
 * Shows the user's bookings in two list views, active and history, each backed by its own
 * SeldalioSharedJobsAdapter, and switches between them with two buttons. Tapping a row makes that
 * job the application's current job and opens the booking confirm screen. Cancelling works in
 * steps: cancelJob stores the job and its row position in fields, showCancelReasonDialog collects
 * a reason, and cancelJobWithReason sends the request. The reply arrives in onTaskComplete, which
 * reads those same fields to save the new status and refresh both lists. Alerts built here report
 * their buttons to onAlertDialogDone, which can place a phone call once EasyPermissions confirms
 * the CALL_PHONE permission.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seldalio.adapters.SeldalioSharedJobsAdapter;
import com.seldalio.adapters.SeldalioSharedVehTypeAdapter;
import com.seldalio.common.Address;
import com.seldalio.communication.AsyncTaskCompleteListener;
import com.seldalio.communication.JsonReqRespHandler;
import com.seldalio.conf.SeldalioDefs;
import com.seldalio.conf.FavAddress;
import com.seldalio.conf.UserInfo;
import com.seldalio.job.Job;
import com.seldalio.job.JobBookings;
import com.seldalio.utils.LOG;
import com.seldalio.verbs.Cancel;
import com.seldalio.verbs.Verb;

import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The fragment is its own listener for drawer events, request completion, alert results, button
 * clicks and permission callbacks, so each of these arrives at a method of this class.
 */
public class SeldalioSharedJobBookingsFragment extends Fragment implements
        SlidingDrawer.OnDrawerCloseListener,
        SlidingDrawer.OnDrawerOpenListener,
        AsyncTaskCompleteListener,
        SeldalioSharedAlertDialogFragment.AlertDialogListener,
        View.OnClickListener,
        EasyPermissions.PermissionCallbacks {

    /**
     * Built in onCreate with true; it supplies the active list and is refreshed after a cancel
     * reply or a return from tracking.
     */
    SeldalioSharedJobsAdapter activeJobsAdapter;
    /**
     * Built with false; it supplies the history list, and its item ids are what deleteJob removes.
     */
    SeldalioSharedJobsAdapter jobHistoryAdapter;
    Button bCurrent,bHistory;
    ListView lvActiveBookings;
    ListView lvHistoryBookings;
    /**
     * Set in onCreate by casting the host activity; setActive and setHistory call it without a
     * null check.
     */
    SeldalioSharedActivity parentActivity;

    Button buttonHandle;

    /**
     * The reason picked from the predefined list, or empty when none is selected;
     * cancelJobWithReason prefers it over the typed text.
     */
    String userCancelReasonFromList = "";
    /**
     * The typed reason, read from the edit box only when Yes is pressed.
     */
    String userCancelReasonEntered = "";
    /**
     * Fetched from the application each time the dialog opens; null or empty hides the list.
     */
    List<String> preDefinedCancelReasons = null;

    /**
     * CANCEL_REQ tags the cancel-result alerts; TRACK_JOB_REQ tags the tracking activity so
     * onActivityResult knows to refresh the active list.
     */
    final int CANCEL_REQ = 1;
    final int TRACK_JOB_REQ = 4;

    /**
     * Set by cancelJob and read by onTaskComplete after the network reply; position is looked up
     * again in activeJobsAdapter then, so it must still point at the same row.
     */
    Job job;
    int position;

    /**
     * Any return from tracking refreshes the active list whatever the resultCode; the
     * settings-dialog return only logs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        LOG.i("BOOKER", "TRACK_JOB_REQ");
        if (requestCode == TRACK_JOB_REQ) {
            activeJobsAdapter.refreshData();
        }
        else if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Log.d("BOOKER", "returned from settings dialog");
        }
        super.onActivityResult(requestCode,resultCode,intent);
    }

    public void onDrawerClosed() {
    }

    public void onDrawerOpened() {
    }

    /**
     * Acts only when result is ALERT_CALL and buttons is BUTTON_OKCALL; the request code is not
     * checked, so every alert from this fragment is handled alike.
     */
    @Override
    public void onAlertDialogDone(int request, int buttons, int result) {
        if (result == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            if (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL) {
                contactTaxiCompany();
            }
        }
    }
    /**
     * The same code is passed to requestPermissions and to the annotation, so EasyPermissions runs
     * contactTaxiCompany again once the permission is granted.
     */
    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS = 701;
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        // If CALL_PHONE is already held the call goes out at once; otherwise the rationale is
        // shown and the answer returns through onRequestPermissionsResult.
        if(EasyPermissions.hasPermissions(getContext(),perms)){
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else{
            EasyPermissions.requestPermissions(this,getString(R.string.rationale_call),RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_BOOKINGS,perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns the annotated method on a grant.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // Only a permanent denial opens the app settings screen; returning from it is the
        // DEFAULT_SETTINGS_REQ_CODE case in onActivityResult.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)){
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }


    /**
     * The adapters are made here rather than in onCreateView, so they belong to the fragment
     * instance and are reattached each time the view is rebuilt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        activeJobsAdapter = new SeldalioSharedJobsAdapter(getActivity(), true);
        jobHistoryAdapter = new SeldalioSharedJobsAdapter(getActivity(), false);
        parentActivity = (SeldalioSharedActivity)getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        LOG.i("BOOKER","onCreateView bookings");
        // Without a container there is nothing to attach to, so no view is built and the list
        // fields stay unset.
        if (container == null) return null;

        v = inflater.inflate(R.layout.bookings_updated, container, false);

        bCurrent = v.findViewById(R.id.bCurrentJobs);
        bCurrent.setOnClickListener(this);

        bHistory = v.findViewById(R.id.bJobsHistory);
        bHistory.setOnClickListener(this);

        lvActiveBookings = (ListView) v.findViewById(R.id.listViewActiveBookings);
        lvHistoryBookings = (ListView) v.findViewById(R.id.listViewHistoryBookings);

        lvActiveBookings.setAdapter(activeJobsAdapter);
        // Both lists open the job on a row click; the flag tells viewJob which adapter the
        // position belongs to.
        lvActiveBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view,
                                    int position, long id) {
                viewJob(position, false);
            }
        });
        lvHistoryBookings.setAdapter(jobHistoryAdapter);
        lvHistoryBookings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapter, final View view,
                                    int position, long id) {
                viewJob(position, true);
            }
        });
        lvHistoryBookings.setSmoothScrollbarEnabled(true);
        setUserName();
        return v;
    }

    private void setUserName() {
        String user = UserInfo.getInstance().getUserName("");
        // Any failure, such as a host that is not a SeldalioSharedActivity, is swallowed and the
        // drawer title stays as it was.
        try {
            ((SeldalioSharedActivity)getActivity()).setDrawerTitle(user);
        } catch (Exception exc) {}
    }

    /**
     * In this class only cancelJobWithReason sends a request with this fragment as listener, so
     * every reply is parsed as a Cancel. Null, error and offline replies each get their own alert
     * and stop there; only a CancelResponse changes stored data.
     */
    @Override
    public void onTaskComplete(String results) {
        LOG.i("Booker", "Cancel req result : " + results);

        Cancel cancel = new Cancel();

        Object respObj = cancel.response(results);
        // A null parse is reported as a failed server connection, with a call option.
        if (respObj == null) {
            SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                    CANCEL_REQ,
                    getString(R.string.conn_server_failed),
                    getString(R.string.cancel),
                    SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                    R.drawable.cancel);
            m.setClickListener(this);
            m.show(getFragmentManager(), null);
        } else {
            // The backend did answer!

            // Is it an error from backend?
            if (cancel.isErrorObj(respObj)) {
                SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                        CANCEL_REQ,
                        getString(R.string.cancel_booking_failed),
                        getString(R.string.cancel),
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                        R.drawable.cancel);
                m.setClickListener(this);
                m.show(getFragmentManager(), null);
                return;
            }

            // Off air?
            if (cancel.isOfflineObj(respObj)) {
                // The offline object supplies its own message, falling back to the system_offline
                // string.
                SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                        CANCEL_REQ,
                        ((Verb.Offline) respObj).getOfflineMessage(getString(R.string.system_offline)),
                                 getString(R.string.cancel),
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                        R.drawable.cancel);
                m.setClickListener(this);
                m.show(getFragmentManager(), null);
                return;
            }

            // Reached the server; the status tells the outcome.
            try {
                // If the reply is not a CancelResponse the cast throws and the empty catch below
                // drops it, so no alert is shown and nothing is stored.
                cancel.resp = (Cancel.CancelResponse) respObj;
                // The new status goes onto the job kept by cancelJob, which is then saved under
                // the item id found at the kept position.
                job.jobStatus.status = cancel.resp.status;

                // Store the new status so the job leaves the active list
                int id = (int) activeJobsAdapter.getItemId(position);
                JobBookings.getInstance().update(job, id);
                activeJobsAdapter.refreshData();

                Thread.sleep(10);

                // Show the job in the completed list
                jobHistoryAdapter.refreshData();

                // Both CANCELLED and COMPLETE count as a successful cancel; any other status shows
                // the unable-to-cancel alert.
                if ((cancel.resp.status == SeldalioDefs.STATUS_CANCELLED) ||
                    (cancel.resp.status == SeldalioDefs.STATUS_COMPLETE)) {
                    String msg = getString(R.string.cancel_booking_success);
                    // Card payment alone switches the alert to OK-plus-call buttons, and the
                    // refund note is added only if needsRefund is also set. For example, a card
                    // job with needsRefund false shows the plain success text with both buttons.
                    boolean wasPrePaid = job.paymentType == SeldalioDefs.PAYMENT_TYPE_CARD;
                    if (wasPrePaid && cancel.resp.needsRefund)
                        msg = msg + "\n" + getString(R.string.please_contact_for_cc_refund, getString(R.string.company_name));

                    SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                            CANCEL_REQ,
                            msg,
                            getString(R.string.cancel_job),
                            (wasPrePaid)
                                    ? SeldalioSharedAlertDialogFragment.BUTTON_OKCALL
                                    : SeldalioSharedAlertDialogFragment.BUTTON_OK,
                            R.drawable.tick);
                    m.SetHideNeedHelpMsg();
                    m.setClickListener(this);
                    m.show(getFragmentManager(), null);
                } else {
                    SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                            0,
                            getString(R.string.unable_to_cancel_booking),
                            null,
                            SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                            0);
                    m.setClickListener(this);
                    m.show(getFragmentManager(), "alert");
                }
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Copies addresses from the chosen job into the favourites store, skipping invalid ones and
     * any equal to a stored favourite.
     */
    private void addAsFav(int position, boolean active) {
        try {
            Job jItem = null;
            if (active)
                jItem = (Job) activeJobsAdapter.getItem(position);
            else
                jItem = (Job) jobHistoryAdapter.getItem(position);

            FavAddress faves = FavAddress.getInstance();
            // The favourites are read once here, before any insert in this call.
            Map<Integer, Address> favourites = faves.getFavAddress();

            if (jItem != null) {
                Address address;

                // With three or more vias, every via is stored and pickup and dropoff are skipped;
                // with two or fewer, only pickup and dropoff are used. For example, a job with two
                // vias stores its pickup and dropoff.
                if ((jItem.vias != null) && (jItem.vias.getCount() > 2)) {
                    // Use the vias only if more than two are set.
                    int viaCount = jItem.vias.getCount();

                    for (int i = 0; i < viaCount; i++) {

                        address = jItem.vias.getAddress(i);

                        if (address.isValid() && !favAddressExists(favourites, address)) {
                            // The label is the address shortened by getTitle.
                            address.title = getTitle(address.toString());
                            faves.insert(address);
                        }
                    }
                } else {
                    // Pickup address
                    address = jItem.pickup;

                    if (address.isValid() && !favAddressExists(favourites, address)) {
                        address.title = getTitle(address.toString());
                        faves.insert(address);
                    }

                    // Drop off address
                    address = jItem.dropoff;

                    if (address.isValid() && !favAddressExists(favourites, address)) {
                        address.title = getTitle(address.toString());
                        faves.insert(address);
                    }
                }
            }
        } catch (Exception exc) {
            // A failure is only logged; the completion alert below still shows.
            LOG.i("BOOKER", "Error in addAsFav " + exc.getMessage());
        }

        // This alert shows whether or not anything was added.
        SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                0,
                        getString(R.string.status_completed),
                        getString(R.string.fav_address),
                        SeldalioSharedAlertDialogFragment.BUTTON_OK,
                        0);
        m.show(getFragmentManager(), null);

        // Both fragments housed by this activity so the following access is
        // permitted!!

        SeldalioSharedFavAddressFragment panel = ((SeldalioSharedActivity) getActivity()).getFavFragment();

        // Refreshes the favourites panel only if it exists and has its adapter, so a panel not yet
        // built is skipped.
        if ((panel != null) && (panel.favAddAdapter != null))
            panel.favAddAdapter.refreshData();
    }

    /**
     * Linear scan with Address.isEqualTo over every stored favourite; an empty map gives false.
     */
    private boolean favAddressExists(Map<Integer, Address> favourites, Address address) {

        for (@SuppressWarnings("rawtypes")
             Map.Entry entry : favourites.entrySet()) {

            if (address.isEqualTo((Address) entry.getValue()))
                return true;
        }
        return false;
    }

    /**
     * Takes the job from the adapter chosen by active and passes it to the application to book
     * again, forwarding the again flag as it is.
     */
    private void bookJob(int position, boolean active, boolean again) {
        Object item = null;
        if (active)
            item = activeJobsAdapter.getItem(position);
        else
            item = jobHistoryAdapter.getItem(position);

        Job job = (Job) item;

        SeldalioSharedApplication.getInstance().bookJobAgain(job, again, false, false, getActivity(), getFragmentManager());
    }


    /**
     * Keeps the job and its position for onTaskComplete. A POB status, or the application refusing
     * cancels, shows the unable-to-cancel alert instead of the reason dialog.
     */
    private void cancelJob(int position) {
        job = (Job) activeJobsAdapter.getItem(position);
        this.position = position;
        // Check if it is possible to bring the job down

        if ((job.jobStatus.status != SeldalioDefs.STATUS_POB) && SeldalioSharedApplication.getInstance().canCancelJobs())
            showCancelReasonDialog();
        else {
            SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                    0,
                    getString(R.string.unable_to_cancel_booking),
                    null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                    0);
            m.setClickListener(this);
            m.show(getFragmentManager(), "alert");
        }
    }

    /**
     * Editing is refused for POB, UNKNOWN, ACCEPTED and ARRIVED; any other status rebooks the job
     * marked as replacing its own jobid.
     */
    private void editJob(int position) {
        Job job = (Job) activeJobsAdapter.getItem(position);

        // Check if it is possible to modify the job
        if ((job.jobStatus.status == SeldalioDefs.STATUS_POB) ||
            (job.jobStatus.status == SeldalioDefs.STATUS_UNKNOWN) ||
            (job.jobStatus.status == SeldalioDefs.STATUS_ACCEPTED) ||
             job.jobStatus.status == SeldalioDefs.STATUS_ARRIVED) {
            SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                    0,
                    getString(R.string.unable_to_edit_booking),
                    null,
                    SeldalioSharedAlertDialogFragment.BUTTON_OKCALL,
                    0);
            m.setClickListener(this);
            m.show(getFragmentManager(), "alert");
        } else {
            job.replaces = job.jobid; //Replace the old job
            SeldalioSharedApplication.getInstance().bookJobAgain(job, false, true, true, getActivity(), getFragmentManager());
        }
    }

    /**
     * Removes a history row by its adapter item id and refreshes the list; any exception, such as
     * a stale position, is ignored.
     */
    private void deleteJob(int position) {
        try {
            int id = (int) jobHistoryAdapter.getItemId(position);
            JobBookings.getInstance().delete(id, false);
            jobHistoryAdapter.refreshData();
        } catch (Exception exc) {
            // Job might seem to be gone!
        }
    }

    /**
     * Builds a favourite label no longer than FAV_ADD_LABEL_LENGTH. An address that fits is
     * returned unchanged. With a limit of 8, "Flat 2, 12 High St" is cut to "Flat 2, ", then at
     * its last space to "Flat 2,", and the trailing comma is dropped to give "Flat 2".
     */
    private String getTitle(String addr) {
        String title;

        title = (addr.length() > SeldalioDefs.FAV_ADD_LABEL_LENGTH) ? addr.substring(0, SeldalioDefs.FAV_ADD_LABEL_LENGTH) : addr;

        int idx = title.lastIndexOf(" ");

        // The length test is true only when the address was cut; a cut title with no space is kept
        // as it was cut.
        if (idx != -1 && title.length() < addr.length()) {
            // Cut a truncated address at the last word boundary
            title = title.substring(0, idx).trim();

            // Drop a trailing separator
            if (title.endsWith(",") || title.endsWith("-"))
                title = title.substring(0, title.length() - 1);
        }
        return title;
    }


    /**
     * Stamps the adapter item id onto the job as dbId before handing it to the application, then
     * opens tracking with TRACK_JOB_REQ so that returning refreshes the active list.
     */
    private void trackJob(int position) {
        int jobid = (int) activeJobsAdapter.getItemId(position);
        Job currentJob = (Job) activeJobsAdapter.getItem(position);
        currentJob.dbId = jobid;

        // The following function shall set up the data in application object that
        // is crucial stuff for tracking (and, to some extent, canceling)
        SeldalioSharedApplication.getInstance().initCurrentJob(currentJob, false);

        // Move to this new job activity
        Intent tJob = new Intent(getActivity(), SeldalioSharedJobTrackActivity.class);

        startActivityForResult(tJob, TRACK_JOB_REQ);
    }

    /**
     * The history flag picks the adapter, and it is also passed as PREV_BOOK_VIEW_MODE; the row's
     * item id goes in as JOB_ID_KEY.
     */
    private void viewJob(int position, boolean history) {

        Log.i("BOOKER", "JOB POS: " + position + " JOB ACTIVE: " + history);

        Job job;
        job = (Job) ((!history) ? activeJobsAdapter : jobHistoryAdapter).getItem(position);

        SeldalioSharedApplication.getInstance().initCurrentJob(job, false);

        // Move to this new job activity
        Intent jAct = new Intent(getActivity(), SeldalioSharedBookConfirmActivity.class);
        jAct.putExtra("PREV_BOOK_VIEW_MODE", history);
        // If the item id lookup fails, the activity still starts, without JOB_ID_KEY.
        try {
            if (!history)
            {
                jAct.putExtra("JOB_ID_KEY", (int) activeJobsAdapter.getItemId(position));

            }
            else
            {
                jAct.putExtra("JOB_ID_KEY", (int) jobHistoryAdapter.getItemId(position));
            }
        } catch (Exception exc) {
        }

        getActivity().startActivity(jAct);

    }

    /**
     * Builds a new dialog on each call, with a full-width window that closes on an outside touch.
     */
    private void showCancelReasonDialog() {
        final FragmentActivity act = getActivity();
        final Dialog crDlg = new Dialog(act, R.style.BookingsDialogSlide);

        crDlg.setContentView(R.layout.cancelreason);
        crDlg.setCanceledOnTouchOutside(true);
        crDlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

        // Reset cancel reasons.
        userCancelReasonFromList = "";
        // Resetting both reasons means a choice from a previous dialog never carries into a new
        // cancel.
        userCancelReasonEntered = "";

        final ListView lvCancelReasons = (ListView) crDlg.findViewById(R.id.listViewCancelReasons);
        preDefinedCancelReasons = SeldalioSharedApplication.getInstance().cancelReasons();

        if ((preDefinedCancelReasons == null) || (preDefinedCancelReasons.size() == 0)) {
            lvCancelReasons.setVisibility(View.GONE);
        } else {
            final SeldalioSharedVehTypeAdapter adapter = new SeldalioSharedVehTypeAdapter(act, preDefinedCancelReasons);

            lvCancelReasons.setAdapter(adapter);
            lvCancelReasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                @SuppressWarnings("unused")
                public void onItemClick(final AdapterView<?> parent, final View v, int position,
                                        long id) {
                    if (preDefinedCancelReasons != null) {
                        // The match ignores case, so picking the same reason again clears the
                        // choice.
                        String reason = preDefinedCancelReasons.get(position);
                        // Tapping the selected reason again clears it
                        if (reason.equalsIgnoreCase(userCancelReasonFromList))
                            userCancelReasonFromList = "";
                        else {
                            userCancelReasonFromList = reason;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The adapter gets the current choice, which is empty after a
                                // second tap on the same reason.
                                adapter.setSelectedItem(userCancelReasonFromList);
                            }
                        });
                    }
                }
            });
        }

        final EditText editCancelReason = (EditText) crDlg.findViewById(R.id.editTextCancelReasonText);

        TextView tv;
        tv = (TextView) crDlg.findViewById(R.id.textViewCancelReasonWarn);
        tv.setText(getString(R.string.cancel_job) + "?");

        Button button;
        button = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonYes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At least one of the list choice and the typed text must be non-empty; otherwise
                // an alert asks for a reason and the dialog stays open.
                userCancelReasonEntered = editCancelReason.getText().toString();
                //No reason
                if ((userCancelReasonFromList.length() <= 0) && (userCancelReasonEntered.length() <= 0)) {
                    SeldalioSharedAlertDialogFragment m = SeldalioSharedAlertDialogFragment.instance(
                            0,
                            getString(R.string.u_must_give_cancel_reason),
                            getString(R.string.cancel_reason),
                            SeldalioSharedAlertDialogFragment.BUTTON_OK,
                            0);
                    m.show(getFragmentManager(), null);
                } else {
                    // The request is sent before the dialog closes; its reply arrives in
                    // onTaskComplete.
                    cancelJobWithReason();
                    crDlg.dismiss();
                }
            }
        });

        button = (Button) crDlg.findViewById(R.id.buttonCancelBookingReasonNo);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crDlg.dismiss();
            }
        });
        crDlg.show();
    }

    /**
     * Relies on the job field set by cancelJob. A list choice wins over typed text: with "Late"
     * picked and "changed plans" typed, "Late" is sent.
     */
    protected void cancelJobWithReason() {
        Cancel cancel = new Cancel();
        cancel.req.job = job.jobid;
        cancel.req.reason = (userCancelReasonFromList.length() > 0) ? userCancelReasonFromList : userCancelReasonEntered;

        JsonReqRespHandler handler = new JsonReqRespHandler(this);
        // The handler reports back to this fragment's onTaskComplete.
        handler.sendJSON(getActivity(), cancel, getString(R.string.requesting_job_cancel));
    }

    /**
     * Asks the host to update job statuses, then shows only the active list and gives its button
     * the highlighted border and primary colour.
     */
    public void setActive() {

        parentActivity.updateJobStatus();
        lvHistoryBookings.setVisibility(View.GONE);
        lvActiveBookings.setVisibility(View.VISIBLE);
        bCurrent.setBackground(getResources().getDrawable(R.drawable.element_border_highlighted));
        bHistory.setBackground(getResources().getDrawable(R.drawable.element_border));
        bCurrent.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));
        bHistory.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));

    }

    /**
     * The mirror of setActive: it updates completed jobs, shows only the history list and
     * highlights its button.
     */
    public void setHistory() {

        parentActivity.updateCompletedJobStatus();
        lvActiveBookings.setVisibility(View.GONE);
        lvHistoryBookings.setVisibility(View.VISIBLE);
        bHistory.setBackground(getResources().getDrawable(R.drawable.element_border_highlighted));
        bCurrent.setBackground(getResources().getDrawable(R.drawable.element_border));
        bCurrent.setTextColor(getResources().getColor(R.color.SeldalioSecondaryColor));
        bHistory.setTextColor(getResources().getColor(R.color.SeldalioPrimaryColor));

    }

    /**
     * Only the two tab buttons have this fragment as their click listener, so any other id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bCurrentJobs) {
            setActive();
        } else if (id == R.id.bJobsHistory) {
            setHistory();
        }
    }

}
