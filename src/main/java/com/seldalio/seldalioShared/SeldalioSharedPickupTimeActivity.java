/*
 * Lets the user choose a pickup or return time and returns it to the caller. onCreate starts
 * pickupDateTime from the PICKUP_TIME extra (yyMMddHHmmss in the configured time zone), from now
 * plus the advance limit, or from a live clock that replaces it every second until the user picks
 * a date or time. Set Time checks the chosen time against now, the advance limit and a one-year
 * ceiling, and on success returns it formatted with result code 2. ASAP returns the string ASAP
 * with RESULT_FIRST_USER, and back returns an empty string with RESULT_CANCELED. On every third
 * failed check, the error dialog offers a call option, which needs the CALL_PHONE permission
 * through EasyPermissions.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.seldalio.utils.LOG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SeldalioSharedPickupTimeActivity extends FragmentActivity implements View.OnClickListener,
        SeldalioSharedAlertDialogFragment.AlertDialogListener, DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener, EasyPermissions.PermissionCallbacks {

    SeldalioSharedSaveCancelView viewSaveCancelPickupTime;
    Button buttonAsap, buttonSetTime;
    LinearLayout linDateTimeHolder;
    ScrollView svPickupTime;
    /**
     * Display format only; the value returned to the caller uses yyMMddHHmmss.
     */
    SimpleDateFormat serverTimeFormatter;
    /**
     * The time being chosen. While the clock runs, updateTime replaces it with a fresh calendar on
     * each tick.
     */
    Calendar pickupDateTime;
    /**
     * Counts failed Set Time attempts. It resets to zero when it reaches CALL_ERR_MAX, which
     * offers the call dialog.
     */
    int userErrCount = 0;

    final int CALL_ERR_MAX = 3;
    Locale locale;
    TimeZone timeZone;
    TimePickerDialog tpDialog = null;
    DatePickerDialog dpDialog = null;
    /**
     * secs flips on each clock redraw to alternate the colon colour. clockPaused records whether
     * onResume should restart the clock.
     */
    boolean runningClock = false, secs = false, clockPaused = false;
    boolean editBooking = false;

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("PICKUP_TIME", "");
        setResult(Activity.RESULT_CANCELED, i);
        finish();
    }

    @Override protected void onPause() {
        // The flag is recorded before stopRunningClock clears runningClock, so onResume knows
        // whether to restart the ticks.
        clockPaused = runningClock;
        stopRunningClock();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (clockPaused) {
            timerHandler.postDelayed(timerRunnable, 0);
            runningClock = true;
        }
    }

    private void stopRunningClock() {
        if (runningClock) {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    @Override
    public void onClick(View v) {

        // Defaults mean that any view other than the three handled ones finishes with
        // RESULT_CANCELED and no PICKUP_TIME extra.
        String errMsg = "";
        boolean success = true;
	    Intent pickupTimeResults = new Intent();
        int code = Activity.RESULT_CANCELED;

        if (v.getId() == R.id.imageButtonBack) {
            pickupTimeResults.putExtra("PICKUP_TIME", "");
        } else if (v.getId() == R.id.buttonPickupTimeAsap) {
            code = Activity.RESULT_FIRST_USER;
            pickupTimeResults.putExtra("PICKUP_TIME", "ASAP");
        } else if (v.getId() == R.id.buttonPickupTimeSetTime) {
            SimpleDateFormat outSdf = new SimpleDateFormat("yyMMddHHmmss");
            outSdf.setTimeZone(timeZone);
	        // 2 is one above RESULT_FIRST_USER, so the caller can tell a chosen time apart from
	        // ASAP.
	        code = 2;
	        Calendar cal = getCalender();
            // Seconds are zeroed, so a pickup time later in the current minute is not treated as
            // passed.
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
            int maxAdvance = SeldalioSharedApplication.getInstance().advanceTimeLimit();
            if (pickupDateTime.before(cal)) {
                success = false;
                errMsg = getString(R.string.pickup_time_passed);
            } else {
                // bookings must be at least the advance limit in the future
                if (maxAdvance > 0 && !editBooking) {
                    // Example with a 30-minute limit at 10:00: a 10:20 pickup is before the 10:30
                    // bound and fails. A 10:45 pickup passes, and cal is moved back to 10:00 so
                    // the one-year bound below is counted from now.
                    try {
                        cal.add(Calendar.MINUTE, maxAdvance);
                        if (!pickupDateTime.before(cal)) {
                            cal.add(Calendar.MINUTE, -maxAdvance);
                        } else {
                            success = false;
                            try {
                                errMsg = getString(R.string.book_in_advance, maxAdvance);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {
                    }
                }
                if(success) {
                    // A time more than one year after now (seconds zeroed) is rejected.
                    cal.add(Calendar.YEAR, 1);
                    if(pickupDateTime.after(cal)) {
                        success = false;
                        errMsg = getString(R.string.pickup_time_over_year_old);
                    } else {
                        // Seconds are cleared so the returned string always ends in 00.
                        pickupDateTime.set(Calendar.SECOND, 0);
                        String timeStr = outSdf.format(pickupDateTime.getTime());
                        pickupTimeResults.putExtra("PICKUP_TIME", timeStr);
                    }
                }
            }

        } else { // cancel
            success = true;
        }

        if (success) {
            if (runningClock) {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            setResult(code, pickupTimeResults);
            finish();
        } else {
            SeldalioSharedAlertDialogFragment popUp;
            // Every third failure shows the OK/Call variant and registers this activity as its
            // listener. Plain OK dialogs get no listener.
            if (++userErrCount >= CALL_ERR_MAX) {
                userErrCount = 0;
                popUp = SeldalioSharedAlertDialogFragment.instance(0, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                popUp.setClickListener(this);
            } else {
                popUp = SeldalioSharedAlertDialogFragment.instance(0, errMsg, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            }
            popUp.show(getSupportFragmentManager(), null);
        }

    }

    private Calendar getCalender() {
        // Returns a new calendar at the current moment in the R.string.timezone zone each time it
        // is called.
        return Calendar.getInstance(TimeZone.getTimeZone(getString(R.string.timezone)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pickuptime);

        locale = new Locale(getString(R.string.language));
        LOG.i("BOOKER", "locale = "+locale);
        timeZone = TimeZone.getTimeZone(getString(R.string.timezone));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale); // supply desired output format
        serverTimeFormatter.setTimeZone(timeZone);

        Intent intent = getIntent();
        // The extra must be present, possibly empty: a missing value makes origTime.length()
        // throw, and only ParseException is caught.
        String origTime = intent.getStringExtra("PICKUP_TIME");
        boolean retBooking = intent.getBooleanExtra("RETURN_BOOKING", false);
        editBooking = intent.getBooleanExtra("EDIT_BOKKING", false);

        SimpleDateFormat outSdf = new SimpleDateFormat("yyMMddHHmmss");
        outSdf.setTimeZone(timeZone);
        int max = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        pickupDateTime = getCalender();

        try {
            Calendar now = getCalender();
            if (origTime.length() > 0) {
                Date d = outSdf.parse(origTime);
                // When editing, a stored time already in the past is replaced by now. Otherwise a
                // past value is kept and rejected later by Set Time.
                if(editBooking) {
                    if(d.before(now.getTime())) {
                        pickupDateTime.setTime(now.getTime());
                    } else {
                        pickupDateTime.setTime(d);
                    }
                } else {
                    pickupDateTime.setTime(d);
                }
            } else {
                // A new booking with an advance limit starts fixed at now plus the limit.
                // Otherwise the live clock starts.
                if(!editBooking && max > 0) {
                    now.add(Calendar.MINUTE, max);
                    pickupDateTime.setTime(now.getTime());
                } else {
                    timerHandler.postDelayed(timerRunnable, 0);
                    runningClock = true;
                }
            }
        } catch (ParseException e) {
            // On a parse failure pickupDateTime stays at now and the clock is not started.
            LOG.i("BOOKER", "Error in parsing pickup time set :"+origTime);
        }

        viewSaveCancelPickupTime = (SeldalioSharedSaveCancelView) findViewById(R.id.viewSaveCancelPickupTime);
        viewSaveCancelPickupTime.SetClickListener(this);
	    String title = retBooking ? getString(R.string.return_time) : getString(R.string.pickup_time);
        viewSaveCancelPickupTime.SetSubTitle(title);

        buttonAsap = (Button)findViewById(R.id.buttonPickupTimeAsap);
        buttonAsap.setOnClickListener(this);
        // ASAP is hidden whenever an advance limit is configured.
        if(max > 0) {
            buttonAsap.setVisibility(View.GONE);
        }

        buttonSetTime = (Button)findViewById(R.id.buttonPickupTimeSetTime);
        buttonSetTime.setOnClickListener(this);

        showFormattedTime();

        final Button tpBtn = (Button)findViewById(R.id.buttonPickupTimeChooseTime);
        tpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        final Button dpBtn = (Button)findViewById(R.id.buttonPickupTimeChooseDate);
        dpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDateDialog();
            }
        });
    }

    private void showTimeDialog() {
        // The picker is seeded from the current pickupDateTime in 24-hour mode; onTimeSet receives
        // the choice.
        tpDialog = new TimePickerDialog(this, this, pickupDateTime.get(Calendar.HOUR_OF_DAY),
                pickupDateTime.get(Calendar.MINUTE), true);
        tpDialog.show();
    }

    private void showDateDialog() {
        dpDialog = new DatePickerDialog(this, this, pickupDateTime.get(Calendar.YEAR),
                pickupDateTime.get(Calendar.MONTH), pickupDateTime.get(Calendar.DAY_OF_MONTH));
        dpDialog.show();
    }

    private void showFormattedTime() {
        try {
            TextView formattedTime = (TextView) findViewById(R.id.textViewPickupTimeSelectedTime);
            String timeStr = serverTimeFormatter.format(pickupDateTime.getTime());
            if(runningClock) {
                // The first colon is the HH:mm one, because the display format starts with HH:mm.
                // For example, 14:05, ... becomes 14<font color=grey>:</font>05, ..., with the
                // colour alternating on each tick.
                int pos = timeStr.indexOf(':');
                String hr = timeStr.substring(0,pos), mn = timeStr.substring(pos+1);
                timeStr = hr+"<font color="+(secs?"grey":"white")+">:</font>"+mn;
                secs = !secs;
            }
            formattedTime.setText(Html.fromHtml(timeStr));
        } catch (Exception e) {
            LOG.i("BOOKER", "formattedTime "+e.getMessage());
        }
    }

    private void updateTime() {
        pickupDateTime = getCalender();
        showFormattedTime();
    }

    /**
     * Created when the activity is constructed, so it posts to the thread that built the activity.
     */
    Handler timerHandler = new Handler();

    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            // Reposts itself every 1000 ms until removeCallbacks is called from stopRunningClock
            // or a successful onClick.
            timerHandler.postDelayed(this, 1000);
        }
    };

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        // Only logs the return from the settings screen; the call is not retried here.
        case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE: // app settings screen
            LOG.d("BOOKER", "returned from settings dialog");
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onAlertDialogDone(int reqId, int buttonType, int answer) {
        // Only the Call answer of the OK/Call dialog acts. Every other answer is ignored.
        if (buttonType == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL &&
                answer == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            contactTaxiCompany();
        }
    }

    /**
     * Ties the permission request to the annotated method so EasyPermissions calls it again once
     * CALL_PHONE is granted.
     */
    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME = 801;

    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME)
    private void contactTaxiCompany() {
        String[] perms = { Manifest.permission.CALL_PHONE };
        if(EasyPermissions.hasPermissions(this, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_PICKUP_TIME, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call onPermissionsGranted or
        // onPermissionsDenied and rerun the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // When the user has chosen never to be asked again, sends them to the app settings screen;
        // its result arrives in onActivityResult.
        if(EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onDateSet(DatePicker dp, int year, int month, int day) {
        // The picker month is zero-based like Calendar's, and the hour and minute are kept. The
        // clock must stop, or the next tick would overwrite the chosen date with now.
        pickupDateTime.set(year, month, day);
        showFormattedTime();
        stopRunningClock();
    }

    @Override
    public void onTimeSet(TimePicker tp, int hr, int min) {
        // Changes only hour and minute, keeping the date. Stopping the clock keeps the chosen time
        // from being replaced on the next tick.
        pickupDateTime.set(Calendar.HOUR_OF_DAY,  hr);
        pickupDateTime.set(Calendar.MINUTE,  min);
        showFormattedTime();
        stopRunningClock();
    }
}
