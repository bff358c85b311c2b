/*
 * Signs a device account in to the Google Tasks API on a background thread and, on success,
 * registers it as a local account ready for syncing. doInBackground gets an OAuth token and checks
 * it with one task-list request. On an unauthorized reply it clears the token, asks for a new one
 * and goes on. Failures are returned rather than thrown, so onPostExecute can pass them to the
 * listener on the UI thread; null means success or a null account. initBizTaskAccount is static,
 * so other code can register an account without running the task.
 */
package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.model.BizAccount;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.tasks.Tasks;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GoogleLoginAsyncTask extends AsyncTask<Account, Boolean, Exception> {

	/**
	 * Held weakly so the running task does not keep the caller's context alive; get() can return
	 * null once that context is collected.
	 */
	private WeakReference<Context> mContext;
	/**
	 * Must be set before the task finishes for the result to reach anyone; while it is null,
	 * onPostExecute drops the result.
	 */
	private OnPostExecuteListener mOnPostExecuteListener;

	public interface OnPostExecuteListener {
		void onPostExecute(Exception result);
	}

	public GoogleLoginAsyncTask(Context context) {
		this.mContext = new WeakReference<>(context);
	}

	@Override
	protected Exception doInBackground(Account... accounts) {
		// Only the first argument is used; any further accounts are ignored.
		Account account = accounts[0];

		if (account == null || mContext == null) {
			return null;
		}

		Bundle b = new Bundle();
		b.putBoolean("suppressProgressScreen", true);

		String token;
		try {
			// May block on the network or on the user's consent, which is why this runs off the
			// main thread; a UserRecoverableAuthException carries an intent the caller can start
			// to ask the user for access.
			token = GoogleAuthUtil.getToken(mContext.get(), account.name, "oauth2:https://www.googleapis.com/auth/tasks");
		} catch (UserRecoverableAuthException e) {
			return e;
		} catch (GoogleAuthException | IOException e) {
			return e;
		}

		try {
			// The returned lists are discarded; the request only proves that the server accepts
			// the token.
			getService(token).tasklists().list().execute();
		} catch (GoogleJsonResponseException e) {
			// A 401 means the cached token is stale; clearing it makes the following getToken
			// fetch a new one. Any other HTTP status ends the task with that error.
			if (e.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
				try {
					GoogleAuthUtil.clearToken(mContext.get(), token);
					GoogleAuthUtil.getToken(mContext.get(), account.name, "oauth2:https://www.googleapis.com/auth/tasks");
				} catch (UserRecoverableAuthException e1) {
					return e1;
				} catch (GoogleAuthException | IOException e1) {
					return e1;
				}
			} else {
				return e;
			}
		} catch (IOException e) {
			return e;
		}

		// Type 0 is the same value SyncAdapter passes when it looks this account up before
		// syncing.
		BizAccount bizAccount = new BizAccount();
		bizAccount.setId(account.name);
		bizAccount.setTitle(account.name);
		bizAccount.setType(0);
		bizAccount.setEnabled(true);

		initBizTaskAccount(mContext.get(), bizAccount);
		return null;
	}

	/**
	 * Stores the account row and notifies observers, then makes the Android account syncable with
	 * automatic sync and a 21600 s (6 h) periodic sync. It then queues an immediate manual sync
	 * and saves the account id as the selected account.
	 */
	public static void initBizTaskAccount(Context context, BizAccount bizAccount) {
		// Built from title and string type, the same way SyncUtil's handler rebuilds the account
		// when it requests a sync, so both refer to the same Android account.
		Account account = new Account(bizAccount.getTitle(), bizAccount.getStringType());
		bizAccount.setEnabled(true);

		context.getContentResolver().insert(TaskContentProvider.ACCOUNT_CONTENT_URI, ModelCursorTransformer.accountToValues(bizAccount));
		context.getContentResolver().notifyChange(TaskContentProvider.ACCOUNT_CONTENT_URI, null, false);
		ContentResolver.setIsSyncable(account, "com.welmerel.biztasks.taskprovider", 1);
		ContentResolver.setSyncAutomatically(account, "com.welmerel.biztasks.taskprovider", true);
		SyncUtil.changePeriodicSync("21600", account);

		SyncUtil.requestManualSync(context, bizAccount.getId());
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("selectedaccount", bizAccount.getId())
				.apply();
	}

	@Override
	protected void onPostExecute(Exception result) {
		super.onPostExecute(result);
		if (mOnPostExecuteListener != null) {
			mOnPostExecuteListener.onPostExecute(result);
		}
	}

	private Tasks getService(String token) {
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

		GoogleCredential credential = new GoogleCredential();
		credential.setAccessToken(token);

		Tasks.Builder builder = new Tasks.Builder(transport, jsonFactory, credential);
		// A root URL saved in preferences under this key replaces the library's default endpoint.
		builder.setRootUrl(PreferenceManager.getDefaultSharedPreferences(mContext.get()).getString("google_tasks_root_url", Tasks.DEFAULT_ROOT_URL));
		builder.setApplicationName("com.welmerel.biztasks/1.6.30");
		return builder.build();
	}

	public void setOnPostExecuteListener(OnPostExecuteListener listener) {
		this.mOnPostExecuteListener = listener;
	}
}
