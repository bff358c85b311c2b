/*
 * Maps a task priority from -1 to 3 to a label, a text color and a button drawable. 1 is the
 * neutral level, and any number outside -1..3 is treated like it. The color and drawable pick
 * light or dark variants by comparing the theme against THEME_LIGHT_BLUE; levels 2 and 3 use one
 * resource for both themes.
 */
package com.welmerel.biztasks.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.R;

public class Priority {

	public static String getPriorityName(Context c, int number, boolean showPriority) {
		switch (number) {
		case -1: 
			return c.getString(R.string.priority_verylow);
		case 0:
			return c.getString(R.string.priority_low);
		case 1:
			// With showPriority false the neutral level shows a dash instead of its label; the
			// default case ignores the flag and always returns the label.
			if (showPriority) {
				return c.getString(R.string.priority_none);
			} else {
				return "-";
			}
		case 2: 
			return c.getString(R.string.priority_high);
		case 3:
			return c.getString(R.string.priority_veryhigh);
		default:
			return c.getString(R.string.priority_none);
		}
	}

	public static int getPriorityTextColor(Context c, int number, SharedPreferences prefs) {
		String theme = null;
		// Null prefs falls back to the default preferences, so callers already holding a
		// SharedPreferences can skip the lookup.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(c);
		} 
		theme = prefs.getString(PreferenceKeys.THEME, PreferenceKeys.THEME_LIGHT_BLUE);	
		
		switch (number) {
		// -1 and 0 share a color; only getPriorityDrawable tells them apart.
		case -1: 
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return c.getResources().getColor(R.color.priority_low_light);
			} else {
				return c.getResources().getColor(R.color.priority_low_dark);
			}
		case 0:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return c.getResources().getColor(R.color.priority_low_light);
			} else {
				return c.getResources().getColor(R.color.priority_low_dark);				
			}
		case 1:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return c.getResources().getColor(R.color.textcolor_primary);
			} else {
				return c.getResources().getColor(R.color.textcolor_primary_inverse);
			}
		case 2: 
			return c.getResources().getColor(R.color.priority_high);
		case 3:
			return c.getResources().getColor(R.color.priority_veryhigh);
		default:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return c.getResources().getColor(R.color.textcolor_primary);
			} else {
				return c.getResources().getColor(R.color.textcolor_primary_inverse);
			}
		}
	}

	/**
	 * Takes the theme string directly, such as from getPrefTheme, instead of reading preferences;
	 * theme must be non-null for equals.
	 */
	public static int getPriorityDrawable(String theme, int number) {
		switch (number) {
		case -1: 
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return R.drawable.btn_priority_verylow_light;
			} else {
				return R.drawable.btn_priority_verylow_dark;
			}
		case 0:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return R.drawable.btn_priority_low_light;
			} else {
				return R.drawable.btn_priority_low_dark;
			}
		case 1:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return R.drawable.btn_priority_none_light;
			} else {
				return R.drawable.btn_priority_none_dark;
			}
		case 2: 
			return R.drawable.btn_priority_high;
		case 3:
			return R.drawable.btn_priority_veryhigh;
		default:
			if (theme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
				return R.drawable.btn_priority_none_light;
			} else {
				return R.drawable.btn_priority_none_dark;
			}
		}
	}

}
