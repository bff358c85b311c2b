package com.welmerel.biztasks.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizTask;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;

/**
 * Headers group tasks by the fragment's mRealSortMode: SORT_ALPHABETIC by first letter of the
 * title, SORT_PRIORITY by priority, anything else by due date.
 */
public class TaskListAdapter_StickyHeaders extends TaskListAdapter implements StickyListHeadersAdapter{


    public TaskListAdapter_StickyHeaders(TaskListActivity activity, TaskListFragment fragment){
        super(activity, fragment);
    }



    @Override
    protected void bindView(int position, final BizTask currentTask, View view) {
        super.bindView(position, currentTask, view);
    }

    /**
     * Retrieve a HeaderView from the Adapter for every Item in the list
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        TextView text;

        // Inflate a View if necessary
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_tasks_header, parent, false);
            text = (TextView)convertView.findViewById(R.id.header_text);
            // The tag caches the TextView, so recycled header views skip findViewById.
            convertView.setTag(text);
        } else {
            text = (TextView) convertView.getTag();
        }

        // Get the current task
        BizTask currentTask = mTasks.get(position);

        // Check if we are sorting by name and set the first char of the header
        if(mFragment.mRealSortMode == TaskListFragment.SORT_ALPHABETIC) {
            String title = currentTask.getTitle();

            // An empty title gets an empty header, because charAt(0) would throw.
            if(title.equals("")) {
                text.setText(title);
            } else {
                text.setText(Character.toString(title.toUpperCase().charAt(0)));
            }
        } else if(mFragment.mRealSortMode == TaskListFragment.SORT_PRIORITY) {
            String headerText = "";



            // Set the appropriate priority text
            int priority = currentTask.getPriority();
            // Priorities -1 and 0 show as low, 1 as medium, and 2 and 3 as high, matching the
            // grouping in getHeaderId.
            if(priority == -1 || priority == 0) {
                headerText = mActivity.getString(R.string.priority_low);
            } else if(priority == 1) {
                headerText = mActivity.getString(R.string.priority_medium);
            } else if(priority == 2 || priority == 3) {
                headerText = mActivity.getString(R.string.priority_high);
            }
            // Only the first letter of the priority text is capitalised.
            headerText = Character.toUpperCase(headerText.charAt(0)) + headerText.substring(1);

            // Set the title
            text.setText(headerText);
        } else {

            // Check if the task is undated or not
            long due = currentTask.getDue();
            String headerText;
            // Long.MAX_VALUE marks a task without a due date.
            if(due == Long.MAX_VALUE) {
                headerText = mActivity.getString(R.string.undated);
            } else {
                headerText = getDateText(due, 1);
            }
            text.setText(headerText);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        if(mTasks == null) {
            return -1;
        }

        BizTask task = mTasks.get(position);

        // Check if we are sorting by name and return the first char of the title as int
        if(mFragment.mRealSortMode == TaskListFragment.SORT_ALPHABETIC) {
            String title = task.getTitle();

            if(title.equals("")) {
                // Empty titles get their own header.
                return 10000;
            } else {
                // The uppercased first character, as the header shows it, is the id.
                return title.toUpperCase().charAt(0);
            }
        } else if(mFragment.mRealSortMode == TaskListFragment.SORT_PRIORITY) {
            int priority = task.getPriority();
            if(priority == -1 || priority == 0) {
                return -1;
            } else if(priority == 1) {
                return 1;
            } else if(priority == 2 || priority == 3) {
                return 3;
            }
            return 1;
        } else {
            long due = task.getDue();
            // The raw due value is the id, so every distinct due value gets its own header, and
            // undated tasks share Long.MAX_VALUE.
            return due;
        }

    }




}
