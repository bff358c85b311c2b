/*
 * Sets the dialog theme from the "apptheme" preference before super.onCreate, so the views are
 * built with that theme.
 */
package com.welmerel.biztasks.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.welmerel.biztasks.R;

abstract public class BaseDialogActivity extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("apptheme", "apptheme_light_blue");
		// Any value except "apptheme_light_blue", unknown ones included, selects the dark dialog
		// theme.
		if (theme.equals("apptheme_light_blue")) {
			setTheme(R.style.Theme_BizTasks_Dialog_Light_Blue);
		} else {
			setTheme(R.style.Theme_BizTasks_Dialog_Dark_Blue);
		}
		super.onCreate(savedInstanceState);
	}

}
