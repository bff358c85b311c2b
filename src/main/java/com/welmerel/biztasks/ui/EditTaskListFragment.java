/*
 * Edits the title, color and, for a new list, the owner account of one BizTaskList.
 * onActivityCreated takes the list from saved state or from the host activity, chooses edit or add
 * mode by whether it has an id, and wires the views so title and color changes are written
 * straight into mBizTaskList. save validates the title, then updates or inserts the list through
 * ProviderWrapper. The action bar's save button closes the activity only after a successful save,
 * and cancel closes it without saving. onSaveInstanceState stores the list as JSON so edits
 * survive recreation.
 */
package com.welmerel.biztasks.ui;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.colorpicker.ColorPickerDialog;
import com.welmerel.biztasks.colorpicker.OnColorSetListener;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTaskList;

import java.util.UUID;

public class EditTaskListFragment extends BaseFragment implements View.OnClickListener{

    // Members
    private EditTaskListActivity mActivity;
    private ActionBar mActionBar;
    private LayoutInflater mInflater;
    private SharedPreferences mPreferences;

    /**
     * Filled only in add mode. The spinner's positions index into this array, and save uses that
     * index to pick the owner account.
     */
    private BizAccount[] mAccounts;
    private BizTaskList mBizTaskList;
    /**
     * True when the list already has an id, meaning it is stored; save then updates instead of
     * inserting.
     */
    private boolean mEditMode;

    // Views
    private TextView    mTitleEdit;
    private Spinner     mAccountSpinner;
    private ImageView   mColorButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the host to be EditTaskListActivity, whose public mBizTaskList is read
        // in onActivityCreated.
        mActivity = (EditTaskListActivity) getSherlockActivity();
        mActionBar = mActivity.getSupportActionBar();
        mInflater = mActivity.getLayoutInflater();

        // Other
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get the view and bind all Views
        View view = inflater.inflate(R.layout.fragment_edittasklist, null);

        mTitleEdit      = (TextView) view.findViewById(R.id.edit_title);
        mAccountSpinner = (Spinner) view.findViewById(R.id.edit_account);
        mColorButton    = (ImageView) view.findViewById(R.id.edit_color);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup the ActionBar
        mActionBar.setCustomView(R.layout.actionbar_editstack);
        View customView = mActionBar.getCustomView();

