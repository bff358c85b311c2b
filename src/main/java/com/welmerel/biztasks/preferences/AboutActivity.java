/*
 * Shows the about screen. It inflates the about preference XML, looks up five entries by key and
 * passes them with the activity to AboutCode, and the toolbar home button acts as back.
 */
package com.welmerel.biztasks.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.view.MenuItem;

import com.welmerel.biztasks.R;

public class AboutActivity extends PreferenceBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_about);

        Preference creditsPref = findPreference("credits");
        Preference supportPref = findPreference("support");
        Preference versionPref = findPreference("version");
        Preference privacyPref = findPreference("privacypolicy");
        Preference licensesPref = findPreference("licenses");

        // The AboutCode instance is not kept in a field, and findPreference gives null for any key
        // the XML lacks.
        new AboutCode(this, creditsPref, supportPref, versionPref, privacyPref, licensesPref);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
