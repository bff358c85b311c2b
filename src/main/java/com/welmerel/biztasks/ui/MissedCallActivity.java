/*
 * Shows a dialog with the title of a task received as Gson JSON in EXTRA_TASK and lets the user
 * pick a task list, then either create the task or decline. The list defaults to the one whose id
 * matches the task's list id. Otherwise it falls back to the first list. The chosen list's id,
 * owner account and color are copied into the task both on creation and on "yes". If the save box
 * is checked, the answer is stored in default preferences as "missedcall_mode" plus
 * "missedcall_list".
 */
package com.welmerel.biztasks.ui;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.widget.TasklistSpinnerAdapter;

public class MissedCallActivity extends BaseDialogActivity implements View.OnClickListener {
	/**
	 * Values stored under "missedcall_mode". This activity writes only MISSEDCALL_NOTHING and
	 * MISSEDCALL_CREATE.
	 */
	public static final String MISSEDCALL_NOTHING = "missedcall_do_nothing";
	public static final String MISSEDCALL_POPUP = "missedcall_show_popup";
	public static final String MISSEDCALL_CREATE = "missedcall_create_task";
	public static final String EXTRA_TASK = "extra_task";

	private BizTask mTask;
	private BizTaskList[] mTasklists;

	private Spinner mTasklistSpinner;
	private CheckBox mSaveCheckbox;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.missedcallactivity);
		
		TextView missedCallName = (TextView) findViewById(R.id.missedcall_text);
		mTasklistSpinner = (Spinner) findViewById(R.id.missedcall_tasklist);
		mSaveCheckbox = (CheckBox) findViewById(R.id.missedcall_savechoice);
		View noButton = findViewById(R.id.missedcall_no);
		View yesButton = findViewById(R.id.missedcall_yes);
		
		// The JSON is a serialized BizTask. mTask is edited in place and is what insertTask later
		// stores.
		String json = getIntent().getStringExtra(EXTRA_TASK);
		mTask = GsonSingleton.get().fromJson(json, BizTask.class);
		missedCallName.setText(mTask.getTitle());
		
		Cursor cursor = ProviderQueryWrapper.getAllTasklists(this);
		mTasklists = ModelCursorTransformer.cursorToTasklists(cursor);
		TasklistSpinnerAdapter taskListSpinnerAdapter = new TasklistSpinnerAdapter(this, mTasklists);
		
		// The last match wins, and with no match pos stays 0. Example: lists with ids a, b, c and
		// a task list id of b give pos 1.
		int pos = 0;
		for (int i=0;i<mTasklists.length; i++) {
			 if (mTasklists[i].getId().equals(mTask.getTaskListId())) pos = i;
		}
		
		// The defaults are applied now so that a "yes" without touching the spinner still gets a
		// consistent list, account and color.
		mTask.setTaskListId(mTasklists[pos].getId());
		mTask.setAccountId(mTasklists[pos].getOwnerAccount());
		mTask.setListColor(mTasklists[pos].getColor());
		
		mTasklistSpinner.setAdapter(taskListSpinnerAdapter);
		mTasklistSpinner.setSelection(pos);
		
		noButton.setOnClickListener(this);
		yesButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.missedcall_yes) {
			// The position is read at click time, so a list picked in the spinner replaces the
			// defaults set in onCreate.
			int pos = mTasklistSpinner.getSelectedItemPosition();
			mTask.setTaskListId(mTasklists[pos].getId());
			mTask.setAccountId(mTasklists[pos].getOwnerAccount());
			mTask.setListColor(mTasklists[pos].getColor());
			// commit writes synchronously, so the stored mode is in place before the task is
			// inserted and the activity finishes.
			if (mSaveCheckbox.isChecked()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("missedcall_mode", MISSEDCALL_CREATE)
					.putString("missedcall_list", mTask.getTaskListId()).commit();
			}

			ProviderWrapper.insertTask(this, mTask, null, true);
			finish();
		} else if (v.getId() == R.id.missedcall_no){
			// On "no" the saved list id comes from mTask as set in onCreate, not from the
			// spinner's current selection.
			if (mSaveCheckbox.isChecked()) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("missedcall_mode", MISSEDCALL_NOTHING)
					.putString("missedcall_list", mTask.getTaskListId()).commit();
			}
			finish();
		}
	}
	

}
