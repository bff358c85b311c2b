/*
 * Shows the task-list management screen with a titleless action bar and a custom back arrow, and
 * drops the window background on narrower screens.
 */
package com.welmerel.biztasks.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.welmerel.biztasks.R;

public class ManageTasklistActivity extends BaseSecondaryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.managetasklistactivity);

		Configuration conf = getResources().getConfiguration();
		// For example, a 650dp smallest width clears the background in portrait but keeps it in
		// landscape, and 720dp or more always keeps it.
		if(conf.smallestScreenWidthDp < 600 || (conf.smallestScreenWidthDp < 720 && conf.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			getWindow().setBackgroundDrawable(null);
		}

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back_dark);
		}
	}
}
