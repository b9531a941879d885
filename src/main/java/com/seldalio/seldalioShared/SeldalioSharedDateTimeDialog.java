/*
 * Shows a full-screen, non-cancelable dialog where the user picks a pickup date and time, checks
 * it, and stores an accepted value in dateTimeOutput as a yyMMddHHmmss string in the configured
 * time zone. The Calendar pickupDateTime is the shared state: the picker listeners, the 10/20/30
 * minute shortcut buttons and a once-a-second clock all write to it, and setDateTimeOutput reads
 * it when OK or a shortcut is pressed. A time in the past, inside the advance limit or more than a
 * year ahead is rejected with an alert, and every third rejection offers a call option that goes
 * through EasyPermissions for the phone permission. setATLoffset has to be called before onCreate
 * for the shortcut labels to show the offset.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;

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

public class SeldalioSharedDateTimeDialog extends AppCompatDialog implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener, EasyPermissions.PermissionCallbacks {

    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME = 601;
    Button buttonOk;
    Button buttonCancel;
    Button buttonTime10;
    Button buttonTime20;
    Button buttonTime30;
    DatePicker datePicker;
    TimePicker timePicker;
    Context context;


    /**
     * Holds the accepted pickup time as yyMMddHHmmss, or empty after Cancel; if it is non-empty
     * when onCreate runs, that value seeds the pickers.
     */
    String dateTimeOutput = "";
    Calendar pickupDateTime;
    TimeZone timeZone;
    Locale locale;
    SimpleDateFormat serverTimeFormatter;
    SeldalioSharedAlertDialogFragment adf;
    FragmentManager contextFragmentManager;
    /**
     * Extra minutes added to each shortcut button, so with 15 the buttons mean 25, 35 and 45
     * minutes from now.
     */
    int atlOffset = 0;
    /**
     * When true, the advance-time limit is skipped both when seeding the pickers and when
     * validating.
     */
    boolean editBooking = false;
    /**
     * True while timerRunnable is posted; stopRunningClock and setDateTimeOutput clear it after
     * removing the callbacks.
     */
    boolean runningClock = false;
    /**
     * Counts rejected submissions; it is reset only when it reaches CALL_ERR_MAX, so every third
     * rejection gets the call button.
     */
    int userErrCount = 0;
    final int CALL_ERR_MAX = 3;
    boolean showADF = false;
    /**
     * Set while the shortcut buttons push values into the TimePicker, so the time listener does
     * not write the picker's half-updated hour and minute back into pickupDateTime.
     */
    boolean manualTimeChange = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the dialog.
     */
    Handler timerHandler = new Handler();
    /**
     * While running, resets pickupDateTime to the current time each second and reposts itself
     * until its callbacks are removed; the pickers themselves are not redrawn.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            timerHandler.postDelayed(this, 1000);
        }
    };

    public SeldalioSharedDateTimeDialog(Context context, int themeResId) {
        super(context, themeResId);

        // A Context that is an Activity becomes the owner activity, which the permission methods
        // below read through getOwnerActivity.
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        if (context instanceof Activity)
            setOwnerActivity((Activity) context);
    }

    public void setATLoffset(int ofs) {
        atlOffset = ofs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.date_time_fragment);
        setCancelable(false);

        Window window = this.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        buttonTime10 = findViewById(R.id.button10);
        buttonTime10.setOnClickListener(this);
        buttonTime10.setTransformationMethod(null);   // Prevent all caps
        buttonTime20 = findViewById(R.id.button20);
        buttonTime20.setOnClickListener(this);
        buttonTime20.setTransformationMethod(null);   // Prevent all caps
        buttonTime30 = findViewById(R.id.button30);
        buttonTime30.setOnClickListener(this);
        buttonTime30.setTransformationMethod(null);   // Prevent all caps

        // Labels stay as the layout defines them unless a positive offset was set; the values must
        // match what onClick adds.
        if (atlOffset > 0) {
            buttonTime10.setText(context.getString(R.string.in_mins, atlOffset + 10));
            buttonTime20.setText(context.getString(R.string.in_mins, atlOffset + 20));
            buttonTime30.setText(context.getString(R.string.in_mins, atlOffset + 30));
        }

        timePicker = findViewById(R.id.timePickerView);
        timePicker.setIs24HourView(true);
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
        // A user edit in the picker moves pickupDateTime and stops the live clock so the next tick
        // does not overwrite the choice.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker v, int hourOfDay, int minute) {
                if (!manualTimeChange) {
                    pickupDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    pickupDateTime.set(Calendar.MINUTE, minute);
                    stopRunningClock();
                    LOG.i("BOOKER", "TIME CHANGED:" + pickupDateTime);
                }
            }
        });

        datePicker = findViewById(R.id.datePicker);
        try {
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception ex) {
        }

        // Advance time limit in minutes; zero or less disables the minimum-notice rule here and in
        // setDateTimeOutput.
        int tal = SeldalioSharedApplication.getInstance().advanceTimeLimit();
        timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
        locale = new Locale(context.getString(R.string.language));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale);
        serverTimeFormatter.setTimeZone(timeZone);

        // Same pattern and zone as setDateTimeOutput writes, so a stored dateTimeOutput parses
        // back to the same instant.
        SimpleDateFormat sdfl = new SimpleDateFormat("yyMMddHHmmss");
        sdfl.setTimeZone(timeZone);
        try {
            Calendar now = getCalender();
            pickupDateTime = getCalender();
            // Starts the pickers at now plus the advance limit; with a limit of 0 this is just the
            // current time.
            pickupDateTime.add(Calendar.MINUTE,
                    SeldalioSharedApplication.getInstance().advanceTimeLimit());
            LOG.i("BOOKER", "onCreate DateTimeDialog: " + dateTimeOutput);

            datePicker.init(pickupDateTime.get(Calendar.YEAR),
                    pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {

                        @Override
                        public void onDateChanged(DatePicker arg0, int year, int month, int day) {
                            pickupDateTime.set(year, month, day);
                            stopRunningClock();
                            LOG.i("BOOKER", "DATE CHANGED:" + pickupDateTime);
                        }

                    });


            if (dateTimeOutput.length() > 0) // Start or book later time set
            {
                // A previously chosen time that has already passed falls back to now; otherwise
                // the pickers show the chosen time.
                Date chosenDate = sdfl.parse(dateTimeOutput);
                LOG.i("BOOKER", "Time: " + chosenDate);
                if (chosenDate.before(now.getTime())) {
                    pickupDateTime.setTime(now.getTime());
                    // setTime fires the time listener with manualTimeChange false, which copies
                    // the picker's current minute into pickupDateTime; resetting pickupDateTime
                    // before reading the minute undoes that. For example, choosing 14:35 with the
                    // picker at 09:10 leaves pickupDateTime at 14:10 after the hour call until the
                    // reset.
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
                    pickupDateTime.setTime(now.getTime());
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                            pickupDateTime.get(Calendar.MONTH),
                            pickupDateTime.get(Calendar.DAY_OF_MONTH));

                    stopRunningClock();
                } else {
                    pickupDateTime.setTime(chosenDate);
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
                    pickupDateTime.setTime(chosenDate);
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                            pickupDateTime.get(Calendar.MONTH),
                            pickupDateTime.get(Calendar.DAY_OF_MONTH));

                    stopRunningClock();
                }
            } else {
                // With no stored time, a new booking under an advance limit of, say, 30 starts at
                // now plus 30 minutes; otherwise the live clock keeps pickupDateTime on the
                // current time until the user touches a picker.
                if (!editBooking && tal > 0) {
                    now.add(Calendar.MINUTE,
                            tal);
                    pickupDateTime.setTime(now.getTime());
                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                            pickupDateTime.get(Calendar.MONTH),
                            pickupDateTime.get(Calendar.DAY_OF_MONTH));
                } else {
                    timerHandler.postDelayed(timerRunnable, 0);
                    runningClock = true;
                }
            }
            datePicker.setCalendarViewShown(false);
        } catch (ParseException excep) {
            LOG.i("BOOKER", "Error in parsing pickup time set :" + dateTimeOutput);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel clears any earlier result so callers reading dateTimeOutput see no selection.
        if (id == R.id.buttonCancel) {
            dateTimeOutput = "";
            stopRunningClock();
            dismiss();
            return;
        }
        if (id == R.id.buttonOk) {
            setDateTimeOutput();
        }
        if (id == R.id.button10) {
            manualTimeChange = true;
            stopRunningClock();
            // Restarts from the current time so repeated presses do not stack; with atlOffset 15
            // at 23:50 this gives 00:15, and the date picker moves to the next day.
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 10);    // Require buffer
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                    pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            manualTimeChange = false;
            LOG.i("BOOKER", "CALENDAR 10 mins to cur time = " + pickupDateTime);
            // The shortcut result still goes through validation, so it is rejected if atlOffset +
            // 10 is less than the advance limit on a new booking.
            setDateTimeOutput();
            return;
        }
        if (id == R.id.button20) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            // Same sequence as the 10 minute button, with atlOffset + 20 minutes added to the
            // current time.
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 20);
            LOG.i("BOOKER", "UPDATED TIME 1" + pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                    pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER", "UPDATED TIME 2" + pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();
            return;
        }
        if (id == R.id.button30) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            // Same sequence again with atlOffset + 30 minutes.
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 30);
            LOG.i("BOOKER", "UPDATED TIME 1" + pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                    pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER", "UPDATED TIME 2" + pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();
        }
    }

    /**
     * Validates pickupDateTime against the current minute and either stores the formatted value
     * and dismisses, or shows an alert and leaves the dialog open.
     */
    public void setDateTimeOutput() {
        String errText = "";
        SimpleDateFormat sdfl = new SimpleDateFormat("yyMMddHHmmss");
        sdfl.setTimeZone(timeZone);

        boolean dateOK = true;
        Calendar cu = getCalender();
        // Seconds are zeroed so a pickup in the current minute is not counted as past; at 14:05:40
        // the bound is 14:05:00.
        cu.set(cu.get(Calendar.YEAR),
                cu.get(Calendar.MONTH),
                cu.get(Calendar.DAY_OF_MONTH),
                cu.get(Calendar.HOUR_OF_DAY),
                cu.get(Calendar.MINUTE), 0);

        int tal = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        if (pickupDateTime.before(cu)) {
            dateOK = false;
            errText = context.getString(R.string.pickup_time_passed);
        } else if (tal > 0 && !editBooking) {
            try {
                cu.add(Calendar.MINUTE, tal);
                if (pickupDateTime.before(cu)) {
                    dateOK = false;
                } else {
                    cu.add(Calendar.MINUTE, -tal);
                }
                // errText is set even when the check passes, but it is only shown when dateOK is
                // false.
                errText = context.getString(R.string.book_in_advance, tal);
            } catch (Exception e) {
            }
        }
        if (dateOK) {
            // The upper bound is one year after the current minute; a later pickup is rejected.
            cu.add(Calendar.YEAR, 1);    // Add 1 year

            if (pickupDateTime.after(cu)) {
                dateOK = false;
                errText = context.getString(R.string.pickup_time_over_year_old);
            } else {
                dateTimeOutput = sdfl.format(pickupDateTime.getTime());
                LOG.i("BOOKER", "CALENDAR SET: " + pickupDateTime + " dateTimeOutput = " + dateTimeOutput);
            }
        }

        if (dateOK) {
            if (runningClock) {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            dismiss();
        } else {
            // On the third failure the alert gets OK and Call buttons with this dialog as
            // listener, so onAlertDialogDone can start the call.
            userErrCount++;
            if (userErrCount >= CALL_ERR_MAX) {
                userErrCount = 0;
                adf = SeldalioSharedAlertDialogFragment.instance(0,
                        errText, null, SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                adf.setClickListener(this);
            } else {
                adf = SeldalioSharedAlertDialogFragment.instance(0, errText, null, SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);
            }
            adf.show(contextFragmentManager, null);
        }
    }

    /**
     * Each call builds a fresh Calendar in the time zone from resources, set to the current
     * moment.
     */
    private Calendar getCalender() {
        return Calendar.getInstance(TimeZone.getTimeZone(context.getString(R.string.timezone)));
    }

    private void updateTime() {
        pickupDateTime = getCalender();
    }

    private void stopRunningClock() {
        if (runningClock) {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    private boolean isValid() {
        return true;
    }

    @Override
    public void onAlertDialogDone(int request, int buttons, int result) {
        if (buttons == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL && result == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
            contactTaxiCompany();
        }
    }

    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        Activity context = getOwnerActivity();
        if (EasyPermissions.hasPermissions(context, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {//lets request for permissions from user and call from call back method.
            EasyPermissions.requestPermissions(context, context.getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Hands results to EasyPermissions with this as receiver, which then calls
        // onPermissionsGranted or onPermissionsDenied and the annotated method for the matching
        // request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {


        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        Activity context = getOwnerActivity();
        // A permanent denial can only be undone in system settings, so the settings dialog is
        // opened instead of asking again.
        if (EasyPermissions.somePermissionPermanentlyDenied(context, perms)) {
            new AppSettingsDialog.Builder(context).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * Sets one field of the TimePicker; whichCal other than HOUR_OF_DAY or MINUTE is ignored, and
     * on API 23 and later the non-deprecated setters are used.
     */
    public void setTime(int whichCal, int value) {
        LOG.i("BOOKER", "MINUTE: " + value);
        if (whichCal == Calendar.HOUR_OF_DAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(value);
            } else {
                timePicker.setCurrentHour(value);
            }
        } else if (whichCal == Calendar.MINUTE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setMinute(value);
            } else {
                timePicker.setCurrentMinute(value);
            }
        }

    }
}
