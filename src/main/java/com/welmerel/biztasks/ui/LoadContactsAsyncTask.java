/*
 * Loads one Contact for each number in a task's comma-separated contact phone field, off the main
 * thread. The resulting list is handed to a LoadContactsAsyncTaskOnPostExecuteListener in
 * onPostExecute.
 */
package com.welmerel.biztasks.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welmerel.biztasks.model.BizTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LoadContactsAsyncTask extends AsyncTask<BizTask, Void, List<Contact>> {
	/**
	 * Held weakly so a pending task does not keep the context alive.
	 */
	private WeakReference<Context> mContext;
	private LoadContactsAsyncTaskOnPostExecuteListener mListener;

	LoadContactsAsyncTask(Context context, LoadContactsAsyncTaskOnPostExecuteListener listener) {
		mContext = new WeakReference<>(context);
		mListener = listener;
	}

	@Override
	protected List<Contact> doInBackground(BizTask... params) {
		List<Contact> result = new ArrayList<>();
		// Work is done only for exactly one non-null task with a non-empty phone field. Any other
		// input returns an empty list, and the listener still receives it.
		if (params != null && params.length == 1 && params[0] != null && !TextUtils.isEmpty(params[0].getContactPhone())) {
			// Pieces are not trimmed: "123, 456" yields "123" and " 456". Each piece, empty ones
			// included, adds one Contact.
			String[] phoneNumbers = params[0].getContactPhone().split(",");
			for (String number : phoneNumbers) {
				Contact contact = Contact.loadContactFromPhoneNumber(mContext.get(), number);
				result.add(contact);
			}
		}
		return result;
	}
	@Override
	protected void onPostExecute(List<Contact> result) {
		if (mListener != null) {
			mListener.loadContactsAsyncTaskOnPostExecute(result);
		}
	}
}
