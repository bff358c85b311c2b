/*
 * Sync status codes; apart from SYNCED, each is a distinct bit.
 */
package com.welmerel.biztasks.sync;

public interface SyncState {

	int SYNCED = 0;
	int MODIFIED = 1;
	int MOVED_CLEARED = 2;
	int ADDED = 4;
	int DELETED = 8;
}
