/*
 * Keeps one account's sync settings screen in step with the system sync state for the task
 * provider authority. The constructor loads the automatic-sync flag and first periodic sync into
 * the widgets and checks Google Play services; user edits then reach onPreferenceChange, which
 * updates the widget and then the system setting, and a confirmed remove click tears the account's
 * sync down and leaves the screen.
 */
package com.welmerel.biztasks.preferences;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.PeriodicSync;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.sync.SyncUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;

public class AccountCode implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener{
	/**
	 * Links the Play services error dialog to onActivityResult, which finishes the activity when
	 * this request returns without RESULT_OK.
	 */
	private static final int REQUEST_CODE_GOOGLE_PLAY_ERROR=111;

	private Activity mActivity;
    private BizAccount mBizAccount;
	private Account mAccount;
	private CheckBoxPreference mAutoPref;
	private ListPreference mPeriodicPref;
    private AsyncTask mSignInTask;

	AccountCode(Activity activity, BizAccount bizAccount, Account account,
				Preference preference, CheckBoxPreference autoPref, ListPreference periodicPref){
		mActivity = activity;
        mBizAccount = bizAccount;
		mAccount = account;
		mAutoPref = autoPref;
		mPeriodicPref = periodicPref;
		// AccountActivity passes no remove entry.
		if (preference != null) preference.setOnPreferenceClickListener(this);

		// setAutoPreference always reattaches this object as change listener, which is also how
		// the checkbox and, two steps on, the list first get it.
		setAutoPreference(ContentResolver.getSyncAutomatically(mAccount, "com.welmerel.biztasks.taskprovider"));

		List<PeriodicSync> periodicSync=ContentResolver.getPeriodicSyncs(mAccount, "com.welmerel.biztasks.taskprovider");
		String interval;
		// No periodic sync maps to "0"; otherwise the first sync's period in seconds becomes the
		// list value, e.g. 3600 becomes "3600".
		if(periodicSync.size()==0){
			interval="0";
		}else{
			interval=Long.toString(periodicSync.get(0).period);
		}
		setPeriodicPreference(interval);

		int googlePlayStatus=GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		if(googlePlayStatus!= ConnectionResult.SUCCESS){
			GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, mActivity, REQUEST_CODE_GOOGLE_PLAY_ERROR
            ,new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    mActivity.finish();
                }
            });
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if(preference.getKey().equals("autosync")){
			onAuto((Boolean)newValue);
		}else if(preference.getKey().equals("periodicsync")){
			onPeriodic((String)newValue);
		}
		// Returning false stops the framework from storing newValue itself; onAuto and onPeriodic
		// already wrote it to the widget and the system setting.
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if(preference.getKey().equals("remove")){
			new AlertDialog.Builder(mActivity).setTitle(R.string.remove_account)
					.setMessage(R.string.delete_account_message)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					deleteBizTaskAccount();
				}
			}).setNegativeButton(R.string.discard, null).setCancelable(true).create().show();
			return true;
		}
		return false;
	}

	void onActivityResult(int requestCode, int resultCode){
		if(requestCode==REQUEST_CODE_GOOGLE_PLAY_ERROR && resultCode!=Activity.RESULT_OK){
			mActivity.finish();
		}
	}

	private void deleteBizTaskAccount(){
        if(mSignInTask != null){
            mSignInTask.cancel(true);
            mSignInTask = null;
        }
		// The account leaves the provider and its sync is switched off (not syncable, no automatic
		// sync, periodic interval "0") before a manual sync is requested for its id; only then are
		// the widgets reset and the screen closed.
		ProviderWrapper.deleteAccount(mActivity, mBizAccount);
		ContentResolver.setIsSyncable(mAccount, "com.welmerel.biztasks.taskprovider", 0);
		//disable auto sync
		ContentResolver.setSyncAutomatically(mAccount, "com.welmerel.biztasks.taskprovider", false);
		//disable periodic sync
		SyncUtil.changePeriodicSync("0", mAccount);
		//request a manual sync
		SyncUtil.requestManualSync(mActivity, mBizAccount.getId());
		setAutoPreference(false);
		setPeriodicPreference("0");
		//finish Account screen
		mActivity.onBackPressed();
		// In SettingsActivity the header list is rebuilt after the removal; other hosts just go
		// back.
		if(mActivity instanceof SettingsActivity){
			((SettingsActivity) mActivity).invalidateHeaders();
		}
	}

	private void onAuto(boolean auto){
		setAutoPreference(auto);
		ContentResolver.setSyncAutomatically(mAccount, "com.welmerel.biztasks.taskprovider", auto);
	}

	private void onPeriodic(String periodic){
		setPeriodicPreference(periodic);
		SyncUtil.changePeriodicSync(periodic, mAccount);
	}

	/**
	 * The listener is detached around the write so this programmatic change cannot loop into
	 * onPreferenceChange.
	 */
	void setAutoPreference(boolean auto){
		mAutoPref.setOnPreferenceChangeListener(null);
		mAutoPref.setChecked(auto);
		mAutoPref.setOnPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	private void setPeriodicPreference(String periodic){
		mPeriodicPref.setOnPreferenceChangeListener(null);
		mPeriodicPref.setValue(periodic);
		// getEntry is read after setValue, so the summary shows the label of the new value.
		mPeriodicPref.setSummary(mPeriodicPref.getEntry());
		mPeriodicPref.setOnPreferenceChangeListener(this);
	}
}
