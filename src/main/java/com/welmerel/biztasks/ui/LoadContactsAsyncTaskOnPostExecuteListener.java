/*
 * Callback that receives the contacts loaded by LoadContactsAsyncTask.
 */
package com.welmerel.biztasks.ui;

import java.util.List;

public interface LoadContactsAsyncTaskOnPostExecuteListener {
	void loadContactsAsyncTaskOnPostExecute(List<Contact> result);
}
