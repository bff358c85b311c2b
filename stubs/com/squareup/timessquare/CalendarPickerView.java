// A stand-in for the unserved times-square CalendarPickerView (com.squareup.timessquare), written
// for this project on the framework's CalendarView.
package com.squareup.timessquare;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.CalendarView;

import java.util.Calendar;
import java.util.Date;

/**
 * A month calendar to pick one day. A day tapped by the user goes to the OnDateSelectedListener;
 * a day set by code is only selected.
 */
public class CalendarPickerView extends CalendarView {

	public interface OnDateSelectedListener {
		void onDateSelected(Date date);
	}

	public interface OnMonthChangedListener {
		void onMonthChanged(int monthIndex, int year, String monthName);
	}

	private OnDateSelectedListener mDateListener;
	private OnMonthChangedListener mMonthListener;
	private int mShownMonth = -1;

	public CalendarPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnDateChangeListener((view, year, month, dayOfMonth) -> {
			Calendar calendar = Calendar.getInstance();
			calendar.clear();
			calendar.set(year, month, dayOfMonth);
			monthShown(calendar);
			if (mDateListener != null) mDateListener.onDateSelected(calendar.getTime());
		});
	}

	/** Opens the calendar on the date and selects it */
	public void init(Date date) {
		selectDate(date);
	}

	public Date getSelectedDate() {
		return new Date(getDate());
	}

	public void selectDate(Date date) {
		setDate(date.getTime(), true, true);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		monthShown(calendar);
	}

	public void setOnDateSelectedListener(OnDateSelectedListener listener) {
		mDateListener = listener;
	}

	/** The listener hears of the month shown now and of each later change */
	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		mMonthListener = listener;
		mShownMonth = -1;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getDate());
		monthShown(calendar);
	}

	private void monthShown(Calendar calendar) {
		int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
		if (mMonthListener == null || month == mShownMonth) return;
		mShownMonth = month;
		mMonthListener.onMonthChanged(calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR),
				DateFormat.format("LLLL", calendar).toString());
	}
}