        // Both buttons of the custom action bar view route to this fragment's onClick.
        customView.findViewById(R.id.editstack_cancel).setOnClickListener(this);
        customView.findViewById(R.id.editstack_save).setOnClickListener(this);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Restore the TaskList to edit
        if(savedInstanceState != null) {
            // Saved state takes precedence over the activity's copy, so in-progress edits such as
            // a chosen color survive recreation.
            String bizTaskListString = savedInstanceState.getString("tasklisttoedit");
            mBizTaskList = GsonSingleton.get().fromJson(bizTaskListString, BizTaskList.class);
        } else {
            mBizTaskList = mActivity.mBizTaskList;
        }
        if(mBizTaskList != null) {
            // A null id marks a new list that has not been stored yet.
            mEditMode = (mBizTaskList.getId() != null);

            // Check if we are in add mode or in edit mode
            if(!mEditMode) {
                mTitleEdit.findFocus();

                // Get all accounts from the database and bind it to the spinner
                mAccountSpinner.setVisibility(View.VISIBLE);

                // Titles are copied below in the same order, so spinner position i maps to
                // mAccounts[i].
                mAccounts = ModelCursorTransformer.cursorToAccounts(ProviderQueryWrapper.getAccounts(mActivity, null));

                String[] accountTitles = new String[mAccounts.length];
                for(int i = 0; i < mAccounts.length; i++) {
                    accountTitles[i] = mAccounts[i].getTitle();
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, com.actionbarsherlock.R.layout.sherlock_spinner_item, accountTitles);
                adapter.setDropDownViewResource(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item);
                mAccountSpinner.setAdapter(adapter);

                // Set the default color, unless a restored list brings the user's choice
                if(savedInstanceState == null) mBizTaskList.setColor(Color.BLACK);
            } else {
                // In edit mode no accounts are loaded and mAccounts stays null; save does not
                // change the owner of an existing list.
                mTitleEdit.setText(mBizTaskList.getTitle());
            }
            // Listen for title changes
            mTitleEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    // Each change validates and copies the title into mBizTaskList. The listener
                    // is added after the setText above, so filling in the stored title does not
                    // fire it.
                    onTitleTextChanged();
                }
            });

            // Set up the color picker
            mColorButton.setBackgroundColor(mBizTaskList.getColor());
            mColorButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Opens the picker at the list's current color. The chosen color is written to
                    // the model and shown on the button, and the alpha value is not stored.
                    ColorPickerDialog cpd = new ColorPickerDialog(mActivity, mBizTaskList.getColor(), new OnColorSetListener() {

                        @Override
                        public void onColorSet(int color, int alpha) {
                            mBizTaskList.setColor(color);
                            mColorButton.setBackgroundColor(mBizTaskList.getColor());
                        }

                    }, R.layout.dialog_colorpicker);
                    cpd.show();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the edited bizTaskList
        String bizTaskListString = GsonSingleton.get().toJson(mBizTaskList);
        // Uses the same key as the activity's extra; onActivityCreated reads it back when the
        // fragment is recreated.
        outState.putString("tasklisttoedit", bizTaskListString);
    }

    /**
     * Keeps the blank-title error in step with the text. save refuses to proceed while this error
     * is set.
     */
    private void onTitleTextChanged() {

        String title = mTitleEdit.getText().toString();

        // Check if the title is empty
        if(title.equals("")) {
            mTitleEdit.setError(mActivity.getString(R.string.error_blank_title));
        } else {
            mTitleEdit.setError(null);
        }

        // Update the BizTaskList
        mBizTaskList.setTitle(title);
    }

    @Override
    public void onClick(View v) {
        // Handles the two action bar buttons registered in onActivityCreated; any other id is
        // ignored.
        switch(v.getId()) {
            case R.id.editstack_cancel:
                finish();
                break;
            case R.id.editstack_save:
                saveAndFinish();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void finish() {
        // Closes the host activity without writing anything, which is how Cancel discards edits.
        mActivity.finish();
    }

    /**
     * Save the data in the EditTaskListFragment and close the activity
     */
    public void saveAndFinish() {
        // The activity closes only when save succeeds, leaving the user on the form to fix the
        // title otherwise.
        if(save()) {
            finish();
        }
    }

    /**
     * Save the data in the EditTaskListFragment
     *
     * @return true if the data was saved
     */
    public boolean save() {
        // Stays false on either validation failure, so callers keep the screen open.
        boolean back = false;

        // Check if there is a error
        if(mTitleEdit.getError() != null) {
            // An error left by the title watcher blocks saving, and focus moves to the field that
            // shows it.
            mTitleEdit.requestFocus();
        } else {
            // Check if the title is empty
            if(mTitleEdit.getText().toString().equals("")) {
                // This covers a title that was never typed into, as in add mode, where the watcher
                // has not run yet.
                mTitleEdit.setError(mActivity.getString(R.string.error_blank_title));
                mTitleEdit.requestFocus();
            } else {
                back = true;

                if(mEditMode) {

                    // Update the BizTaskList in the database
                    ProviderWrapper.updateTasklist(mActivity, mBizTaskList, true);
                } else {

                    // Generate a unique id for the new BizTaskList and add it to the database
                    mBizTaskList.setId(UUID.randomUUID().toString());
                    // The owner comes from the spinner position; for example, position 1 picks
                    // mAccounts[1], the second account loaded in onActivityCreated.
                    mBizTaskList.setOwnerAccount(mAccounts[mAccountSpinner.getSelectedItemPosition()].getId());
                    mBizTaskList.setFavorite(false);

                    // The insert happens only after the id, owner and favorite flag are set, so
                    // the stored list carries them.
                    ProviderWrapper.insertTasklist(mActivity, mBizTaskList);
                }

                // Some user feedback
                Toast.makeText(mActivity, R.string.success_edit_stack, Toast.LENGTH_SHORT).show();

                // The edited flag is cleared once the update or insert has been issued.
                mBizTaskList.setEdited(false);
            }
        }
        // True only when the title passed both checks and the list was written.
        return back;
    }

}
