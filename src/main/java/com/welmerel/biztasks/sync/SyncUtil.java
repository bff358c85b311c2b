/*
 * Schedules sync requests through two main-thread Handlers kept in static fields and shared by all
 * callers: one for immediate manual requests, one for delayed automatic ones. Each waiting request
 * is a Message whose what is the account id's hash, so only one request per hash waits across both
 * handlers. When it fires, the handler looks the account up and calls ContentResolver.requestSync
 * with the stored extras. Every public scheduling method calls initHandlers first, because
 * requestSync reads both handlers.
 */
package com.welmerel.biztasks.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizAccount;

import java.util.List;

public class SyncUtil {

	private static final int DELAY_MANUAL = 0;
	/**
	 * Milliseconds; repeated automatic requests within 5 s replace each other, so a burst of edits
	 * ends in one upload-only sync.
	 */
	private static final int DELAY_AUTO = 5000;

	public static final String EXTRAS_UPLOAD_ONLY = "extras_upload_only";

	private static RequestSyncHandler mAutoHandler;
	private static RequestSyncHandler mManualHandler;

	private SyncUtil() {}

	private static class RequestSyncHandler extends Handler {

		/**
		 * Replaced by initHandlers on each public call; handleMessage then swaps it for the
		 * application context.
		 */
		private Context context;

		public RequestSyncHandler(Context context) {
			super(Looper.getMainLooper());
			this.context = context;
		}

		@Override
		public void handleMessage(Message msg) {
			context = context.getApplicationContext();
			String accountId = (String) msg.obj;

			Cursor cursor = ProviderQueryWrapper.getAccount(context, accountId);
			// An account id with no matching row sends no sync request, and the message is simply
			// consumed.
			if (cursor.moveToFirst()) {
				if (cursor.getCount() > 0) {
					BizAccount bizAccount = ModelCursorTransformer.cursorToAccount(cursor);
					Account account = new Account(bizAccount.getTitle(), bizAccount.getStringType());
					// msg.getData() is the bundle attached in requestSync, so the manual and
					// upload-only flags reach SyncAdapter as its extras.
					ContentResolver.requestSync(account, "com.welmerel.biztasks.taskprovider", msg.getData());
				}
			}

			cursor.close();
		}

		private void setContext(Context context) {
			this.context = context;
		}
	}

	private static void initHandlers(Context context) {
		if (mAutoHandler == null) {
			mAutoHandler = new RequestSyncHandler(context);
		} else {
			mAutoHandler.setContext(context);
		}

		if (mManualHandler == null) {
			mManualHandler = new RequestSyncHandler(context);
		} else {
			mManualHandler.setContext(context);
		}
	}

	public static void requestManualSync(Context context) {
		initHandlers(context);

		Bundle b = new Bundle();
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY, false);

		// Queues one manual request for every account of type 0 or 1, all sharing the same bundle.
		Cursor cursor = ProviderQueryWrapper.getAccounts(context, new String[]{"0", "1"});
		for (BizAccount account : ModelCursorTransformer.cursorToAccounts(cursor)) {
			requestSync(true, mManualHandler, account.getId(), b, DELAY_MANUAL);
		}

		cursor.close();
	}

	public static void requestManualSync(Context context, String accountId) {
		initHandlers(context);

		Bundle b = new Bundle();
		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		b.putBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY, false);

		requestSync(true, mManualHandler, accountId, b, DELAY_MANUAL);
	}

	public static void requestAutomaticSync(Context context, String accountId) {
		initHandlers(context);

		Bundle bundle = new Bundle();
		bundle.putBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY, true);

		requestSync(false, mAutoHandler, accountId, bundle, DELAY_AUTO);
	}

	// a pending manual sync takes precedence over an automatic one for the same account
	private static void requestSync(boolean manualSync, Handler handler, String accountId, Bundle bundle, int delay) {
		// Example: an automatic request that arrives while a manual one waits for the same account
		// becomes a fresh manual, two-way request with no delay. A manual request that arrives
		// while an automatic one waits simply replaces it.
		int requestSyncWhat = accountId.hashCode();

		if (mManualHandler.hasMessages(requestSyncWhat)) {
			mManualHandler.removeMessages(requestSyncWhat);
			if (!manualSync) {
				handler = mManualHandler;
				bundle = new Bundle();
				bundle.putBoolean(SyncUtil.EXTRAS_UPLOAD_ONLY, false);
				bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				delay = DELAY_MANUAL;
			}
		}

		if (mAutoHandler.hasMessages(requestSyncWhat)) {
			mAutoHandler.removeMessages(requestSyncWhat);
		}

		Message requestSyncMessage = handler.obtainMessage(requestSyncWhat, accountId);
		requestSyncMessage.setData(bundle);
		handler.sendMessageDelayed(requestSyncMessage, delay);
	}

	public static boolean isSyncWaiting(Context context, String accountId) {
		initHandlers(context);

		int requestSyncWhat = accountId.hashCode();
		// Only the manual handler is checked, so a waiting automatic request returns false.
		return mManualHandler.hasMessages(requestSyncWhat);
	}

	public static void changePeriodicSync(String interval, Account account) {
		// Interval is in seconds: "21600" gives a sync every 6 hours, 0 or less only clears the
		// schedule, and non-numeric text throws NumberFormatException.
		int seconds = Integer.valueOf(interval);
		Bundle b = new Bundle();

		List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(account, "com.welmerel.biztasks.taskprovider");
		// Every existing periodic sync for the account is removed first, so at most the one added
		// below remains.
		for (PeriodicSync item : periodicSyncs.toArray(new PeriodicSync[0])) {
			ContentResolver.removePeriodicSync(item.account, item.authority, item.extras);
		}

		if (seconds > 0) {
			ContentResolver.addPeriodicSync(account, "com.welmerel.biztasks.taskprovider", b, seconds);
		}
	}
}
