/*
 * Base for the settings activities: applies the light or dark theme, injects a toolbar above the
 * header list and runs the add-account flow. The toolbar button opens a two-item chooser. Google
 * opens the system account picker, and its result starts a GoogleLoginAsyncTask behind a progress
 * dialog. ToodleDo opens its own add-account intent, whose result is stored at once as a
 * BizAccount. A UserRecoverableAuthException sends the user to an authorization screen, whose
 * result retries the login with the saved mAccount or ends the flow. On success the headers are
 * rebuilt.
 */
package com.welmerel.biztasks.preferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.biztasks.R;
import com.welmerel.biztasks.Utils;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.sync.GoogleLoginAsyncTask;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

@SuppressWarnings("deprecation")
public abstract class PreferenceBaseActivity extends PreferenceActivity {
	private Toolbar mToolbar;
	private Button mToolbarButtonAddAccount;
	
	/**
	 * The static chooser starts activities with these codes on whichever activity it is given, so
	 * only subclasses of this class handle the results here.
	 */
	public static final int REQUEST_CODE_ADD_ACCOUNT_GOOGLE = 10012;
	public static final int REQUEST_CODE_ADD_ACCOUNT_TOODLEDO = 10013;
	public static final int REQUEST_CODE_AUTHORIZATION_TASK = 10014;
	
	/**
	 * Account being logged in, kept so the login can be retried after the authorization screen;
	 * reset to null when the flow ends.
	 */
	private Account mAccount;
	private ProgressDialog mProgressDialog;
	/**
	 * Time the progress dialog appeared, used by hideProgressDialog to keep it visible at least
	 * one second.
	 */
	private long mProgressStart;
	
	/**
	 * Read once in onCreate; any value other than THEME_LIGHT_BLUE selects the dark theme.
	 */
	private String mTheme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme comes before super.onCreate so the theme applies to the views the superclass
		// creates.
		mTheme = PreferenceManager.getDefaultSharedPreferences(this).getString(
				PreferenceKeys.THEME, PreferenceKeys.THEME_LIGHT_BLUE);

