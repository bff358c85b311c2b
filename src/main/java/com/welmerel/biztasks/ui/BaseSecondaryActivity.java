/*
 * Reads "apptheme" into the inherited mTheme field and applies the matching secondary action bar
 * theme before super.onCreate.
 */
package com.welmerel.biztasks.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.R;

public abstract class BaseSecondaryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("apptheme", "apptheme_light_blue");
		if (mTheme.equals("apptheme_light_blue")) {
			setTheme(R.style.Theme_BizTasks_Light_ActionBar_Blue_Secondary);
		} else {
			setTheme(R.style.Theme_BizTasks_Dark_ActionBar_Blue_Secondary);
		}
		// The theme is already set when super.onCreate runs, and it applies to the views created
		// from here on.
		super.onCreate(savedInstanceState);
	}

}
