/*
 * Shows a popup list of undone tasks whose reminders are due. A loader reads the tasks into
 * mTasks, an array that the adapter and every click handler index by list position. The popup
 * closes when the loader returns no rows or when any local ACTION_DISMISS broadcast arrives. The
 * bulk dismiss and snooze buttons hand the whole array to ReminderUtil, and each row's checkbox
 * dismisses one task. Each row's snooze button opens ReminderPickerDialogFragment, whose Discard
 * and Done clicks come back to this activity's onClick, which reads the picker's spinner and time
 * picker.
 */
package com.welmerel.biztasks.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.reminder.ReminderUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class NotificationActivity extends BaseDialogActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private LayoutInflater mInflater;
    private ListView mListView;
    /**
     * Holds the latest loader result. It is null until the first load finishes, so the adapter
     * reports zero rows until then.
     */
    private BizTask[] mTasks;
    private SimpleDateFormat mDateFormat;
    private TasksAdapter mListAdapter;
    /**
     * Holds the open per-item picker that the Discard and Done branches of onClick read. A
     * recreated picker sets itself here again.
     */
    private ReminderPickerDialogFragment mReminderPicker;

    /**
     * Closes the popup on any ACTION_DISMISS local broadcast; the intent's contents are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public static final String ACTION_DISMISS = "dismisspopup";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the popup listens for dismissal for
        // its whole lifetime.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_DISMISS));
        setContentView(R.layout.notificationactivity);
        mInflater = getLayoutInflater();

        mDateFormat = (SimpleDateFormat)DateFormat.getDateFormat(this);
        // Strips the year and its surrounding separators from the locale's short date pattern. For
        // example, "M/d/yyyy" becomes "M/d", "dd.MM.yyyy" becomes "dd.MM" and "yyyy-MM-dd" becomes
        // "MM-dd".
        mDateFormat.applyPattern(mDateFormat.toPattern().replaceAll("[^\\p{Alpha}]*y+[^\\p{Alpha}]*", ""));
        // The formatter and the Calendar in getView both use UTC, so the device's offset does not
        // shift the due day shown.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mListAdapter = new TasksAdapter();
        mListView = findViewById(R.id.notify_list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        findViewById(R.id.notify_dismiss).setOnClickListener(this);
        findViewById(R.id.notify_snooze).setOnClickListener(this);

        // Loader id 0 is the same id that the bulk dismiss and snooze branches destroy.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The popup closes first. The tapped task's reminder is then dismissed, and the task list
        // opens on that task through the "viewtask" action and the list and task id extras.
        finish();
        BizTask task = mTasks[position];
        ReminderUtil.dismissReminder(this, task, false, true);

        Intent intent = new Intent(this, TaskListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("viewtask");
        intent.putExtra("extralist", task.getTaskListId());
        intent.putExtra("extratask_id", task.getId());
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // getPositionForView returns a negative position when the view is not in the list, which
        // the check skips. Checking and unchecking both lead to the same dismiss call.
        int pos = mListView.getPositionForView(button);
        if(pos >= 0) {
            ReminderUtil.dismissReminder(this, mTasks[pos], true, true);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.notify_dismiss) {
            // Destroying loader 0 first stops further onLoadFinished calls while ReminderUtil
            // updates every task in the array.
            getSupportLoaderManager().destroyLoader(0);
            ReminderUtil.dismissTasks(this, mTasks);
        }
        else if(v.getId() == R.id.notify_snooze) {
            getSupportLoaderManager().destroyLoader(0);
            ReminderUtil.snoozeTasks(this, mTasks);
        }
        else if(v.getId() == R.id.notify_snoozeitem) {
            int pos = mListView.getPositionForView(v);
            if(pos >= 0) {
                BizTask task = mTasks[pos];
                // The picker keeps this task and this activity. The activity then receives the
                // picker's button clicks.
                mReminderPicker = new ReminderPickerDialogFragment(task, this);
                mReminderPicker.show(getSupportFragmentManager(), ReminderPickerDialogFragment.class.getName());
            }
        }
        else if(v.getId() == R.id.discard) {
            mReminderPicker.dismiss();
        }
        else if(v.getId() == R.id.done) {
            BizTask task = mReminderPicker.mTask;
            // The spinner position indexes days_before_values, which runs alongside the
            // days_before labels in the spinner. The time is stored as minutes since midnight, so
            // 9:30 becomes 9 * 60 + 30 = 570.
            int daysBefore = Integer.parseInt(getResources().getStringArray(R.array.days_before_values)[mReminderPicker.mSpinner.getSelectedItemPosition()]);
            int time = mReminderPicker.mTimePicker.getCurrentHour() * 60 + mReminderPicker.mTimePicker.getCurrentMinute();
            // The task object is updated in place before the new reminder time is computed from
            // its due date, the chosen minute of day and the days before.
            task.setReminderDaysBefore(daysBefore);
            task.setTime(time);
            long reminder = EditTaskFragment.calculateReminder(task.getDue(), time, daysBefore);
            mReminderPicker.dismiss();

            ReminderUtil.snoozeReminder(this, task, reminder, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries undone tasks against the current time. The cursor arrives in onLoadFinished.
        return ProviderQueryWrapper.getUndoneTasksByReminderLoader(this, 1, System.currentTimeMillis());
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        // An empty result means nothing is left to remind about, so the popup closes instead of
        // showing an empty list.
        if(cursor.getCount() == 0) {
            finish();
        } else {
            // The array is replaced before the adapter is notified, because getView reads mTasks
            // directly.
            mTasks = ModelCursorTransformer.cursorToTasksArray(cursor);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    private class TasksAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mTasks != null ? mTasks.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mTasks[position];
        }

        @Override
        public long getItemId(int position) {
            // The hashCode of the task id serves as the row id.
            return mTasks[position].getId().hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder tag;
            // A new row caches its child views in a ViewHolder tag, so recycled rows skip the
            // findViewById lookups.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.notificationactivity_item, null, false);
                tag = new ViewHolder();
                tag.title = convertView.findViewById(R.id.notify_title);
                tag.due = convertView.findViewById(R.id.notify_due);
                tag.status = convertView.findViewById(R.id.notify_status);
                tag.color = convertView.findViewById(R.id.notify_color);
                tag.snooze = convertView.findViewById(R.id.notify_snoozeitem);
                convertView.setTag(tag);
            }
            else {
                tag = (ViewHolder) convertView.getTag();
            }

            BizTask task = mTasks[position];

            tag.title.setText(task.getTitle());

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(task.getDue());

            tag.due.setText(String.format(getString(R.string.rem_due), mDateFormat.format(cal.getTime())));

            tag.color.setBackgroundColor(task.getListColor());

            // The listener is detached while setChecked runs. Otherwise setting the state of a
            // recycled row would call onCheckedChanged and dismiss a reminder.
            tag.status.setOnCheckedChangeListener(null);
            tag.status.setChecked(task.getStatus().equals("completed"));
            tag.status.setOnCheckedChangeListener(NotificationActivity.this);
            tag.snooze.setOnClickListener(NotificationActivity.this);

            return convertView;
        }

        private class ViewHolder {
            TextView title;
            TextView due;
            CheckBox status;
            ImageButton snooze;
            ImageView color;
        }
    }

    /**
     * Lets the user pick a new days-before value and time of day for one task's reminder. The
     * activity's onClick applies or discards the choice.
     */
    public static class ReminderPickerDialogFragment extends DialogFragment {

        private BizTask mTask;
        private NotificationActivity mActivity;
        private Spinner mSpinner;
        private TimePicker mTimePicker;

        /**
         * The framework uses this constructor when it recreates the fragment. mTask and mActivity
         * are then rebuilt in onCreateView from the saved state.
         */
        public ReminderPickerDialogFragment() {
        }

        public ReminderPickerDialogFragment(BizTask task, NotificationActivity activity) {
            mTask = task;
            mActivity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // After recreation the task is restored from the JSON that onSaveInstanceState wrote,
            // and the new activity takes this picker back.
            if(savedInstanceState != null) {
                mTask = GsonSingleton.get().fromJson(savedInstanceState.getString("task"), BizTask.class);
                mActivity = (NotificationActivity) getActivity();
                mActivity.mReminderPicker = this;
            }
            getDialog().setTitle(R.string.reminder);

            View root = inflater.inflate(R.layout.notificationactivity_reminderpicker, container, false);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                    R.array.days_before, android.R.layout.simple_spinner_item);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner = root.findViewById(R.id.notify_pickdaysbefore);

            mSpinner.setAdapter(adapter);
            // getDayItem maps the stored days-before value to a spinner position.
            mSpinner.setSelection(EditTaskFragment.getDayItem(mTask.getReminderDaysBefore()));

            mTimePicker = root.findViewById(R.id.notify_picktime);
            mTimePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
            // The stored minutes since midnight are split back apart, so 570 gives hour 570 / 60 =
            // 9 and minute 570 % 60 = 30.
            mTimePicker.setCurrentHour(mTask.getTime() / 60);
            mTimePicker.setCurrentMinute(mTask.getTime() % 60);

            // Both buttons report to the activity's onClick, which tells them apart by the discard
            // and done ids.
            root.findViewById(R.id.discard).setOnClickListener(mActivity);
            root.findViewById(R.id.done).setOnClickListener(mActivity);

            return root;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The task is written as Gson JSON under "task", the same key onCreateView reads after
            // recreation.
            outState.putString("task", GsonSingleton.get().toJson(mTask));
        }
    }
}
