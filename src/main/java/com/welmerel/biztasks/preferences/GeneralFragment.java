/*
 * Builds the general settings screen from an XML resource and trims it to the running Android
 * version. It then passes the looked-up preferences to GeneralCode. On O and later the ringtone,
 * vibration and LED entries are removed; below O the notification channel entry is removed
 * instead. From Q the popup entry is removed as well. On Tiramisu and later, a missing
 * notification permission is requested through PermissionHandler. onResume casts the host to
 * PreferenceBaseActivity to reset its shared toolbar, so the fragment must run inside that
 * activity.
 */
package com.welmerel.biztasks.preferences;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;

public class GeneralFragment extends PreferenceFragment {

    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any findPreference call, since the lookups below search only what this
		// resource added.
		addPreferencesFromResource(R.xml.preferences_general);

		// Theme selection
		Preference themePreference = findPreference(PreferenceKeys.THEME);
        // These two keys are literals with a "real_" prefix, unlike PREF_SORT_MODE and
        // PREF_SMART_SORT_MODE in PreferenceKeys.
        Preference sortModePreference = findPreference("real_pref_sortmode");
        Preference smartSortPreference = findPreference("real_pref_smart_sortmode");
		Preference reminderSnoozePreference = findPreference(PreferenceKeys.REM_SNOOZE);
		Preference defDaysPreference = findPreference(PreferenceKeys.REMINDER_DEFAULT);
		Preference defTimePreference = findPreference(PreferenceKeys.TIME_DEFAULT);      
		Preference ringtonePreference = findPreference(PreferenceKeys.REM_RINGTONE);	
		Preference duedateDefaultPreference = findPreference(PreferenceKeys.DUEDATE_DEFAULT);
		Preference postponeConfigPreference = findPreference(PreferenceKeys.POSTPONE_CONFIG);
		Preference positionDefaultPreference = findPreference(PreferenceKeys.POSITION_DEFAULT);
		Preference tasklistDefaultPreference = findPreference(PreferenceKeys.LIST_DEFAULT);
		Preference remPopupPreference = findPreference(PreferenceKeys.REM_POPUP);

		Preference notificationChannelPreference = findPreference(PreferenceKeys.REM_NOTIFICATION_CHANNEL);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// removePreference only acts on the direct parent group, which is why getParent
			// searches the tree instead of calling it on the screen.
			PreferenceGroup parent = getParent(ringtonePreference);
			parent.removePreference(ringtonePreference);

			parent.removePreference(findPreference(PreferenceKeys.REM_VIBRATION));
			parent.removePreference(findPreference(PreferenceKeys.REM_LED));



		} else {
			PreferenceGroup parent = getParent(notificationChannelPreference);
			parent.removePreference(notificationChannelPreference);
		}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			PreferenceGroup parent = getParent(remPopupPreference);
			parent.removePreference(remPopupPreference);
		}
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (!PermissionHelper.hasPermission(getActivity(),
					new String[] {android.Manifest.permission.POST_NOTIFICATIONS})) {
				PermissionHandler permissionHandler = new PermissionHandler(getActivity(),
						new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, null);
				permissionHandler.requestPermissionAfterEducation();
			}
		}

		// All references were taken before the removals above, so preferences removed for this
		// version are still passed here.
		new GeneralCode(getActivity(), themePreference, sortModePreference, smartSortPreference, reminderSnoozePreference, defDaysPreference, 
				defTimePreference, positionDefaultPreference, ringtonePreference, duedateDefaultPreference, postponeConfigPreference,
				tasklistDefaultPreference, notificationChannelPreference);	
	}
	
	@Override
	public void onResume() {
		// Runs on each return to this fragment: sets the title and hides the add-account button,
		// which the activity's onBackPressed shows again.
		super.onResume();		
		((PreferenceBaseActivity) getActivity()).getToolbar().setTitle(getString(R.string.menu_settings));
		((PreferenceBaseActivity) getActivity()).getToolbarButtonAddAccount().setVisibility(View.GONE);
	}

	/**
	 * Starts the search at the root preference screen.
	 */
	private PreferenceGroup getParent(Preference preference) {
		return getParent(getPreferenceScreen(), preference);
	}

	/**
	 * Depth-first search by reference identity that returns the group directly holding preference.
	 * Nested groups are searched before later siblings. Example: screen > category > rem_led
	 * returns the category, not the screen.
	 */
	private PreferenceGroup getParent(PreferenceGroup root, Preference preference) {

		for (int i = 0; i < root.getPreferenceCount(); i++) {
			Preference p = root.getPreference(i);
			if (p == preference) {
				return root;
			}
			if (PreferenceGroup.class.isInstance(p)) {
				PreferenceGroup parent = getParent((PreferenceGroup) p, preference);
				if (parent != null) {
					return parent;
				}
			}
		}
		// Callers in onCreate call removePreference on the result without a null check, so each
		// searched preference must exist in the XML.
		return null;
	}
}
