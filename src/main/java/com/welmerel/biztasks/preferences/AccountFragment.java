/*
 * Builds one account's settings screen from a JSON account in the fragment arguments: Gson turns
 * it into a BizAccount, whose title and type form the system Account, and both go with the remove,
 * autosync and periodicsync entries to AccountCode. The fragment itself only refreshes the toolbar
 * and checkbox on resume and forwards activity results.
 */
package com.welmerel.biztasks.preferences;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizAccount;

@SuppressWarnings("deprecation") //expect a normal preferencefragment
public class AccountFragment extends PreferenceFragment{
	private AccountCode mAccountCode;
	private Account mAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The arguments must carry the account as a JSON string under "account".
        BizAccount bizAccount = GsonSingleton.get().fromJson(arguments.getString("account"), BizAccount.class);
		mAccount = new Account(bizAccount.getTitle(), bizAccount.getStringType());

		addPreferencesFromResource(R.xml.preferences_account);
		Preference delete = findPreference("remove");
		CheckBoxPreference auto = (CheckBoxPreference) findPreference("autosync");
		ListPreference periodic = (ListPreference) findPreference("periodicsync");
		mAccountCode = new AccountCode(getActivity(), bizAccount, mAccount, delete, auto, periodic);
	}

	@Override
	public void onResume() {
		super.onResume();
		((PreferenceBaseActivity)getActivity()).getToolbar().setTitle(mAccount.name);
		((PreferenceBaseActivity)getActivity()).getToolbarButtonAddAccount().setVisibility(View.GONE);
		// Re-read on every resume so the checkbox follows the system flag if it changed while the
		// screen was away.
		boolean auto = ContentResolver.getSyncAutomatically(mAccount, "com.welmerel.biztasks.taskprovider");
		mAccountCode.setAutoPreference(auto);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mAccountCode.onActivityResult(requestCode, resultCode);
	}
}
