/*
 * Backs a sticky-header task list: it holds the BizTask list given to setTasks, inflates and binds
 * one row per task, and derives each header's text and id from the fragment's view mode and sort
 * mode. Row checkboxes and postpone buttons call back into this adapter, which writes the change
 * through ProviderWrapper. For manual ordering, TaskListDragController calls removeChilds when a
 * drag starts, which parks a parent's subtasks in mChilds, and calls changePosition on drop, which
 * puts them back. Due dates are compared as UTC midnights against mToday, which is set once in the
 * constructor.
 */
package com.welmerel.biztasks.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.Utils;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.preferences.Priority;
import com.welmerel.biztasks.widget.CheckableLinearLayout;
import com.welmerel.biztasks.widget.DragGripView;
import com.welmerel.biztasks.widget.PriorityCheckBox;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.simonvt.messagebar.MessageBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TaskListAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, MessageBar.OnMessageClickListener, View.OnClickListener, StickyListHeadersAdapter {
    /**
     * Null until setTasks is called. getCount then reports 0, so getView and getHeaderView are not
     * reached while it is null.
     */
    private List<BizTask> mTasks;

    private TaskListActivity mActivity;
    private TaskListFragment mFragment;
    private LayoutInflater mLayoutInflater;
    private DateFormat mDateFormat;

    /**
     * Extra pixels added to the right of the checkbox's touch area in bindView.
     */
    private int mTouchAddition;
    /**
     * Left margin for one indent level; setPadding multiplies it by the level.
     */
    private int mIndentBase;

    /**
     * Reused for every row's touch delegate so that binding allocates no Rect.
     */
    private Rect mHitRect;
    private Drawable mTodayPostpone;
    private Drawable mOverDuePostpone;
    /**
     * Days a postpone adds to today, read from the "postponeconfig" preference with "1" as the
     * default. parseInt throws if the stored string is not an integer.
     */
    private int mPostponeValue;
    /**
     * Today's local calendar date expressed at UTC midnight, the same form as due values, so that
     * equality tests with them work.
     */
    private Calendar mToday;
    /**
     * UTC scratch calendar that both getDateText and onClick overwrite before use.
     */
    private Calendar mCalendar;
    /**
     * Uses the default time zone and is used only by the trash headers.
     */
    private Calendar mHeaderCalendar = Calendar.getInstance();
    /**
     * Subtasks taken out of mTasks by removeChilds. They stay here until changePosition reinserts
     * them and clears the list.
     */
    private ArrayList<BizTask> mChilds = new ArrayList<>();

    public TaskListAdapter(TaskListActivity activity, TaskListFragment listFragment) {
        mActivity = activity;
        mFragment = listFragment;
        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mDateFormat = android.text.format.DateFormat.getDateFormat(activity);
        // Formats in UTC so that a UTC-midnight due value prints as its own calendar date, not the
        // previous day in zones west of UTC.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        mTouchAddition = activity.getResources().getDimensionPixelSize(
                R.dimen.increased_touch_target);

        mIndentBase = activity.getResources().getDimensionPixelSize(R.dimen.indent_base);

        mHitRect = new Rect();

        TypedValue tv = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.postponeIcon, tv, true);
        mTodayPostpone = mActivity.getResources().getDrawable(tv.resourceId);
        mOverDuePostpone = mActivity.getResources().getDrawable(R.drawable.ic_action_postpone_red);

        mPostponeValue = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mActivity)
                .getString("postponeconfig", "1"));

        Calendar tmp = Calendar.getInstance();
        mToday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Copies the local year, month and day into the UTC calendar; the time of day is then
        // dropped by setToMidnight.
        mToday.set(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));

        Utils.setToMidnight(mToday);
    }

    @Override
    public int getCount() {
        return mTasks == null ? 0 : mTasks.size();
    }

    @Override
    public Object getItem(int position) {
        return mTasks == null ? null : mTasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever rows move.
        return position;
    }

    public void setTasks(List<BizTask> tasks) {
        mTasks = tasks;
        notifyDataSetChanged();
    }

    public List<BizTask> getTasks() {
        return mTasks;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = newView(parent);
        }
        bindView(mTasks.get(position), convertView);
        return convertView;
    }

    private View newView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.tasklistfragment_item, parent, false);

        final TaskViewHolder viewHolder = new TaskViewHolder();

        viewHolder.titleText = view.findViewById(R.id.label_title);
        viewHolder.dateText = view.findViewById(R.id.label_date);
        viewHolder.notesText = view.findViewById(R.id.label_notes);
        viewHolder.stateBox = view.findViewById(R.id.checkbox);
        viewHolder.postponeButton = view.findViewById(R.id.postpone);
        viewHolder.dragView = view.findViewById(R.id.drag_handle);
        viewHolder.colorView = view.findViewById(R.id.color);

        view.setTag(viewHolder);
        return view;
    }

    private void bindView(BizTask listTask, View view) {
        final TaskViewHolder viewHolder = (TaskViewHolder) view.getTag();

        BizTask selectedTask = null;
        if (mActivity.mSelectedTask instanceof BizTask) {
            selectedTask = mActivity.mSelectedTask;
        }
        // Highlights the row whose id matches the activity's selected task.
        view.setActivated(selectedTask != null && listTask.getId().equals(selectedTask.getId()));

        boolean isChecked = false;
        if (mFragment.mCheckedTasks != null) {
            // Rows the fragment has checked are shown checked through CheckableLinearLayout.
            isChecked = (mFragment.mCheckedTasks.contains(listTask));
        }

        CheckableLinearLayout checkableLayout = (CheckableLinearLayout) view;
        checkableLayout.setChecked(isChecked);

        boolean done = listTask.getStatus().equals("completed");

        // Anti-aliasing always; strike-through is added for completed tasks.
        int paintFlags = Paint.ANTI_ALIAS_FLAG;

        if (done) {
            paintFlags = Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG;
        }

        viewHolder.titleText.setPaintFlags(paintFlags);
        viewHolder.dateText.setPaintFlags(paintFlags);
        viewHolder.notesText.setPaintFlags(paintFlags);

        viewHolder.stateBox.setTaskPriority(listTask.getPriority());
        // The listener is removed before setChecked, so rebinding a recycled row does not fire
        // onCheckedChanged and write that task back to the provider.
        viewHolder.stateBox.setOnCheckedChangeListener(null);
        viewHolder.stateBox.setChecked(done);
        // The tag carries the task to onCheckedChanged.
        viewHolder.stateBox.setTag(listTask);
        viewHolder.stateBox.setOnCheckedChangeListener(this);
        // Tasks in the trash cannot be ticked.
        viewHolder.stateBox.setEnabled(mFragment.mViewMode != TaskListFragment.ViewMode.TRASH);

        viewHolder.titleText.setText(listTask.getTitle());
        viewHolder.colorView.setBackgroundColor(listTask.getListColor());

        // Notes are hidden when they are null or empty.
        int notesVisibility = listTask.getNotes() != null && !listTask.getNotes().equals("")
                ? View.VISIBLE : View.GONE;

        viewHolder.notesText.setVisibility(notesVisibility);
        viewHolder.notesText.setText(listTask.getNotes());

        long dueTime = listTask.getDue();
        // Long.MAX_VALUE marks a task with no due date.
        boolean hasDate = dueTime != Long.MAX_VALUE;
        boolean showPostpone = hasDate && listTask.getStatus().equals("needsAction")
                && mFragment.mViewMode != TaskListFragment.ViewMode.TRASH;
        long today = mToday.getTimeInMillis();
        // Shown for open tasks due before today, or due exactly today when mPostponeValue is
        // nonzero. With a value of 0, onClick would set the due date to today, so only overdue
        // tasks get the button.
        showPostpone = showPostpone && (dueTime < today
                || (mPostponeValue != 0 && dueTime == today));

        if (showPostpone) {
            viewHolder.postponeButton.setImageDrawable(
                    dueTime == today ? mTodayPostpone : mOverDuePostpone);

            viewHolder.postponeButton.setVisibility(View.VISIBLE);
            viewHolder.postponeButton.setTag(listTask);
            viewHolder.postponeButton.setOnClickListener(this);
        } else {
            viewHolder.postponeButton.setVisibility(View.GONE);
            viewHolder.postponeButton.setTag(null);
            viewHolder.postponeButton.setOnClickListener(null);
        }

        // The row's own date line appears only in these three sorts, and only when the task has a
        // due date.
        if ((mFragment.mRealSortMode == TaskListFragment.SORT_ALPHABETIC
                || mFragment.mRealSortMode == TaskListFragment.SORT_ORDER
                || mFragment.mRealSortMode == TaskListFragment.SORT_PRIORITY)
                && hasDate) {
            viewHolder.dateText.setVisibility(View.VISIBLE);
            viewHolder.dateText.setText(getDateText(dueTime, Calendar.LONG));
        } else {
            viewHolder.dateText.setVisibility(View.GONE);
        }

        // In manual order (SORT_ORDER) subtasks are indented one level and rows can be dragged,
        // except in quick-add mode.
        if (mFragment.mRealSortMode == TaskListFragment.SORT_ORDER) {
            // Any task with a parent gets one indent level; only two levels are drawn.
            setPadding(viewHolder.stateBox, listTask.getParentId() == null ? 0 : 1);
            if (mFragment.mViewMode == TaskListFragment.ViewMode.QUICKADD) {
                viewHolder.dragView.setVisibility(View.GONE);
            } else {
                viewHolder.dragView.setVisibility(View.VISIBLE);
            }
        } else {
            setPadding(viewHolder.stateBox, 0);
            viewHolder.dragView.setVisibility(View.GONE);
        }

        viewHolder.stateBox.getHitRect(mHitRect);
        // Stretches the checkbox's touch area from the row's left edge to mTouchAddition pixels
        // past the box, over the row's current height.
        mHitRect.set(0, 0, mHitRect.right + mTouchAddition, view.getHeight());
        view.setTouchDelegate(new TouchDelegate(mHitRect, viewHolder.stateBox));
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Reads the task set as the tag in bindView and stores the new state through the provider.
        BizTask task = (BizTask) button.getTag();
        boolean manualOrder = mFragment.mRealSortMode == TaskListFragment.SORT_ORDER;

        ProviderWrapper.checkTask(mActivity, task, isChecked, manualOrder, true);

        // Serializes the whole current list, not only the changed task.
        String json = GsonSingleton.get().toJson(mTasks.toArray(new BizTask[0]));

        // Only checking a task offers the message bar. Its click reaches onMessageClick, which
        // asks the fragment to delete the checked tasks.
        if (isChecked) {
            mActivity.showClearMessageBar(json, this);
        }
    }

    @Override
    public void onMessageClick(String token) {
        mFragment.deleteCheckedTasks();
    }

    /**
     * Postpone click. The new due date is mToday plus mPostponeValue days; with a value of 1, a
     * task overdue since last week becomes due tomorrow at UTC midnight.
     */
    @Override
    public void onClick(View v) {
        BizTask task = (BizTask) v.getTag();
        mCalendar.setTimeInMillis(mToday.getTimeInMillis());
        mCalendar.add(Calendar.DAY_OF_YEAR, mPostponeValue);
        task.setDue(mCalendar.getTimeInMillis());
        task.setDueWeekDay(mCalendar.get(Calendar.DAY_OF_WEEK));
        // The reminder is recalculated from the new due date, the stored time and the days-before
        // setting.
        task.setReminder(EditTaskFragment.calculateReminder(
                task.getDue(), task.getTime(), task.getReminderDaysBefore()));

        // State 0 if the new reminder is set and still in the future, otherwise 2.
        if (task.getReminder() != 0 && task.getReminder() > System.currentTimeMillis()) {
            task.setReminderState(0);
        } else {
            task.setReminderState(2);
        }

        ProviderWrapper.updateTask(mActivity, task, true);
        Toast.makeText(mActivity, R.string.task_postponed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the "today" or "tomorrow" string when dueTime exactly equals mToday or mToday plus
     * one day. Otherwise it returns the weekday name in the given Calendar style, a comma and the
     * locale's short date. Exact equality means dueTime must be a UTC midnight.
     */
    private String getDateText(long dueTime, int format) {
        // today?
        if (mToday.getTimeInMillis() == dueTime) {
            return mActivity.getString(R.string.today);
        }

        // tomorrow?
        mCalendar.setTimeInMillis(mToday.getTimeInMillis());
        mCalendar.add(Calendar.DAY_OF_YEAR, 1);

        if (mCalendar.getTimeInMillis() == dueTime) {
            return mActivity.getString(R.string.tomorrow);
        }

        mCalendar.setTimeInMillis(dueTime);
        return mCalendar.getDisplayName(Calendar.DAY_OF_WEEK,
                format, Locale.getDefault()) + ", " +
                mDateFormat.format(mCalendar.getTime());
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView header;
        // The header's TextView is kept as the view tag so recycled headers skip findViewById.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.tasklistfragment_header, parent, false);
            header = convertView.findViewById(R.id.text);
            convertView.setTag(header);
        } else {
            header = (TextView) convertView.getTag();
        }

        BizTask task = mTasks.get(position);
        String h;
        long due;

        // Trash groups by the day each task was last updated.
        if (mFragment.mViewMode == TaskListFragment.ViewMode.TRASH) {
            due = task.getUpdated();
            Utils.setToMidnight(mHeaderCalendar, due);
            // Local midnight plus the zone's offset is UTC midnight of the same date, as getDateText
            // expects.
            h = getDateText(mHeaderCalendar.getTimeInMillis() + mHeaderCalendar.get(Calendar.ZONE_OFFSET)
                    + mHeaderCalendar.get(Calendar.DST_OFFSET), Calendar.SHORT);
        } else if (mFragment.mRealSortMode == TaskListFragment.SORT_ALPHABETIC) {
            String title = task.getTitle();
            // First letter in upper case; an empty title yields an empty header.
            h = !title.equals("") ? Character.toString(title.toUpperCase().charAt(0)) : title;
        } else if (mFragment.mRealSortMode == TaskListFragment.SORT_PRIORITY) {
            h = Priority.getPriorityName(mActivity, task.getPriority(), true);
            // Capitalizes the priority name; a name must have at least one character here.
            h = Character.toUpperCase(h.charAt(0)) + h.substring(1);
        } else {
            due = task.getDue();
            h = due == Long.MAX_VALUE ? mActivity.getString(R.string.nodue) : getDateText(due, Calendar.SHORT);
        }

        header.setText(h);

        return convertView;
    }

    /**
     * Must give equal ids to exactly the rows that share a header in getHeaderView, using the same
     * mode checks in the same order.
     */
    @Override
    public long getHeaderId(int position) {
        if (mTasks == null) {
            return -1;
        }

        BizTask task = mTasks.get(position);
        if (mFragment.mViewMode == TaskListFragment.ViewMode.TRASH) {
            // Local midnight of the update time, so all tasks updated on the same day share one
            // id.
            return Utils.setToMidnight(mHeaderCalendar, task.getUpdated()).getTimeInMillis();
        } else if (mFragment.mRealSortMode == TaskListFragment.SORT_ALPHABETIC) {
            String title = task.getTitle();
            // The uppercased first character, as the header shows it, is the id. 1000 keeps empty
            // titles in their own group.
            return title.equals("") ? 1000 : title.toUpperCase().charAt(0);
        } else if (mFragment.mRealSortMode == TaskListFragment.SORT_PRIORITY) {
            // Each priority value is its own group.
            return task.getPriority();
        } else {
            // Raw due value; every task without a date has Long.MAX_VALUE and falls into one
            // group.
            return task.getDue();
        }
    }

    private final static class TaskViewHolder {
        TextView titleText;
        TextView dateText;
        TextView notesText;
        PriorityCheckBox stateBox;
        ImageView postponeButton;
        DragGripView dragView;
        View colorView;
    }

    /**
     * Sets the left margin, not the padding, to level × mIndentBase. The view's layout params must
     * be LinearLayout.LayoutParams or the cast throws. TaskListDragController also uses it to
     * indent the float view.
     */
    public void setPadding(View view, int level) {
        int padding = level * mIndentBase;

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(padding, 0, 0 ,0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Only a subtask can move left. It becomes top-level, and the old parent id is passed to the
     * provider with it.
     */
    public void moveLeft(BizTask task) {
        if (task.getParentId() != null) {
            String oldParent = task.getParentId();
            task.setParentId(null);
            ProviderWrapper.moveTaskLeft(mActivity, task, oldParent, true);

            notifyDataSetChanged();
        }
    }

    /**
     * Only a top-level task at index 1 or later can move right; indexOf returns -1 for a task not
     * in the list, which also returns false. If the row above is top-level, it becomes the parent.
     * Otherwise the task joins the row above's parent: for rows A, A1, B, moving B right finds A
     * and makes it B's parent.
     */
    public boolean moveRight(BizTask task) {
        boolean movedRight = false;

        if (task.getParentId() != null) {
            return false;
        }

        int position = mTasks.indexOf(task);

        if (position <= 0) {
            return false;
        }

        BizTask prevTask = mTasks.get(position - 1);
        String parentId;
        if (prevTask.getParentId() == null) {
            parentId = prevTask.getId();
            task.setParentId(parentId);
        } else {
            parentId = findParent(position - 1, prevTask.getParentId());
        }

        task.setParentId(parentId);
        ProviderWrapper.moveTaskRight(mActivity, task, parentId, true);
        movedRight = true;

        notifyDataSetChanged();

        return movedRight;
    }

    /**
     * Returns 0 without touching mChilds when position is the last row. Otherwise it moves the
     * subtasks right after the parent into mChilds and returns their count.
     */
    public int removeChilds(int position) {
        if (position >= mTasks.size() - 1) {
            return 0;
        }

        BizTask parent = mTasks.get(position);
        getChilds(mChilds, parent.getId(), position + 1);
        mTasks.removeAll(mChilds);
        notifyDataSetChanged();

        return mChilds.size();
    }

    /**
     * Moves the row from index from to index to and gives it a bizPosition midway between its new
     * neighbours. For neighbours at 100 and 200 it gets 150. At index 0 the lower bound is 0; at
     * the last index the upper bound is Integer.MAX_VALUE.
     */
    public void changePosition(int from, int to, String newParent) {
        List<BizTask> tasks = mTasks;
        if (from != to) {
            if (to >= tasks.size()) {
                // A drop past the end is clamped to the last index.
                to = tasks.size() - 1;
            }

            BizTask task = tasks.get(from);
            tasks.remove(task);
            tasks.add(to, task);
            int min;
            int max;
            int pos;

            if (to == 0) {
                min = 0;
                max = tasks.get(to + 1).getBizPosition();
            } else if (to == tasks.size() - 1) {
                min = tasks.get(to - 1).getBizPosition();
                max = Integer.MAX_VALUE;
            } else {
                min = tasks.get(to - 1).getBizPosition();
                max = tasks.get(to + 1).getBizPosition();
            }

            // Written as min + (max - min) / 2 so that max = Integer.MAX_VALUE does not overflow
            // as (min + max) / 2 would, for non-negative positions.
            pos = min + (max - min) / 2;
            task.setBizPosition(pos);
            task.setParentId(newParent);
            ProviderWrapper.moveTask(mActivity, task, false);

            if(mChilds.size() > 0) {
                for(BizTask child : mChilds) {
                    // Each carried subtask takes the midpoint between the previous position and
                    // max. With pos 150 and max 200, the children get 175 and then 187, keeping
                    // them in order after the task.
                    pos += ((max - pos) / 2);
                    child.setBizPosition(pos);

                    // With a non-null newParent the subtasks are reparented to it as siblings,
                    // keeping one level. With null they keep the dragged task as their parent.
                    if (newParent != null) {
                        child.setParentId(newParent);
                    }
                    ProviderWrapper.moveTask(mActivity, child, false);
                }
            }
        }
        // Runs even when from equals to, so the subtasks detached at drag start always go back
        // right after the task.
        tasks.addAll(to + 1, mChilds);
        mChilds.clear();

        mTasks = tasks;
        notifyDataSetChanged();
    }

    /**
     * Collects only the unbroken run of direct children that starts at position and stops at the
     * first row with another parent. Children must therefore sit right after their parent.
     */
    private void getChilds(ArrayList<BizTask> array, String parentId, int position) {
        for (int i = position; i < mTasks.size(); i++) {
            BizTask child = mTasks.get(i);
            if (child.getParentId() != null && child.getParentId().equals(parentId)) {
                array.add(child);
            } else {
                break;
            }
        }
    }

    /**
     * Searches backward from position for a row whose id equals parentId and returns that id, or
     * null if no such row is found.
     */
    private String findParent(int position, String parentId) {
        for (int i = position; i >= 0; i--) {
            BizTask parent = mTasks.get(i);
            if (parent.getId().equals(parentId)) {
                return parent.getId();
            }
        }

        return null;
    }
}
