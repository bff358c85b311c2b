/*
 * Opens the task editor for a task passed either as JSON or as an id. The two static factories
 * build the matching intent, onCreate turns it back into a task, and back saves through the
 * fragment.
 */
package com.welmerel.biztasks.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizTask;

public class EditTaskActivity extends BaseSecondaryActivity {

    private static final String TASK = "tasktoedit";
    private static final String TASK_ID = "tasktoedit_id";

    public BizTask mTask;
    private EditTaskFragment mFragment;

    public static Intent getIntent(Context context, BizTask task) {
        Intent intent = new Intent(context, EditTaskActivity.class);
        intent.putExtra(TASK, GsonSingleton.get().toJson(task));
        return intent;
    }

    /**
     * Passing only the id makes the editor read the current row from the provider.
     */
    public static Intent getIntent(Context context, String id) {
        Intent intent = new Intent(context, EditTaskActivity.class);
        intent.putExtra(TASK_ID, id);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                // The id wins when both extras are present; with neither, mTask stays null.
                if (args.containsKey(TASK_ID)) {
                    String taskId = args.getString(TASK_ID);
                    mTask = ProviderQueryWrapper.getTaskById(this, taskId);
                } else if (args.containsKey(TASK)) {
                    String task = getIntent().getExtras().getString(TASK);
                    mTask = GsonSingleton.get().fromJson(task, BizTask.class);
                }
            }
        }
        setContentView(R.layout.edittaskactivity);
        final Configuration config = getResources().getConfiguration();
        // Same window rule as the smart list editor: no window background below 600dp smallest
        // width, or below 720dp in portrait.
        if (config.smallestScreenWidthDp < 600 || (config.smallestScreenWidthDp < 720
                && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            getWindow().setBackgroundDrawable(null);
        }
        // Looked up by the tag edittask once setContentView has inflated the layout.
        mFragment = (EditTaskFragment) getSupportFragmentManager().findFragmentByTag("edittask");
    }

    @Override
    public void onBackPressed() {
        // Saving happens before the default back handling finishes the activity.
        mFragment.save();
        super.onBackPressed();
    }

}
