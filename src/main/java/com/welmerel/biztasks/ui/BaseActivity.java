package com.welmerel.biztasks.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Base of the app's screens. The subclasses set mTheme from the "apptheme" preference before
 * they apply their theme.
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected String mTheme;

	private ProgressBar mProgress;

	public boolean isThemeLight() {
		return "apptheme_light_blue".equals(mTheme);
	}

	/** The support library's action bar no longer shows this progress: a small spinner at its end does */
	@Override
	public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
		Toolbar bar = findViewById(android.support.v7.appcompat.R.id.action_bar);
		if (mProgress == null && bar != null) {
			mProgress = new ProgressBar(bar.getContext(), null, android.R.attr.progressBarStyleSmall);
			mProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
			bar.addView(mProgress, new Toolbar.LayoutParams(Gravity.END | Gravity.CENTER_VERTICAL));
		}
		if (mProgress != null) mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

}
