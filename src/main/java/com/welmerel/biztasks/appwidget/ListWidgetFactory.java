/*
 * Supplies the rows of one list widget. onDataSetChanged reloads the configured list's tasks from
 * the content provider, using the settings ListWidgetConfigure saved under this widget's id.
 * getViewAt builds one row per task with the stored colors, a due text, a strikethrough for
 * completed tasks, and click fill-in intents. mTasks and mSortMode are set by the reload and read
 * when rows are built; getCount reports zero while mTasks is null.
 */
package com.welmerel.biztasks.appwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.StrikethroughSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.preferences.PreferenceKeys;
import com.welmerel.biztasks.ui.TaskListFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ListWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Null before the first reload, when no list id is stored, or when the stored smart list no
     * longer exists.
     */
    private List<BizTask> mTasks;
    /**
     * After a reload, holds the app-wide sort preference whenever the widget's own setting is
     * SORT_DEFAULT.
     */
    private int mSortMode;

    private final Context mContext;
    private final int mId;

    /**
     * Both run in UTC. getViewAt sets mCalendar to today's local date at 00:00 UTC and compares
     * that with the task's due value.
     */
    private final Calendar mCalendar;
    private final SimpleDateFormat mDateFormat;

    public ListWidgetFactory(Context context, int appWidgetId) {
        mId = appWidgetId;
        mContext = context;

        mDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
        try {
            // Removes the year and its surrounding separators from the locale's short date
            // pattern. Example: "dd.MM.yyyy" becomes "dd.MM". If the new pattern is rejected, the
            // locale pattern is kept.
            mDateFormat.applyPattern(mDateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
        } catch (java.lang.IllegalArgumentException ignored) {}

        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void onCreate() { }

    @Override
    public void onDataSetChanged() {
        // Clears the caller's identity so the provider queries run under this app's own identity;
        // it is restored afterwards.
        final long identityToken = Binder.clearCallingIdentity();

        // re-initialize everything
        onChanged();

        Binder.restoreCallingIdentity(identityToken);
    }

    private void onChanged() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String listId = sp.getString("listid" + mId, PreferenceKeys.LIST_ID_DEF);
        boolean isSmartList = sp.getBoolean("listtype" + mId, PreferenceKeys.LIST_TYPE_DEF);
        int listStatus = sp.getInt("liststatus" + mId, PreferenceKeys.LIST_STATUS_DEF);

        // With no list id, the widget shows no rows and mSortMode keeps its previous value.
        if(listId==null) {
            mTasks = null;
            return;
        }

        mSortMode = sp.getInt("sortmode" + mId, PreferenceKeys.SORT_MODE_DEF);

        // SORT_DEFAULT defers to the app-wide sort preference, which is kept separately for smart
        // lists and ordinary lists.
        if(mSortMode == TaskListFragment.SORT_DEFAULT) {
            if(isSmartList) mSortMode = sp.getInt("pref_smart_sortmode", PreferenceKeys.PREF_SMART_SORT_MODE_DEF);
            else mSortMode = sp.getInt("pref_sortmode", PreferenceKeys.PREF_SORT_MODE_DEF);
        }

        Cursor cursor;

        if(isSmartList) {
            Cursor smartcursor = ProviderQueryWrapper.getSmartListById(mContext, listId);
            // Reads only the first row for this id. A deleted smart list has none: the widget shows no rows.
            if(!smartcursor.moveToFirst()) {
                smartcursor.close();
                mTasks = null;
                return;
            }
            SmartTaskList smartList = ModelCursorTransformer.cursorToSmartlist(smartcursor);
            smartcursor.close();

            // Applies the smart list's filter selection together with this widget's status and
            // sort mode.
            cursor = ProviderQueryWrapper.getSmartCursor(mContext, smartList.getFilterSQLSelection(), listStatus, mSortMode, true);
        } else {
            cursor = ProviderQueryWrapper.getTasksByListCursor(mContext, listStatus, mSortMode, true, listId);
        }

        mTasks = ModelCursorTransformer.cursorToTasks(cursor, null);

        cursor.close();
    }

    public List<BizTask> getTasks() {
        return mTasks;
    }

    @Override
    public void onDestroy() { }

    @Override
    public int getCount() {
        return mTasks != null ? mTasks.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Returns null for a position past the end of the loaded tasks.
        if (position > mTasks.size() - 1) {
            return null;
        }

        BizTask task = mTasks.get(position);
        RemoteViews rv;

        // sort mode 2 shows subtasks indented
        if(mSortMode == TaskListFragment.SORT_ORDER && !(task.getParentId() == null)) {
            rv = new RemoteViews(mContext.getPackageName(), R.layout.listwidget_row_indented);
        } else rv = new RemoteViews(mContext.getPackageName(), R.layout.listwidget_row);

        // Colors are read again for every row, so a saved color change shows up the next time a
        // row is built.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        int bgColor = sp.getInt("widgetbackgroundcolor" + mId, PreferenceKeys.WIDGET_BG_COLOR_DEF);
        String fontColor = sp.getString("widgetfontcolor" + mId, "white");

        // Any stored font value other than "white" gives black text and the light check icons.
        boolean headerWhite = fontColor.equals("white");
        int fontColorInt = Color.WHITE;

        if(!headerWhite) fontColorInt = Color.BLACK;

        rv.setInt(R.id.widget_check, "setBackgroundColor", bgColor);
        rv.setInt(R.id.widget_row, "setBackgroundColor", bgColor);
        rv.setTextColor(R.id.widget_due, fontColorInt);
        rv.setTextColor(R.id.widget_title, fontColorInt);

        // The indented layout has an extra padding view, which also gets the background color.
        if(mSortMode == TaskListFragment.SORT_ORDER && !(task.getParentId() == null)) {
            rv.setInt(R.id.widget_padding, "setBackgroundColor", bgColor);
        }

        // Long.MAX_VALUE marks a task without a due date, and its due text is cleared.
        if(task.getDue() != Long.MAX_VALUE) {
            Calendar today = Calendar.getInstance();
            mCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);

            // A task due today with no days-before reminder shows its time instead of its date.
            // getTime() is minutes since midnight: 545 gives "09:05".
            if (task.getDue() == mCalendar.getTimeInMillis() && task.getReminderDaysBefore()==0) {
                int time = task.getTime();

                String timeString = String.format("%02d:%02d", time / 60, time % 60);

                rv.setTextViewText(R.id.widget_due, timeString);
            } else {
                // Overwrites mCalendar; the next call resets it to today's midnight before
                // comparing.
                mCalendar.setTimeInMillis(task.getDue());

                rv.setTextViewText(R.id.widget_due, mDateFormat.format(mCalendar.getTime()));
            }
        } else rv.setTextViewText(R.id.widget_due, null);

        rv.setInt(R.id.widget_color, "setBackgroundColor", task.getListColor());

        // Only the exact status "completed" strikes through the title and shows a checked box.
        boolean completed = task.getStatus().equals("completed");

        if(completed) {
            StrikethroughSpan span = new StrikethroughSpan();
            SpannableString spannable = new SpannableString(task.getTitle());
            spannable.setSpan(span, 0, spannable.length(), 0);

            rv.setTextViewText(R.id.widget_title, spannable);
        } else rv.setTextViewText(R.id.widget_title, task.getTitle());

        int checkDrawable;

        if(!headerWhite) {
            checkDrawable = completed ? R.drawable.btn_check_on_holo_light : R.drawable.btn_check_off_holo_light;
        } else {
            checkDrawable = completed ? R.drawable.btn_check_on_holo_dark : R.drawable.btn_check_off_holo_dark;
        }

        rv.setImageViewResource(R.id.widget_check, checkDrawable);

        // The two fill-in intents differ by action flag: the check box carries the check flag and
        // the row carries the view-item flag, each with the task id.
        Intent fillIntent = new Intent();
        fillIntent.putExtra("appwidget.factory.action.check", true);
        fillIntent.putExtra("task_id", task.getId());

        rv.setOnClickFillInIntent(R.id.widget_check, fillIntent);

        fillIntent = new Intent();
        fillIntent.putExtra("appwidget.factory.action.view.item", true);
        fillIntent.putExtra("task_id", task.getId());

        rv.setOnClickFillInIntent(R.id.widget_row, fillIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts: normal and indented.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Uses the task id's hash as the item id, or -1 for a missing row. hasStableIds returns
        // false.
        return mTasks!=null && position < mTasks.size() ? mTasks.get(position).getId().hashCode() : -1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
