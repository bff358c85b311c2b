package com.welmerel.biztasks.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for drag sorting. Nesting has a single level: a task with a parent is indented one step,
 * and moving right never makes a deeper child.
 */
public class TaskListAdapter_DragSort extends TaskListAdapter{


    private int mIndentBase;
    private ArrayList<BizTask> mChilds = new ArrayList<BizTask>();

    public TaskListAdapter_DragSort(TaskListActivity activity, TaskListFragment fragment){
        super(activity, fragment);
        // Width of one indent step in pixels.
        mIndentBase = activity.getResources().getDimensionPixelSize(R.dimen.dragcard_padding_base);
    }



    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void bindView(int position, final BizTask currentTask, View view) {

        // Retrieve the holder
        super.bindView(position, currentTask, view);
        TaskViewHolder holder = (TaskViewHolder) view.getTag();


        // Check if the List item has a parent and indent the LinearLayout if necessary
        int level = 0;

        if(currentTask.getParent() != null) {
            // Only levels 0 and 1 exist, so any parent means one indent step.
            level = 1;
        }


        // Indent the View
        setPadding(holder.paddingView, level);

        holder.dragView.setVisibility(View.VISIBLE);

    }

    public void setPadding(LinearLayout layout, int level) {
        // The spacer width is level times the base, e.g. level 1 with a 16 px base gives 16 px;
        // level 0 collapses it to zero.
        final int padding = level * mIndentBase;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(padding, LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);
    }


    public void moveLeft(BizTask currentTask) {

        // Check if this task is a child and move it
        if(currentTask.getParent() != null) {

            // Get the parent before you change it
            String oldParent = currentTask.getParent();
            currentTask.setParent(null);

            // Update the object in the database
            ProviderWrapper.moveTaskLeft(mActivity, currentTask, oldParent, true);

            // Finally notify the List's Adapter about the change
            notifyDataSetChanged();
        }
    }

    public boolean moveRight(BizTask currentTask) {

        // Check if this task is not a child
        if(currentTask.getParent() == null) {

            // Looked up by identity or equality in the current list, so the task must be one of
            // the adapter's own items.
            int taskPosition = mTasks.indexOf(currentTask);

            // The top task of the list cannot be moved right
            if(taskPosition > 0) {

                // Get the previous visible object and set its id as the parent
                BizTask previousTask = mTasks.get(taskPosition - 1);

                String parent;
                // If the previous task is itself a child, the new parent is that task's parent, so
                // nesting stays one level deep.
                if(previousTask.getParent() == null) {
                    parent = previousTask.getId();
                    currentTask.setParent(parent);
                } else {
                    parent = findParent(taskPosition - 1, previousTask.getParent());
                }
                currentTask.setParent(parent);

                // Update the object in the database
                ProviderWrapper.moveTaskRight(mActivity, currentTask, parent, true);

                // Finally notify the List's Adapter about the change
                notifyDataSetChanged();

                return true;
            }
        }
        return false;
    }

    /**
     * Returns how many children were taken out. They stay in mChilds until changePosition puts
     * them back and clears it, and getChilds appends to it.
     */
    public int removeChilds(int position) {
        int num = 0;

        // Check if this is the end of the list
        if(position >= mTasks.size() - 1) {
        } else {
            BizTask parent = mTasks.get(position);
            // Only the run of children directly after the task is collected.
            getChilds(mChilds, parent.getId(), position + 1);

            // Remove the childs and notifyDataSetChanged
            mTasks.removeAll(mChilds);
            notifyDataSetChanged();
            num = mChilds.size();
        }

        return num;
    }


    public void changePosition(int from, int to, String newParent) {

        List<BizTask> tasks = mTasks;

        // Move the task
        if(from != to) {

            // Calculate and validate the position
            if(to >= tasks.size()) {
                to = tasks.size() - 1;
            }

            // Move the task to the new position
            BizTask task = tasks.get(from);
            // The task is removed first, so `to` is an index in the list without it.
            tasks.remove(task);
            tasks.add(to, task);

            // Calculate the new bizPosition between the neighbours; there are three possible cases
            int prevBizPos = 0;
            int nextBizPos = 0;
            if(to == 0) {
                nextBizPos = Integer.valueOf(tasks.get(to + 1).getBizPosition());
            } else if(to == tasks.size() - 1) {
                prevBizPos = Integer.valueOf(tasks.get(to - 1).getBizPosition());
                nextBizPos = Integer.MAX_VALUE;
            } else {
                prevBizPos = Integer.valueOf(tasks.get(to - 1).getBizPosition());
                nextBizPos = Integer.valueOf(tasks.get(to + 1).getBizPosition());
            }
            int newBizPos = prevBizPos + (nextBizPos - prevBizPos) / 2;

            // Set the new bizPos
            task.setBizPosition(newBizPos);
            task.setParent(newParent);


            // Update the database
            ProviderWrapper.moveTask(mActivity, task, false);

            // Loop through every child
            if(mChilds.size() > 0) {
                for(BizTask currentTask : mChilds) {
                    prevBizPos = newBizPos;
                    // Each child takes half the remaining gap up to the next neighbour, e.g. 150,
                    // 175, 187 below 200, so children stay between the moved task and its old next
                    // neighbour.
                    newBizPos = prevBizPos + (nextBizPos - prevBizPos) / 2;
                    currentTask.setBizPosition(newBizPos);

                    // Set the parent of every child
                    if(newParent != null) {
                        currentTask.setParent(newParent);
                    }

                    // Update the database
                    ProviderWrapper.moveTask(mActivity, currentTask, false);
                }
            }
        }
        // Add the childs to the list again
        tasks.addAll(to + 1, mChilds);
        mChilds.clear();

        mTasks = tasks;

        // Finally notify the List's Adapter about the change
        notifyDataSetChanged();
    }

    protected void  getChilds(ArrayList<BizTask> childs, String parent, int position) {

        // Loop through the following tasks
        for(int i = position; i < mTasks.size(); i++) {
            BizTask currentTask = mTasks.get(i);

            // Check if this task is a child of the parent
            if(currentTask.getParent() != null && currentTask.getParent().equals(parent)) {
                childs.add(currentTask);
            } else {
                break;
            }
        }
    }

    private String findParent(int position, String parentId) {
        String parent = null;

        // Search backwards for the task with the given id
        for(int i = position; i >= 0; i--) {
            BizTask currentTask = mTasks.get(i);

            if(currentTask.getId().equals(parentId)) {
                parent = currentTask.getId();
                break;
            }
        }
        return parent;
    }

}
