/*
 * Dialog fragment that shows a month calendar for choosing a due date. onCreateDialog sets up the
 * calendar on the stored due date, or on today when there is none. Tapping a day, or pressing the
 * positive button, passes the selection through pick. pick turns the local day into midnight UTC
 * and sends it to the host activity, which must implement OnDatePickEventListener. The month
 * button and the today button only move the selection; they do not pick a date.
 */
package com.welmerel.biztasks.widget;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.welmerel.biztasks.R;
import com.squareup.timessquare.CalendarPickerView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar dialog for picking a due date. The activity that shows it implements
 * OnDatePickEventListener and gets the picked day as midnight UTC, the form due dates are stored
 * in, with its DAY_OF_WEEK.
 */
public class DatePickerDialogFragment extends DialogFragment {

    public interface OnDatePickEventListener {
        void doPositiveClick(long due, int dueWeekDay);

        void doNegativeClick();
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_DUE = "due";

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the title and
     * due date survive because they are kept in the arguments.
     */
    public DatePickerDialogFragment() {
    }

    /**
     * due is a stored due date; Long.MAX_VALUE (no due date) opens the calendar on today.
     */
    public DatePickerDialogFragment(int title, Long due) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        // due is unboxed here, so it must not be null.
        args.putLong(ARG_DUE, due);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        long due = getArguments().getLong(ARG_DUE);
        // The stored date is midnight UTC, so its day is read in UTC and copied into the local
        // calendar. Example: at UTC−5, that instant falls on the previous evening in local time,
        // but copying the UTC year, month and day keeps the right date.
        if (due != Long.MAX_VALUE) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(due);
            calendar.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        }

        View contentView = getActivity().getLayoutInflater().inflate(R.layout.edittaskfragment_datepicker, null);
        final CalendarPickerView cpv = contentView.findViewById(R.id.picker);
        final Button month = contentView.findViewById(R.id.button_month);
        cpv.setOnMonthChangedListener((monthIndex, year, monthName) -> month.setText(monthName));
        cpv.init(calendar.getTime());
        // Tapping a day picks it and closes the dialog at once. The positive button instead picks
        // whatever day is currently selected.
        cpv.setOnDateSelectedListener(date -> {
            pick(date);
            dismiss();
        });
        month.setOnClickListener(v -> {
            // Opens the system date picker on the current selection. The chosen day is only
            // selected in the calendar view, and the user still has to confirm it.
            calendar.setTime(cpv.getSelectedDate());
            new DatePickerDialog(getActivity(), (view, year, monthOfYear, dayOfMonth) -> {
                calendar.set(year, monthOfYear, dayOfMonth);
                cpv.selectDate(calendar.getTime());
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        // Only selects today; the user still has to tap the day or press the positive button.
        contentView.findViewById(R.id.button_today).setOnClickListener(v -> cpv.selectDate(new Date()));

        return new AlertDialog.Builder(getActivity())
                .setView(contentView)
                .setTitle(getArguments().getInt(ARG_TITLE))
                .setPositiveButton(android.R.string.yes, (dialog, which) -> pick(cpv.getSelectedDate()))
                .setNegativeButton(android.R.string.no, (dialog, which) ->
                        ((OnDatePickEventListener) getActivity()).doNegativeClick())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Same height as the task editor's calendar: 95% of the screen, capped at
        // calendar_picker_height.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: a screen 2000 px tall gives 1900 px, and that is used unless
            // calendar_picker_height is smaller.
            int height = Math.round(getResources().getDisplayMetrics().heightPixels * 0.95f);
            params.height = Math.min(height, getResources().getDimensionPixelSize(R.dimen.calendar_picker_height));
            window.setAttributes(params);
        }
    }

    private void pick(Date date) {
        Calendar local = Calendar.getInstance();
        local.setTime(date);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() resets every field, including the time of day, so after the set call the instant
        // is exactly midnight UTC.
        utc.clear();
        // The day is computed in UTC for the same year, month and day as the local pick, so
        // DAY_OF_WEEK gives the weekday the user chose.
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        ((OnDatePickEventListener) getActivity()).doPositiveClick(utc.getTimeInMillis(), utc.get(Calendar.DAY_OF_WEEK));
    }
}