		if (mTheme.equals(PreferenceKeys.THEME_LIGHT_BLUE)) {
			setTheme(R.style.Theme_BizTasks_Light_ActionBar_Blue_Primary_Settings);	
		} else {
			setTheme(R.style.Theme_BizTasks_Dark_ActionBar_Blue_Primary);
		}

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Climbs three parents from the list view and assumes that ancestor is a LinearLayout in
		// the preference activity's layout.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		// attachToRoot is false so the layout params come from root while addView below places the
		// toolbar at index 0, above the list.
		mToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		mToolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
		mToolbar.setSubtitleTextColor(ContextCompat.getColor(this, android.R.color.white));
		mToolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_action_newtask_dark));
		root.addView(mToolbar, 0);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();		
			}
		});
		
		// Assigned only here, so getToolbarButtonAddAccount returns null before onPostCreate.
		mToolbarButtonAddAccount = mToolbar.findViewById(R.id.toolbar_newaccount);
		mToolbarButtonAddAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountChooseDialog(PreferenceBaseActivity.this, R.string.discard);		
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Undoes what fragments such as GeneralFragment do in onResume: restores the settings
		// title and shows the add-account button before leaving.
		getToolbar().setTitle(getString(R.string.menu_settings));
		mToolbarButtonAddAccount.setVisibility(View.VISIBLE);
		super.onBackPressed();
	}

	public String getPrefTheme() {
		return mTheme;
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	public Button getToolbarButtonAddAccount() {
		return mToolbarButtonAddAccount;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Google: the picker returns the chosen name; a missing or empty name ends the flow
		// without a login.
		if (requestCode == REQUEST_CODE_ADD_ACCOUNT_GOOGLE) {
			if (data != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (!TextUtils.isEmpty(accountName)) {
					startLogin(new Account(accountName, "com.google"));
				}
			}
		} else if (requestCode == REQUEST_CODE_ADD_ACCOUNT_TOODLEDO) {
			// ToodleDo: stored directly as type 1, which SettingsActivity treats as non-Google,
			// without running the login task.
			if (data != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				String userId = data.getStringExtra("USER_ID");

				BizAccount bizAccount = new BizAccount();
				bizAccount.setId(userId);
				bizAccount.setTitle(accountName);
				bizAccount.setType(1);
				bizAccount.setEnabled(true);
				GoogleLoginAsyncTask.initBizTaskAccount(this, bizAccount);
			}
		} else if (requestCode == REQUEST_CODE_AUTHORIZATION_TASK) {
			// OK retries the login with the account saved in startLogin; any other result ends the
			// flow.
			if (resultCode == RESULT_OK) {
				startLogin(mAccount);	
			} else {
				// A recreated activity (e.g. after rotation) has no dialog to hide.
				if (mProgressDialog != null) hideProgressDialog();
				mAccount = null;
			}			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void startLogin(Account account) {
		// A dialog already on screen is kept, so a retry after authorization keeps the same
		// spinner and start time.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage(getString(R.string.login));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			mProgressStart = System.currentTimeMillis();
		}
		mAccount = account;
		GoogleLoginAsyncTask task = new GoogleLoginAsyncTask(this);
		// A recoverable auth error leaves the dialog up and mAccount set, so onActivityResult can
		// retry with it.
		task.setOnPostExecuteListener(new GoogleLoginAsyncTask.OnPostExecuteListener() {
			@Override
			public void onPostExecute(Exception exception) {
				if (exception instanceof UserRecoverableAuthException) {
					Intent intent = ((UserRecoverableAuthException) exception).getIntent();
					startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION_TASK);
				} else {
					// The dialog is hidden and the account cleared only after a final success or
					// failure.
					if (mProgressDialog != null) {
						hideProgressDialog();
						mAccount = null;
					}
					if (exception == null) {
						// Rebuilds the headers so the new account appears in the list.
						invalidateHeaders();
					} else {
						Log.d("BIZTASKS ", "PreferenceBase: " + exception.getMessage());
						// An IOException shows the I/O message; any other exception shows the auth
						// message.
						int errorMessageId = exception instanceof IOException
								? R.string.ioerror : R.string.autherror;
						Toast.makeText(PreferenceBaseActivity.this,
								getString(errorMessageId), Toast.LENGTH_LONG).show();
					}
				}
			}
		});
		task.execute(mAccount);		
	}

	private void hideProgressDialog() {
		// Show the progress dialog for at least 1 second
		long duration = System.currentTimeMillis() - mProgressStart;
		// Time left to reach one second, never negative. Example: shown 300 ms ago gives a 700 ms
		// delay; shown 1500 ms ago gives 0.
		duration = Math.max(1000 - duration, 0);

		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				// Clearing the field lets the null checks elsewhere tell that no dialog is up.
				mProgressDialog = null;
			}
		}, duration);		
	}
	
	/**
	 * Static so any activity can open the same chooser; results reach that activity's
	 * onActivityResult with the request codes above. Index 0 is Google and 1 is ToodleDo, in both
	 * the icon choice and the switch.
	 */
	public static void showAccountChooseDialog(final Activity activity, int discardTextResId) {
		String[] items = new String[] {"Google", "ToodleDo"};
		final int drawablePadding = activity.getResources().getDimensionPixelSize(R.dimen.single_padding_half);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				// Puts the account-type icon to the left of the label.
				int drawableId = position == 0 ? R.drawable.ic_action_google_on : R.drawable.ic_action_toodledo_on; 

				TextView textView = v.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
				textView.setCompoundDrawablePadding(drawablePadding);
				return v;
			}
		};

		new AlertDialog.Builder(activity)
		.setTitle(R.string.menu_addaccount)
		.setNegativeButton(discardTextResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}	
		}).setAdapter(adapter, new DialogInterface.OnClickListener()  {
			@Override
			public void onClick(DialogInterface dialogInterface, int typeIndex) {
				switch (typeIndex) {
				case 0:
					String[] accountTypes = new String[] {
							"com.google"
					};
					// Limits the picker to Google accounts; true makes it prompt even when only
					// one account exists.
					Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
					activity.startActivityForResult(intent, REQUEST_CODE_ADD_ACCOUNT_GOOGLE);
					break;
				case 1:
					activity.startActivityForResult(Utils.getAddToodleDoAccountIntent(activity),
							REQUEST_CODE_ADD_ACCOUNT_TOODLEDO);
					break;
				}
			}
		}).show();
	}
}
