/*
 * Connects DragSortListView drags to TaskListAdapter: a drag starts only from the drag_handle
 * view, and removing rows is disabled. When the float view is built, the start row is recorded,
 * and for a top-level task its subtasks are lifted out through removeChilds, with a "+n" label.
 * drag() records the target slot; onDragFloatView then picks the parent the drop would give and
 * indents the float's checkbox to match. drop() hands from, to and that parent to changePosition.
 */
package com.welmerel.biztasks.ui;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizTask;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class TaskListDragController extends DragSortController implements DragSortListView.DragListener, DragSortListView.DropListener {
    private TaskListActivity mActivity;
    private DragSortListView mListView;
    private TaskListAdapter mAdapter;

    /**
     * Start position of the drag.
     */
    private int mPos = -1;
    /**
     * Latest target slot reported by drag().
     */
    private int mDragPos = -1;
    /**
     * Last target applied to the float view, so onDragFloatView recomputes only when the target
     * changes.
     */
    private int mCurrentDragPos = -1;
    private String mNewParent;

    public TaskListDragController(DragSortListView listView, TaskListAdapter adapter, TaskListActivity activity) {
        super(listView, R.id.drag_handle, 0, 0);
        setRemoveEnabled(false);
        mListView = listView;
        mAdapter = adapter;
        mActivity = activity;
    }

    @Override
    public int startDragPosition(MotionEvent ev) {
        return super.dragHandleHitPosition(ev);
    }

    @Override
    public View onCreateFloatView(int position) {
        mPos = position;
        mDragPos = position;
        mCurrentDragPos = position;

        BizTask task = (BizTask) mAdapter.getItem(position);
        mNewParent = task.getParentId();
        mActivity.finishActionModeIfRunning();

        // A null convertView makes the adapter inflate a fresh row for the float view instead of
        // reusing a list row.
        View v = mAdapter.getView(position, null, mListView);

        if (task.getParentId() == null) {
            int count = mAdapter.removeChilds(position);

            if (count > 0) {
                TextView number = v.findViewById(R.id.label_number);
                number.setText("+" + count);
            }
        }

        v.setActivated(true);
        return v;
    }

    @Override
    public void onDestroyFloatView(View floatView) {
        //do nothing
    }

    @Override
    public void onDragFloatView(View floatView, Point location, Point touch) {
        if (mDragPos != mCurrentDragPos) {
            mCurrentDragPos = mDragPos;

            View box = floatView.findViewById(R.id.checkbox);
            int level = 0;
            // Back at the start slot the task keeps its own parent.
            if (mPos == mDragPos) {
                BizTask t = (BizTask) mAdapter.getItem(mPos);
                mNewParent = t.getParentId();
                level = t.getParentId() == null ? 0 : 1;
            } else if (mDragPos == mAdapter.getCount() - 1) {
                mNewParent = null;
            } else {
                // Takes the row that will sit just below the drop point, and the task gets that
                // row's parent. Moving down, that row is one index further because the dragged row
                // still sits above it. For rows A, A1, B, dragging B to slot 1 reads A1, so B
                // becomes a child of A.
                int offset = mPos <= mDragPos ? 1 : 0;
                BizTask t = (BizTask) mAdapter.getItem(mDragPos + offset);
                mNewParent = t.getParentId();
                level = t.getParentId() == null ? 0 : 1;
            }

            mAdapter.setPadding(box, level);
        }
    }

    @Override
    public void drag(int from, int to) {
        if (from != to) {
            mDragPos = to;
        }
    }

    @Override
    public void drop(int from, int to) {
        mAdapter.changePosition(from, to, mNewParent);
    }
}
