/*
 * Runs a ToodleDo sync for one Android account, which the sync framework passes in. It first
 * checks that the local provider has a matching account row; if it does, the ToodleDoSyncHelper
 * does the sync. Failures are reported back through the SyncResult.
 */
package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import com.welmerel.biztasks.database.ProviderQueryWrapper;

import java.io.IOException;

/**
 * Syncs ToodleDo for accounts that have a row in the local provider.
 */
public class ToodleDoSyncAdapter extends AbstractThreadedSyncAdapter {

	public ToodleDoSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		Context context = getContext();

		// Only accounts with a type-1 row are synced, as in SyncAdapter.
		Cursor cursor = ProviderQueryWrapper.getAccount(context, account.name, 1);
		// A null cursor does not stop the sync; only a cursor with no rows does.
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			}

			cursor.close();
		}

		// Both failure types count as I/O exceptions, so the framework treats the run as a soft
		// error rather than a success.
		try {
			new ToodleDoSyncHelper(context, account).synchronizeAccount();
		} catch (IOException e) {
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		} catch (NetworkErrorException e) {
			e.printStackTrace();
			syncResult.stats.numIoExceptions++;
		}
	}
}
