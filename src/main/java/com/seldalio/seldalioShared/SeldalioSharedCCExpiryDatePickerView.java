/*
 * Edit text that holds a card expiry as a month and year and shows it as "MM/YYYY". Both values
 * start at the current month and year and change through autofill, reset or the number-picker
 * dialog of the nested fragment. Each of these goes through setDate, which stores the values,
 * clears any error when Stripe's card model accepts the expiry, and rewrites the text. For
 * autofill the view reports itself as a date field and converts between its month and year and a
 * millisecond timestamp using one shared Calendar.
 */
package com.seldalio.seldalioShared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.stripe.android.model.Card;

import java.util.Calendar;

public class SeldalioSharedCCExpiryDatePickerView extends AppCompatEditText {

    private static final int CC_EXP_YEARS_COUNT = 5;

    /**
     * Reused by getCalendar, autofill and reset instead of allocating; its contents are
     * overwritten on each use, so a returned reference holds only until the next call.
     */
    private final Calendar tempCalendar;

    /**
     * expMonth counts 1 to 12, unlike Calendar's months, which count from 0.
     */
    private int expYear, expMonth;

    public SeldalioSharedCCExpiryDatePickerView(Context context) {
        this(context, null);
    }

    public SeldalioSharedCCExpiryDatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeldalioSharedCCExpiryDatePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.tempCalendar = Calendar.getInstance();
        this.expYear = tempCalendar.get(Calendar.YEAR);
        // Calendar months count from 0, so January gives 0 + 1 = 1.
        this.expMonth = tempCalendar.get(Calendar.MONTH) + 1;
    }

    private Calendar getCalendar() {
        // clear resets every field, so the hour, minute and millisecond parts are zero and only
        // the year, month and day 1 set the instant.
        tempCalendar.clear();
        tempCalendar.set(Calendar.YEAR, expYear);
        tempCalendar.set(Calendar.MONTH, expMonth);
        tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
        return tempCalendar;
    }

    @Override
    public AutofillValue getAutofillValue() {
        return AutofillValue.forDate(getCalendar().getTimeInMillis());
    }

    @Override
    public void autofill(AutofillValue value) {
        // Null and non-date values are ignored, leaving the current month and year.
        if (value != null && value.isDate()) {
            tempCalendar.setTimeInMillis(value.getDateValue());
            setDate(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH) + 1);
        }
    }

    private void setDate(int year, int month) {
        this.expYear = year;
        this.expMonth = month;
        // An error is cleared only for an accepted expiry; a rejected one leaves any existing
        // error in place.
        if (isValidExpMonthYear()) {
            setError(null);
        }
        // The month is zero-padded to two digits and the year is printed as is: month 3 gives
        // "03/" followed by the year.
        setText(String.format("%02d/%d", expMonth, expYear));
    }

    private boolean isValidExpMonthYear() {
        // Only the month and year go into the Stripe card builder, so the check covers just the
        // expiry.
        return new Card.Builder(null, expMonth, expYear, null).build().validateExpiryDate();
    }

    public void reset() {
        tempCalendar.setTimeInMillis(System.currentTimeMillis());
        this.setDate(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH) + 1);
    }

    public static class ExpiryDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener{

        /**
         * Set by showDatePickerDialog right after construction and not saved in a bundle, so the
         * fragment is meant to be created through that method.
         */
        private SeldalioSharedCCExpiryDatePickerView parent;

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ExpiryDatePickerTheme);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = inflater.inflate(R.layout.card_expiry_date, null);
            final NumberPicker monthPicker = (NumberPicker)view.findViewById(R.id.picker_month);
            final NumberPicker yearPicker = (NumberPicker)view.findViewById(R.id.picker_year);
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);
            monthPicker.setValue(parent.expMonth);
            // The year picker starts at the view's stored year and spans it plus ten more, so
            // years before the stored one cannot be picked.
            final int currentYear = parent.expYear;
            yearPicker.setMinValue(currentYear);
            yearPicker.setMaxValue(currentYear + 10);
            yearPicker.setValue(currentYear);
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Reuses the date-set callback with no DatePicker and a day of 0; the
                            // picker month is already 1 to 12, matching expMonth.
                            onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ExpiryDatePickerFragment.this.getDialog().cancel();
                        }
                    });
            return builder.create();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            parent.setDate(year, month);
        }
    }

    public void showDatePickerDialog(FragmentManager manager) {
        DialogFragment newFragment = new ExpiryDatePickerFragment();
        ((ExpiryDatePickerFragment)newFragment).parent = this;
        newFragment.show(manager, "datePicker");
    }

    @Override
    public int getAutofillType() {
        // Declaring the date type makes the autofill framework exchange date values through
        // getAutofillValue and autofill.
        return AUTOFILL_TYPE_DATE;
    }
}
