/*
 * Shows the About settings screen: it inflates the about preference XML, looks up five of its
 * entries by key and passes them with the host activity to an AboutCode instance, then on each
 * resume retitles the shared toolbar and hides its add-account button.
 */
package com.welmerel.biztasks.preferences;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.welmerel.biztasks.R;

public class AboutFragment extends PreferenceFragment{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		@SuppressWarnings("deprecation") //expect a normal preferencefragment
		Preference credits, support, version, privacy, licenses;
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_about);
		credits=findPreference("credits");
		support=findPreference("support");
		version=findPreference("version");
		privacy=findPreference("privacypolicy");
		licenses=findPreference("licenses");
		// The instance is not kept; the fragment holds no reference to it.
		new AboutCode(getActivity(), credits, support, version, privacy, licenses);
	}

	@Override
	public void onResume() {
		super.onResume();
		((PreferenceBaseActivity)getActivity()).getToolbar().setTitle(getString(R.string.settings_about));
		((PreferenceBaseActivity)getActivity()).getToolbarButtonAddAccount().setVisibility(View.GONE);
	}
}
