/*
 * Shows sync settings for one account passed in as JSON. onCreate rebuilds the BizAccount from the
 * intent, derives an android Account from its title and type, inflates the account XML and hands
 * both accounts and the preferences to AccountCode, which is kept in a field. onResume and
 * onActivityResult both forward to that field, so they rely on onCreate having run.
 */
package com.welmerel.biztasks.preferences;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MenuItem;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizAccount;

public class AccountActivity extends PreferenceBaseActivity {

    private Account mAccount;
    private AccountCode mAccountCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry an "account" extra holding BizAccount JSON; with no
        // extras or no such key, the lines below hit a null pointer.
        String accountJson = extras.getString("account");
        BizAccount bizAccount = GsonSingleton.get().fromJson(accountJson, BizAccount.class);
        mAccount = new Account(bizAccount.getTitle(), bizAccount.getStringType());

        addPreferencesFromResource(R.xml.preferences_account);

        Preference pref_remove = null;
        CheckBoxPreference autosync = (CheckBoxPreference)findPreference("autosync");
        ListPreference sync = (ListPreference)findPreference("periodicsync");

        mAccountCode = new AccountCode(this, bizAccount, mAccount, pref_remove, autosync, sync);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This is read again on each resume, so a change made in the system sync settings while
        // this screen was hidden still shows up.
        boolean sync = ContentResolver.getSyncAutomatically(mAccount, "com.welmerel.biztasks.taskprovider");
        mAccountCode.setAutoPreference(sync);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request and result codes are passed on; the returned data intent is dropped.
        mAccountCode.onActivityResult(requestCode, resultCode);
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
