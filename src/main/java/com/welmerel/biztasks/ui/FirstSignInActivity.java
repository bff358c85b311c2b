/*
 * Runs the Google sign-in flow for screens that add an account and turns each sign-in result into
 * UI feedback. An account picked in the chooser goes to startLogin, which shows a spinner dialog
 * and runs GoogleLoginAsyncTask. If the task fails with UserRecoverableAuthException, the recovery
 * intent is started and the same account is kept in mAccount, so that a later
 * REQUEST_CODE_AUTHORIZATION_TASK result can retry it. hideProgressDialog delays closing the
 * dialog so it shows for at least one second.
 */
package com.welmerel.biztasks.ui;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.preferences.PreferenceBaseActivity;
import com.welmerel.biztasks.sync.GoogleLoginAsyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Sign-in base for screens that add a Google account. It handles three results of
 * PreferenceBaseActivity's request codes: REQUEST_CODE_ADD_ACCOUNT_GOOGLE from the account
 * chooser, REQUEST_CODE_ADD_ACCOUNT_TOODLEDO with an already signed-in account, and
 * REQUEST_CODE_AUTHORIZATION_TASK from an auth recovery screen.
 */
public abstract class FirstSignInActivity extends BasePrimaryActivity {
	/**
	 * The account being signed in. It is kept across the recovery screen so that it can be
	 * retried, and cleared when login ends or recovery is declined.
	 */
	private Account mAccount;
	private ProgressDialog mProgressDialog;
	/**
	 * The time the current dialog was first shown. hideProgressDialog measures the minimum display
	 * time from here.
	 */
	private long mProgressStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		if (requestCode == PreferenceBaseActivity.REQUEST_CODE_ADD_ACCOUNT_GOOGLE) {
			if (data != null) {
				// "authAccount" is the key AccountManager uses for the account name. A missing or
				// empty name means nothing was picked, so no login starts.
				String accountName = data.getStringExtra("authAccount");
				if (!TextUtils.isEmpty(accountName)) {
					startLogin(new Account(accountName, "com.google"));
				}
			}
		} else if (requestCode == PreferenceBaseActivity.REQUEST_CODE_ADD_ACCOUNT_TOODLEDO) {
			if (data != null) {
				String accountName = data.getStringExtra("authAccount");
				String userId = data.getStringExtra("USER_ID");

				// This account is built straight from the returned name and user id, with type 1
				// and enabled. It is handed to initBizTaskAccount without a login task or progress
				// dialog.
				BizAccount newAccount = new BizAccount();
				newAccount.setId(userId);
				newAccount.setTitle(accountName);
				newAccount.setType(1);
				newAccount.setEnabled(true);

				GoogleLoginAsyncTask.initBizTaskAccount(this, newAccount);
			}

		} else if (requestCode == PreferenceBaseActivity.REQUEST_CODE_AUTHORIZATION_TASK) {
			// On success the same pending account is retried. Otherwise the dialog is hidden and
			// the pending account is dropped.
			if (resultCode == RESULT_OK) {
				startLogin(mAccount);
			} else {
				hideProgressDialog();
				mAccount = null;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void showAddAccountDialog() {
		PreferenceBaseActivity.showAccountChooseDialog(FirstSignInActivity.this, R.string.skip);
	}

	private void startLogin(Account account) {

		// A new dialog is made only when none is showing. A retry after recovery therefore reuses
		// the open dialog and keeps its original start time.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new ProgressDialog(FirstSignInActivity.this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(R.string.login));

			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mProgressStart = System.currentTimeMillis();
		}

		mAccount = account;
		GoogleLoginAsyncTask task = new GoogleLoginAsyncTask(FirstSignInActivity.this);
		task.setOnPostExecuteListener(new GoogleLoginAsyncTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Exception e) {
				// The dialog stays up and mAccount is kept, because the recovery result comes back
				// through REQUEST_CODE_AUTHORIZATION_TASK.
				if (e instanceof UserRecoverableAuthException) {
					FirstSignInActivity.this.startActivityForResult(((UserRecoverableAuthException) e).getIntent(), PreferenceBaseActivity.REQUEST_CODE_AUTHORIZATION_TASK);
				}
				else {
					// Every non-recoverable outcome, success or failure, ends the attempt here.
					if (mProgressDialog != null) {
						hideProgressDialog();
						mAccount = null;
					}

					if (e == null) {
						// On success, only a TaskListActivity refreshes: it rereads the selected
						// account from preferences, with an empty default, and rebuilds its
						// navigation.
						if (FirstSignInActivity.this instanceof TaskListActivity) {
							((TaskListActivity) FirstSignInActivity.this).mSelectedAccount = ((TaskListActivity) FirstSignInActivity.this).mSharedPreferences.getString("selectedaccount", "");
							((TaskListActivity) FirstSignInActivity.this).restartNavigation();
						}
					} else {
						String errorText;
						// An IOException shows the I/O message. Any other non-recoverable error
						// shows the auth message.
						if (e instanceof IOException) {
							errorText = FirstSignInActivity.this.getString(R.string.ioerror);
						} else {
							errorText = FirstSignInActivity.this.getString(R.string.autherror);
						}
						Toast.makeText(FirstSignInActivity.this, errorText, Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		task.execute(account);
	}

	private void hideProgressDialog() {
		// Example: a login that finishes after 300 ms delays dismissal by 700 ms. One that takes
		// 2500 ms gives -1500, which Math.max turns into 0, so the dialog closes at once.
		long duration = System.currentTimeMillis() - mProgressStart;
		Handler handler = new Handler(Looper.getMainLooper());
		// Keep the progress dialog visible for at least one second
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				FirstSignInActivity.this.mProgressDialog.dismiss();
				FirstSignInActivity.this.mProgressDialog = null;
			}

		}, Math.max(1000 - duration, 0));
	}
}
