package com.welmerel.biztasks.preferences;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.Preference;

/**
 * Backs the about screen. The version entry shows the app's version name; credits, support,
 * privacy policy and licenses show the text the xml screen gives them.
 */
public class AboutCode {

	AboutCode(Activity activity, Preference credits, Preference support, Preference version,
			Preference privacy, Preference licenses) {
		try {
			version.setSummary(activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
