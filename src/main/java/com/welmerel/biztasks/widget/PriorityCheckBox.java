package com.welmerel.biztasks.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.welmerel.biztasks.preferences.Priority;
import com.welmerel.biztasks.preferences.PreferenceKeys;

/**
 * Check box of a task row. Its box is drawn in the colour of the task's priority, in the light or
 * dark variant of the app theme.
 */
public class PriorityCheckBox extends CheckBox {
    private final String mTheme;

    public PriorityCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTheme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PreferenceKeys.THEME, PreferenceKeys.THEME_LIGHT_BLUE);
    }

    public void setTaskPriority(int priority) {
        setButtonDrawable(Priority.getPriorityDrawable(mTheme, priority));
    }
}
