/*
 * Login screen for a ToodleDo account. A click sends the email and password to a background task,
 * which asks the server for the user id. On success, the UI thread adds or updates the Android
 * account, stores the user id as "USERID" user data, and returns the result. On failure, it shows
 * a toast and the user can try again.
 */
package com.welmerel.biztasks.toodledo;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welmerel.biztasks.R;

/**
 * Login screen of a ToodleDo account. Good credentials add the account and return its name and
 * user id, to the AccountManager too when it started the screen.
 */
public class ToodleDoAuthenticatorActivity extends AccountAuthenticatorActivity {

	private EditText mAccountName;
	private EditText mAccountPassword;
	private View mSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView. Only
		// "apptheme_light_blue" (also the default) picks the light dialog; any other value gives
		// the dark one.
		String theme = PreferenceManager.getDefaultSharedPreferences(this).getString("apptheme", "apptheme_light_blue");
		setTheme(theme.equals("apptheme_light_blue") ? R.style.Theme_BizTasks_Dialog_Light_Blue
				: R.style.Theme_BizTasks_Dialog_Dark_Blue);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authenticate_toodledo);
		// Runs before the submit button exists, so it always comes before any login request.
		ToodleDoAccount.readApiUrl(this);

		mAccountName = findViewById(R.id.accountName);
		mAccountPassword = findViewById(R.id.accountPassword);
		mSubmit = findViewById(R.id.submit);
		mSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so that a second tap cannot start another login while one is running;
				// onPostExecute turns it back on in both outcomes.
				mSubmit.setEnabled(false);
				// The email is trimmed and the password is sent exactly as typed.
				new LoginTask().execute(mAccountName.getText().toString().trim(),
						mAccountPassword.getText().toString());
			}
		});
	}

	/**
	 * Takes the email and the password; gives the ToodleDo user id, null when they are wrong.
	 */
	private class LoginTask extends AsyncTask<String, Void, String> {
		/**
		 * These are set on the background thread and read in onPostExecute; AsyncTask runs
		 * onPostExecute only after doInBackground has finished.
		 */
		private String mName;
		private String mPassword;

		@Override
		protected String doInBackground(String... params) {
			mName = params[0];
			mPassword = params[1];
			try {
				return ToodleDoAccount.sServerAuthenticate.getUserID(mName, mPassword);
			} catch (Exception e) {
				// Any exception gives null, so a network failure shows the same error toast as
				// wrong credentials.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String userId) {
			mSubmit.setEnabled(true);
			if (userId == null) {
				Toast.makeText(ToodleDoAuthenticatorActivity.this, R.string.autherror, Toast.LENGTH_LONG).show();
				return;
			}

			Account account = new Account(mName, ToodleDoAccount.ACCOUNT_TYPE);
			Bundle userData = new Bundle();
			userData.putString("USERID", userId);
			AccountManager am = AccountManager.get(ToodleDoAuthenticatorActivity.this);
			// An account added before keeps its entry and takes the new password.
			if (!am.addAccountExplicitly(account, mPassword, userData)) {
				am.setPassword(account, mPassword);
				am.setUserData(account, "USERID", userId);
			}

			Intent result = new Intent();
			result.putExtra(AccountManager.KEY_ACCOUNT_NAME, mName);
			result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ToodleDoAccount.ACCOUNT_TYPE);
			// The result uses the key "USER_ID", while the account's user data uses "USERID"; each
			// reader must use the matching key.
			result.putExtra("USER_ID", userId);
			setAccountAuthenticatorResult(result.getExtras());
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
