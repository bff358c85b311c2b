/*
 * Shows one task read-only, with its list, its parent or subtasks, and its matched contacts. It
 * runs inside either a single-task activity or a two-pane task list activity. The task handed over
 * by the host is drawn at once when its list and account are known. Three cursor loaders then
 * refresh it: id 0 reloads the task row, id 1 the task list for name and color, and id 2 the
 * parent task or else the child tasks. Each reload of the task is copied back into the host, and
 * contacts are looked up on a background task that reports through a callback. Toggling a status
 * box writes the new state off the UI thread, and the menu opens the editor, trashes the task or
 * returns to the list.
 */
package com.welmerel.biztasks.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Layout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.TaskList;
import com.welmerel.biztasks.preferences.Priority;
import com.google.gson.Gson;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DetailTaskFragment extends BaseFragment implements
    LoaderManager.LoaderCallbacks<Cursor>,
    CompoundButton.OnCheckedChangeListener,
    LoadContactsAsyncTaskOnPostExecuteListener {

    /**
     * Host activity, cast once in onCreate; later code tells the two host types apart with
     * instanceof.
     */
    private BaseActivity mActivity;
    /**
     * Task on screen; replaced by each load of loader 0, mirrored into the host's field and used
     * as the tag of the main status box.
     */
    private BizTask mTask;
    private LayoutInflater mInflater;
    private SharedPreferences mPreferences;
    /**
     * Non-null only while a contact lookup is pending; cleared in its callback and cancelled by
     * finish so results don't reach a closed screen.
     */
    private LoadContactsAsyncTask mLoadContactsTask;

    private TextView mDueText, mTimeText, mListText, mReminderText, mNotesText, mPriorityText,
            mRepeatText, mContactHeader, mTitleText, mTitleFullText;
    private TextView mParentHeaderText, mChildHeaderText;
    private LinearLayout mChildLayout, mParentStub, mContactLayout;
    private CheckBox mStateBox;
    private View mListColor;

    /**
     * System short date format whose time zone is switched back and forth: UTC for due dates,
     * device zone for reminders, so every user sets the zone first.
     */
    private DateFormat mDateFormat;
    /**
     * One rounded rectangle, recoloured with the list color when loader 1 finishes.
     */
    private PaintDrawable mDrawable;
    /**
     * Kept so the next fillView can remove the previous listener before adding its own.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mTitleLayoutListener;

    /**
     * Holds a resource id, not a color value, and is passed to getColor where no due date is set.
     */
    private int mTextColor;

    @Override
  public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (BaseActivity) getActivity();
        mInflater = mActivity.getLayoutInflater();
        mDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
        // getDateText compares due values against midnight UTC, so formatting them in UTC keeps
        // that calendar day; in a zone west of UTC the same instant would print as the previous
        // day.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        TypedValue value = new TypedValue();
        // Resolves the theme's primary text color attribute; with resolveRefs true the resource id
        // of the final value is kept.
        mActivity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        mTextColor = value.resourceId;
        // Makes onCreateOptionsMenu run so the edit and delete items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views; all content is filled later from onActivityCreated and the loaders.
        View view = inflater.inflate(R.layout.detailtaskfragment, container, false);
        mTitleText = view.findViewById(R.id.detail_title);
        mTitleFullText = view.findViewById(R.id.detail_title_full);
        mListText = view.findViewById(R.id.detail_list);
        mListColor = view.findViewById(R.id.detail_color);
        mDueText = view.findViewById(R.id.detail_due);
        mTimeText = view.findViewById(R.id.detail_time);
        mReminderText = view.findViewById(R.id.detail_reminder);
        mPriorityText = view.findViewById(R.id.detail_priority);
        mRepeatText = view.findViewById(R.id.detail_repeat);
        mNotesText = view.findViewById(R.id.detail_notes);
        mStateBox = view.findViewById(R.id.detail_status);
        mContactHeader = view.findViewById(R.id.detail_contact_header);
        mContactLayout = view.findViewById(R.id.detail_contact_layout);
        mParentStub = view.findViewById(R.id.detail_parent);
        mParentHeaderText = view.findViewById(R.id.detail_header_parent);
        mChildLayout = view.findViewById(R.id.detail_childs);
        mChildHeaderText = view.findViewById(R.id.detail_header_childs);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The single-pane host keeps the task in mTask, the two-pane host in mSelectedTask.
        if (mActivity instanceof DetailTaskActivity) {
            mTask = ((DetailTaskActivity) mActivity).mTask;
        } else {
            mTask = ((TaskListActivity) mActivity).mSelectedTask;
        }
        // Without a task no loader is started and the views stay as inflated.
        if (mTask == null)
            return;
        // The corner radius is the small image size dimension.
        mDrawable = new PaintDrawable();
        mDrawable.setCornerRadius(getResources().getDimensionPixelSize(
                R.dimen.imageview_size_small));
        // Only when list and account are known can the first fill and loaders 1 and 2 start before
        // the fresh row arrives; otherwise onLoadFinished starts them after loader 0.
        if (mTask.getTaskListId() != null && mTask.getAccountId() != null) {
            //Fill the ui for child, parent and taskList with the task
            fillView();
            getLoaderManager().initLoader(1, null, this);
            getLoaderManager().initLoader(2, null, this);
            //Contact?
            if (!TextUtils.isEmpty(mTask.getContactPhone())) {
                mLoadContactsTask = new LoadContactsAsyncTask(mActivity, this);
                mLoadContactsTask.execute(mTask);
            } else {
                mContactHeader.setVisibility(View.GONE);
                mContactLayout.setVisibility(View.GONE);
            }
        }
        //Load the task, fill the ui and give the task to the activity
        getLoaderManager().initLoader(0, null, this);
    }

    //Fills the task's own fields: due date, time, reminder, title, priority, repeat, notes and status
    private void fillView() {
        // Long.MAX_VALUE marks a task without due date, shown as "-" in the theme text color; a
        // set date is shown in blue with its weekday.
        long due = mTask.getDue();
        String date = (due != Long.MAX_VALUE ? getDateText(due, true) : "-");
        int color = getResources().getColor((due != Long.MAX_VALUE ? R.color.holo_blue : mTextColor));
        mDueText.setText(date);
        mDueText.setTextColor(color);
        // Minutes after midnight, -1 for none; 605 gives 10:05, since 605 / 60 = 10 and 605 % 60 =
        // 5.
        int time = mTask.getTime();
        String time_s = (time != -1 ? String.format(Locale.getDefault(),
                "%02d:%02d", time / 60, time % 60) : "-");
        mTimeText.setText(time_s);
        // The reminder is an instant in milliseconds, 0 meaning none; unlike due dates it is
        // formatted in the device zone.
        long reminder = mTask.getReminder();
        String reminderString = "-";
        if (reminder != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(reminder);
            mDateFormat.setTimeZone(TimeZone.getDefault());
            reminderString = mDateFormat.format(calendar.getTime());
        }
        mReminderText.setText(reminderString);
        // Reset to the single-line view on each fill; the layout listener below switches to the
        // full view if needed.
        mTitleText.setVisibility(View.VISIBLE);
        mTitleText.setText(mTask.getTitle());
        // Ellipsizing is only known after layout. If the first line of the title is cut, the
        // single-line view is hidden and the full-title view is shown instead. The listener of an
        // earlier fill is replaced.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(mTitleLayoutListener);
        mTitleLayoutListener = () -> {
            Layout text_layout = mTitleText.getLayout();
            // Layout is null until the view has been measured; the listener stays registered and
            // checks again on each later layout pass.
            if (text_layout != null) {
                //If the first line of text is ellipsized (...)
                if ((text_layout.getEllipsisCount(0)) > 0) {
                    mTitleText.setVisibility(View.GONE);
                    mTitleFullText.setVisibility(View.VISIBLE);
                    mTitleFullText.setText(mTask.getTitle());
                } else {
                    mTitleText.setVisibility(View.VISIBLE);
                    mTitleFullText.setVisibility(View.GONE);
                }
            }
        };
        getView().getViewTreeObserver().addOnGlobalLayoutListener(mTitleLayoutListener);
        // Null or empty notes show the placeholder string.
        String notes = ((mTask.getNotes() != null && !mTask.getNotes().equals(""))) ?
                mTask.getNotes() : getString(R.string.nonotes);
        int priority = mTask.getPriority();
        mPriorityText.setText(Priority.getPriorityName(mActivity, priority, false));
        mPriorityText.setTextColor(Priority.getPriorityTextColor(mActivity, priority, mPreferences));
        // A repeat field above zero means the task repeats; interval 3 with a field mapped to
        // weeks reads as repeat every 3 weeks, with wording from the string resources.
        if (mTask.getRepeatField() > 0) {
            mRepeatText.setText(getString(R.string.repeat_every) + " " + mTask.getRepeatInterval()
                    + " " + EditTaskFragment.getRepeatUnitForField(mActivity, mTask.getRepeatField()));
        } else {
            mRepeatText.setText("-");
        }
        mNotesText.setText(notes);
        // The listener is detached while setting the state, so filling the view is not taken as a
        // user toggle that writes to the provider.
        mStateBox.setOnCheckedChangeListener(null);
        mStateBox.setChecked(mTask.getStatus().equals("completed"));
        // onCheckedChanged reads the task to update from this tag.
        mStateBox.setTag(mTask);
        mStateBox.setOnCheckedChangeListener(this);
    }

    /**
     * Rebuilds the contact section from the lookup result; existing rows are removed first so a
     * second lookup doesn't add duplicates, and null entries are skipped.
     */
    private void fillContactsView(List<Contact> contacts) {
        mContactHeader.setVisibility(View.VISIBLE);
        mContactLayout.setVisibility(View.VISIBLE);
        mContactLayout.removeAllViews();
        View view;
        for (final Contact contact : contacts) {
            if (contact == null) {
                continue;
            }
            view = mInflater.inflate(R.layout.detailtaskfragment_contact, mContactLayout, false);
            QuickContactBadge badge = view.findViewById(R.id.detail_contact_badge);
            TextView name = view.findViewById(R.id.detail_contact_name);
            ImageButton button = view.findViewById(R.id.detail_contact_button);
            // An id of -1 means no contact entry matched, only a phone number, so the number is
            // shown and the badge hidden.
            if (contact.getId() != -1) {
                name.setText(contact.getDisplay_name());
                // Tapping the name acts as a tap on the badge, which opens the quick contact for
                // the lookup URI.
                name.setOnClickListener(v -> badge.performClick());
                badge.assignContactUri(ContactsContract.Contacts.getLookupUri(contact.getId(),
                        contact.getLookup_key()));
                // Without a thumbnail the badge shows the default picture.
                if (contact.getThumbnail_uri() != null) {
                    loadContactPhotoThumbnail(mActivity, contact.getThumbnail_uri(), badge);
                } else {
                    badge.setImageToDefault();
                }
            } else { //No contact, but Phone match
                name.setText(contact.getNumber());
                badge.setVisibility(View.GONE);
            }
            final String number = contact.getNumber();
            // ACTION_DIAL opens the dialer with the number filled in; the user still places the
            // call.
            button.setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + number));
                        startActivity(intent);
                    }
            );
            mContactLayout.addView(view);
        }
    }

    /**
     * Opens the thumbnail URI read-only through the content resolver and decodes it straight into
     * the badge. A missing file falls back to the default image. An opened descriptor is closed on
     * every path, and a failure to close is only logged.
     */
    public static void loadContactPhotoThumbnail(Context context, String uriString, QuickContactBadge badge) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor fd = null;
        try {
            Uri uri = Uri.parse(uriString);
            fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (fd != null) {
                FileDescriptor fileDescriptor = fd.getFileDescriptor();
                if (fileDescriptor != null) {
                    badge.setImageBitmap(BitmapFactory.decodeFileDescriptor(
                            fileDescriptor, null, null));
                }
            }
        } catch (FileNotFoundException e) {
            badge.setImageToDefault();
        } finally {
            if (fd != null) {
                // Closes the file.
                try {
                    fd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike the children, the parent uses the fixed stub in the main layout rather than an
     * inflated row, so a repeated call only updates that one row.
     */
    private void fillParentView(BizTask parent) {
        mParentHeaderText.setVisibility(View.VISIBLE);
        mParentStub.setVisibility(View.VISIBLE);
        LinearLayout view = mParentStub;
        String date;
        int color;
        if (parent.getDue() != Long.MAX_VALUE) {
            date = getDateText(parent.getDue(), false);
            color = getResources().getColor(R.color.holo_blue);
        } else {
            color = getResources().getColor(mTextColor);
            date = "-";
        }
        CheckBox box = view.findViewById(R.id.detail_child_status);
        TextView title = view.findViewById(R.id.detail_child_title);
        TextView due = view.findViewById(R.id.detail_child_due);
        // The tag tells onCheckedChanged that a toggle applies to the parent, not to the shown
        // task.
        box.setChecked(parent.getBoolStatus());
        box.setOnCheckedChangeListener(this);
        box.setTag(parent);
        title.setText(parent.getTitle());
        due.setText(date);
        due.setTextColor(color);
        // The row tag lets mParentChildListener open this task.
        view.setTag(parent);
        view.setOnClickListener(mParentChildListener);
    }

    /**
     * Inflates one row per child after removing earlier rows; onLoadFinished calls this only for a
     * non-empty cursor.
     */
    private void fillChildView(List<BizTask> childs) {
        mChildHeaderText.setVisibility(View.VISIBLE);
        mChildLayout.setVisibility(View.VISIBLE);
        mChildLayout.removeAllViews();
        View view;
        for (BizTask task : childs) {
            view = mInflater.inflate(R.layout.detailtaskfragment_child, mChildLayout, false);
            String date;
            int color;
            // Same due rule as the main task, but without the weekday.
            if (task.getDue() != Long.MAX_VALUE) {
                date = getDateText(task.getDue(), false);
                color = getResources().getColor(R.color.holo_blue);
            } else {
                color = getResources().getColor(mTextColor);
                date = "-";
            }
            CheckBox box = view.findViewById(R.id.detail_child_status);
            TextView title = view.findViewById(R.id.detail_child_title);
            TextView due = view.findViewById(R.id.detail_child_due);
            box.setChecked(task.getStatus().equals("completed"));
            box.setOnCheckedChangeListener(this);
            box.setTag(task);
            title.setText(task.getTitle());
            due.setText(date);
            due.setTextColor(color);
            view.setTag(task);
            view.setOnClickListener(mParentChildListener);
            mChildLayout.addView(view);

        }
    }

    /**
     * Returns today, tomorrow or the formatted date for a due value. Today is read from the device
     * calendar and rebuilt as midnight UTC of that calendar day, and tomorrow is that plus one
     * day. Any other value, including a past day, is formatted in UTC, with a short weekday in
     * front when weekday is true.
     */
    private String getDateText(long millis, boolean weekday) {
        // The zone is reset because fillView may have switched it to the device zone for the
        // reminder.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString; //What will be returned. May be a real Date, or "Today", "tomorrow"
        //Midnight for today
        Calendar now = Calendar.getInstance(); //Current date
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // At 23:30 local time in any zone, now still gives the local day, so date becomes that day
        // at 00:00 UTC whatever the offset.
        date.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);
        // Exact equality: a due value that is not exactly midnight UTC never reads as today or
        // tomorrow.
        if (date.getTimeInMillis() == millis) {
            dateString = mActivity.getString(R.string.today);
        } else {
            date.add(Calendar.DAY_OF_YEAR, 1); //Now Tomorrow
            if (date.getTimeInMillis() == millis) {
                dateString = mActivity.getString(R.string.tomorrow);
            } else {
                date.setTimeInMillis(millis);
                if (weekday) {
                    dateString = String.format("%1$s, %2$s", date.getDisplayName
                                    (Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()),
                            mDateFormat.format(date.getTime()));
                } else {
                    dateString = mDateFormat.format(date.getTime());
                }
            }
        }
        return dateString;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            return ProviderQueryWrapper.getTaskCursorLoader(mActivity, mTask.getId());
        } else if (id == 1) {
            return ProviderQueryWrapper.getTasklistCursorLoader(mActivity, mTask.getTaskListId());
        } else if (id == 2) {
            // A subtask loads its parent, a top-level task its children, so at most one of the two
            // sections is filled.
            if (mTask.getParentId() != null) { //cursor includes parent task
                return ProviderQueryWrapper.getTaskCursorLoader(mActivity, mTask.getParentId());
            } else {
                return ProviderQueryWrapper.getChildTasksOfTaskLoader(mActivity, mTask.getId());
            }
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Dispatches on the loader id; each branch redraws only its own section.
        int id = loader.getId();
        if (id == 0) {
            // Captured before mTask is replaced, to tell whether list or account was unknown
            // when the fragment started. In that case loaders 1 and 2 have not been started yet.
            String oldList = mTask.getTaskListId();
            String oldAccount = mTask.getAccountId();
            cursor.moveToFirst();
            //Create and fill the ui with the task
            mTask = ModelCursorTransformer.cursorToTask(cursor);
            if (mActivity instanceof DetailTaskActivity) {
                ((DetailTaskActivity) mActivity).mTask = mTask;
            } else {
                ((TaskListActivity) mActivity).mSelectedTask = mTask;
            }
            fillView();
            //List or account was unknown before: load list and parent/child now
            if (oldList == null || oldAccount == null) {
                getLoaderManager().initLoader(1, null, this);
                getLoaderManager().initLoader(2, null, this);
            }
            // The lookup starts again on every load of the task; without a phone the section is
            // hidden.
            if (!TextUtils.isEmpty(mTask.getContactPhone())) {
                mLoadContactsTask = new LoadContactsAsyncTask(mActivity, this);
                mLoadContactsTask.execute(mTask);
            } else {
                mContactHeader.setVisibility(View.GONE);
                mContactLayout.setVisibility(View.GONE);
            }
        } else if (id == 1) {
            cursor.moveToFirst();
            TaskList taskList = ModelCursorTransformer.cursorToTasklist(cursor);
            mListText.setText(taskList.getTitle());
            // The list color is painted into the shared rounded drawable.
            mDrawable.getPaint().setColor(taskList.getColor());
            mListColor.setBackgroundDrawable(mDrawable);
        } else if (id == 2) {
            if (mTask.getParentId() != null) { //OK, cursor includes parent task
                cursor.moveToFirst();
                fillParentView(ModelCursorTransformer.cursorToTask(cursor));
            } else if (cursor.getCount() != 0) {
                fillChildView(ModelCursorTransformer.cursorToTasks(cursor));
            } else { //No Parent, No Child
                mParentStub.setVisibility(View.GONE);
                mParentHeaderText.setVisibility(View.GONE);
                mChildLayout.setVisibility(View.GONE);
                mChildHeaderText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void loadContactsAsyncTaskOnPostExecute(List<Contact> contacts) {
        fillContactsView(contacts);
        mLoadContactsTask = null;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The provider write runs on a new thread, off the UI thread. task == mTask compares
        // identity, so it is true only for the main status box, whose tag fillView sets to mTask.
        new Thread(() -> {
            BizTask task = (BizTask) buttonView.getTag();
            ProviderWrapper.checkTask(mActivity, task, isChecked, task == mTask, true);
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.detailfragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Home returns to the list screen with FLAG_ACTIVITY_CLEAR_TOP, passing the account and
        // list ids as extras.
        if (itemId == android.R.id.home) {
            Intent intent = new Intent(mActivity, TaskListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("extraowner",
                    mTask.getAccountId());
            intent.putExtra("extralist",
                    mTask.getTaskListId());
            startActivity(intent);
            return true;
        } else if (itemId == R.id.edit) {
            // The editor gets only the id and reads the row itself; finish(false) closes a
            // single-pane host but keeps the detail pane in the two-pane host.
            Intent intent = EditTaskActivity.getIntent(mActivity, mTask.getId());
            startActivity(intent);
            finish(false);
            return true;
        } else if (itemId == R.id.delete) { //Just one click for delete
            // Loader 0 is destroyed before the task is trashed, so it delivers no further result
            // for the removed task; finish(true) then closes the screen or the pane.
            getLoaderManager().destroyLoader(0);
            ProviderWrapper.moveToTrash(mActivity, mTask, true, true);
            finish(true);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shared by the parent row and each child row. In the single-pane host the current screen is
     * finished and a new one opened with the task as JSON under tasktoedit. In the two-pane host
     * the activity shows the task in place.
     */
    private final View.OnClickListener mParentChildListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BizTask item = (BizTask) v.getTag();
            if (mActivity instanceof DetailTaskActivity) {
                finish(true);
                Gson gson = GsonSingleton.get();
                Bundle args = new Bundle();
                args.putString("tasktoedit", gson.toJson(item));
                Intent intent = new Intent(mActivity, DetailTaskActivity.class);
                intent.putExtras(args);
                startActivityForResult(intent, 21);
            } else {
                ((TaskListActivity) mActivity).showTask(item);
            }
        }
    };

    /**
     * Cancels a pending contact lookup, then closes the host when it is the single-pane activity;
     * in the two-pane host the detail is removed only when clear is true.
     */
    private void finish(boolean clear) {
        if (mLoadContactsTask != null) {
            mLoadContactsTask.cancel(true);
        }
        if (mActivity instanceof DetailTaskActivity) {
            mActivity.finish();
        } else {
            if (clear) {
                ((TaskListActivity) mActivity).removeDetail(false);
            }
        }
    }

}
