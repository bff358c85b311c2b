/*
 * Shows the general settings screen. It inflates the general preference XML, looks up twelve
 * entries by key and passes them with the activity to GeneralCode, and the toolbar home button
 * acts as back.
 */
package com.welmerel.biztasks.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.welmerel.biztasks.R;

public class GeneralActivity extends PreferenceBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_general);

        // Each key is an entry key in the general preference XML; findPreference returns null for
        // any key that XML lacks, and that null is passed on as it is.
        Preference apptheme = findPreference("apptheme");
        Preference sortmode = findPreference("real_pref_sortmode");
        Preference sortmode_smart = findPreference("real_pref_smart_sortmode");
        Preference rem_snooze = findPreference("rem_snooze");
        Preference rem_defdays = findPreference("rem_defdays");
        Preference rem_deftime = findPreference("rem_deftime");
        Preference rem_ringtone = findPreference("rem_ringtone");
        Preference dd_defdays = findPreference("duedatedefault");
        Preference postpone = findPreference("postponeconfig");
        Preference position_default = findPreference("positiondefault");
        Preference list_default = findPreference("tasklistdefault");
        Preference notification_channel = findPreference("rem_notification_channel");

        // The argument order differs from the lookup order: position_default comes before
        // rem_ringtone, and postpone comes after dd_defdays. It must follow the GeneralCode
        // constructor.
        new GeneralCode(this, apptheme, sortmode, sortmode_smart, rem_snooze, rem_defdays,
                rem_deftime, position_default, rem_ringtone, dd_defdays, postpone, list_default,
                notification_channel);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow is handled as back, as on the other preference screens.
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
