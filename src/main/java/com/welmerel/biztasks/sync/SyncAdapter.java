/*
 * Runs one Google Tasks sync for an account when the Android sync manager calls in. It skips
 * accounts that have no local row of type 0 and gets an OAuth token. TaskSync then either only
 * pushes local changes or syncs both ways, as chosen by the upload-only extra that SyncUtil sets.
 * A 401 reply invalidates the token and reruns the whole sync once; other IO errors are counted in
 * syncResult.
 */
package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpStatusCodes;

import java.io.IOException;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/tasks";
	/**
	 * Created anew for each onPerformSync call and reused by the retry inside sync().
	 */
	private TaskSync taskSync;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		System.currentTimeMillis();

		Context context = getContext();

		taskSync = new TaskSync(context);
		// Starts with uploadOnly false and retry true; the extras can still switch the run to
		// upload-only.
		sync(context, account, extras, authority, false, true, syncResult);
	}

	@Override
	public boolean onUnsyncableAccount() {
		return false;
	}

	private void sync(Context context, Account account, Bundle extras, String authority, boolean uploadOnly, boolean retry, SyncResult syncResult) {
		// A null cursor lets the sync go ahead; only an empty result stops it.
		Cursor cursor = ProviderQueryWrapper.getAccount(context, account.name, 0);
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			}

			cursor.close();
		}

		// If getToken fails, the error is only logged and TaskSync receives a null token.
		String authToken = null;

		try {
			authToken = GoogleAuthUtil.getToken(getContext(), account.name, AUTH_TOKEN_TYPE);
		} catch (UserRecoverableAuthException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GoogleAuthException e) {
			e.printStackTrace();
		}

		if (extras != null) {
			// When extras are present this value replaces the uploadOnly argument, defaulting to
			// false; SyncUtil sets it false for manual requests and true for automatic ones.
			uploadOnly = extras.getBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY, false);
		}

		try {
			if (uploadOnly) {
				taskSync.synchronizeAccountUp(account, authToken);
			} else {
				taskSync.synchronizeAccount(account, authToken);
			}
		} catch (IOException e) {
			e.printStackTrace();

			// on an expired token, invalidate it and try once more
			if (e instanceof GoogleJsonResponseException && (((GoogleJsonResponseException) e).getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED && retry)) {
				// Passing retry = false limits this to one more attempt. A second 401 is
				// reported like any other error.
				GoogleAuthUtil.invalidateToken(getContext(), authToken);
				sync(context, account, extras, authority, uploadOnly, false, syncResult);
			} else {
				// reported to the sync manager, which then retries the sync later
				syncResult.stats.numIoExceptions++;
			}
		}
	}
}
