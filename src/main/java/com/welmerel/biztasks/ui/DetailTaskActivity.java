/*
 * Shows one BizTask passed as JSON under TASK_ARGUMENT. On recreation it restores the task from
 * saved state, and on first start it reads it from the launching intent. On tablet-sized
 * configurations it finishes right away with result code 2, carrying the same JSON, so the caller
 * can show the task. onSaveInstanceState serializes mTask again so it survives recreation.
 */
package com.welmerel.biztasks.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizTask;

public class DetailTaskActivity extends BasePrimaryActivity {

	public static final String TASK_ARGUMENT = "tasktoedit";
	
	public BizTask mTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String taskJSON;
		
		// Saved state takes priority, so the mTask written in onSaveInstanceState replaces the
		// original intent extra after recreation.
		if (savedInstanceState != null) { // onSaveInstanceState has been called
			taskJSON = savedInstanceState.getString(TASK_ARGUMENT);
			mTask = GsonSingleton.get().fromJson(taskJSON, BizTask.class);
		} else {
			taskJSON = getIntent().getStringExtra(TASK_ARGUMENT);
			mTask = GsonSingleton.get().fromJson(taskJSON, BizTask.class);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
	    	actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back_dark);
		}

		/* Close this activity on tablet layouts and hand the task back to the caller */
    	Configuration config = getResources().getConfiguration();
    	// For example, smallest width 720 finishes in any orientation. Smallest width 600 finishes
    	// only in landscape, and a 600 portrait screen keeps this activity.
    	int smallestScreenWidth = config.smallestScreenWidthDp;
    	
    	if (smallestScreenWidth >= 720 || (smallestScreenWidth >= 600 && config.orientation == Configuration.ORIENTATION_LANDSCAPE)) {

    		Intent detailIntent = new Intent();
    		detailIntent.putExtra(TASK_ARGUMENT, taskJSON);
    		// Result code 2 is the value the caller receives. The extra is the incoming JSON
    		// string, not a fresh serialization of mTask.
    		setResult(2, detailIntent);
    		finish();
    	}
		// finish() does not end onCreate, so the layout is still set before the activity closes.
		setContentView(R.layout.detailtaskactivity);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current mTask, which onCreate reads back first on recreation.
		outState.putString(TASK_ARGUMENT, GsonSingleton.get().toJson(mTask));
	}
}
