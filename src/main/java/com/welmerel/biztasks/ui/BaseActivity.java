package com.welmerel.biztasks.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens. The subclasses set mTheme from the "apptheme" preference before
 * they apply their theme.
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected String mTheme;

	public boolean isThemeLight() {
		return "apptheme_light_blue".equals(mTheme);
	}

}
