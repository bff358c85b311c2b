/*
 * Hosts the task-list editor. onCreate parses the list passed as JSON in the "tasklisttoedit"
 * extra into the public mBizTaskList, sets the layout, then finds the fragment by its
 * "edittasklist" tag, and that fragment reads mBizTaskList. Pressing back tells the fragment to
 * save before the normal back handling runs.
 */
package com.welmerel.biztasks.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizTaskList;

public class EditTaskListActivity extends BaseActivity {

    // Members
    private EditTaskListFragment mFragment;
    public BizTaskList mBizTaskList;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the extras
        String bizTaskListString = getIntent().getExtras().getString("tasklisttoedit");
        // Parsed before setContentView, so mBizTaskList is already filled when a fragment created
        // by the layout reads it.
        mBizTaskList = GsonSingleton.get().fromJson(bizTaskListString, BizTaskList.class);

        setContentView(R.layout.activity_edittasklist);


        // Get the fragment
        mFragment = (EditTaskListFragment) getSupportFragmentManager().findFragmentByTag("edittasklist");
    }

    @Override
    public void onBackPressed() {

        // Tell the Fragment to save
        mFragment.save();

        // Go back
        super.onBackPressed();

    }
}
