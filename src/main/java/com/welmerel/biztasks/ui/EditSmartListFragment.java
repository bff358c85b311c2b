/*
 * Lets the user edit one smart task list: its title, hide-when-empty flag, colour and a set of
 * typed filters, then insert or update it through ProviderWrapper. onActivityCreated takes the
 * list from saved state or the host activity, records which filter types it already uses in
 * mSelectedFilters, and removes single-entry types from mFilterTypes, the choices in the
 * new-filter dialog. addFilterViews renders each selected type by calling FilterAdapter's header
 * and item methods directly; each item call inflates its own rows into mView and binds listeners
 * that write into the filter objects and set the list's edited flag. save validates the text
 * fields, folds each filter list into a selection string, and stores the list.
 */
package com.welmerel.biztasks.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.colorpicker.ColorPickerDialog;
import com.welmerel.biztasks.colorpicker.OnColorSetListener;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.filter.Filter;
import com.welmerel.biztasks.filter.FilterDueDate;
import com.welmerel.biztasks.filter.FilterTasklist;
import com.welmerel.biztasks.filter.FilterTitle;
import com.welmerel.biztasks.filter.FilterUtils;
import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.Operand;
import com.welmerel.biztasks.filter.FilterWeekDay;
import com.welmerel.biztasks.filter.SelectionBuilderDueDate;
import com.welmerel.biztasks.filter.SelectionBuilderTasklist;
import com.welmerel.biztasks.filter.SelectionBuilderTitle;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.widget.AccountSpinnerAdapter;
import com.welmerel.biztasks.widget.ColorView;
import com.welmerel.biztasks.widget.PriorityButtons;
import com.welmerel.biztasks.widget.TasklistSpinnerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Handles the done, discard and new-filter clicks itself, because onActivityCreated registers this
 * fragment as their click listener.
 */
public class EditSmartListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Action bar of the host activity; onActivityCreated replaces its title with a custom
     * done/discard view.
     */
    private ActionBar mActionBar;
    /**
     * Host activity, cast in onCreate; it supplies the list to edit when there is no saved state,
     * and its finish() closes the editor.
     */
    private EditSmartListActivity mActivity;

    private TextView mTitleEdit;
    private CheckBox mHideList;
    private ColorView mBgButton;

    /**
     * Container found as android.R.id.list; addFilterViews clears it and refills it with headers
     * and filter rows.
     */
    private LinearLayout mView;
    /**
     * Adapter whose getHeaderView and getView are called by addFilterViews to build every section.
     */
    private FilterAdapter mListAdapter;
    private LayoutInflater mInflater;

    private View mFilterButton;

    private SmartTaskList mSmartList;
    /**
     * Full list of filter type display names, indexed by the FilterUtils.TYPE_* constants; it
     * never shrinks, so every type check compares against its entries.
     */
    private String[] smartlistFilterTypes;
    /**
     * Type names offered by the new-filter dialog, in smartlistFilterTypes order; single-entry
     * types are removed once used and put back when their row is deleted.
     */
    private ArrayList<String> mFilterTypes;

    /**
     * Title value fields in the same order as mSmartList.filterTitles; save uses index i into both
     * lists, so getView clears and refills this whenever the title section is rebuilt.
     */
    private ArrayList<EditText> titleEditTexts;
    /**
     * Note value fields in the same order as mSmartList.filterNotes, kept in step the same way as
     * titleEditTexts.
     */
    private ArrayList<EditText> noteEditTexts;

    /**
     * One type display name per section shown, in display order; a section's index here is its
     * adapter position and is captured by its delete handlers.
     */
    private ArrayList<String> mSelectedFilters;
    /**
     * True when the list already has an id; save then updates it instead of inserting a new one.
     */
    private boolean mEditMode;

    /**
     * Accounts loaded once in onCreate; account spinners use this array as their adapter data, so
     * a spinner position is also an index here.
     */
    private BizAccount[] allBizAccounts;
    /**
     * Task lists loaded once in onCreate; task-list spinners map positions to ids through this
     * array.
     */
    private BizTaskList[] allBizTaskLists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the fragment is hosted by any other activity type.
        mActivity = (EditSmartListActivity) getActivity();
        mActionBar = mActivity.getSupportActionBar();
        mInflater = mActivity.getLayoutInflater();
        mFilterTypes = new ArrayList<String>();
        titleEditTexts = new ArrayList<EditText>();
        noteEditTexts = new ArrayList<EditText>();
        // mFilterTypes starts as a mutable copy of all type names so entries can be removed and
        // re-added while smartlistFilterTypes stays complete.
        smartlistFilterTypes = FilterUtils.getFilterTypeNames(mActivity);
        mFilterTypes.addAll(Arrays.asList(smartlistFilterTypes));

        mSelectedFilters = new ArrayList<String>();

        // Both arrays are snapshots taken here; spinners built later by getView read from them and
        // are not refreshed.
        allBizTaskLists = ModelCursorTransformer.cursorToTasklists(ProviderQueryWrapper.getAllTasklists(mActivity));
        allBizAccounts = ModelCursorTransformer.cursorToAccounts(ProviderQueryWrapper.getAccounts(mActivity, null));

        // Replaces the 21-slot initializer of filterDueDateValues with the resource array;
        // getPosOfValue and the due-date value spinner index into it.
        filterDueDateValues = mActivity.getResources().getIntArray(R.array.filter_duedate_values);
        mFilterWeekDayEntries = mActivity.getResources().getStringArray(R.array.filter_weekday_entries);
        // Calendar day constants run from SUNDAY = 1 to SATURDAY = 7; the weekday section lays out
        // its buttons starting from this locale's first day.
        mFirstDay = Calendar.getInstance().getFirstDayOfWeek();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only finds the views here; binding waits for onActivityCreated, where the list to edit
        // becomes available.
        View view = inflater.inflate(R.layout.editsmartlistfragment, null, false);

        mHideList = view.findViewById(R.id.edit_hidelist_checkbox);
        mBgButton = view.findViewById(R.id.edit_colorpicker);
        mTitleEdit = view.findViewById(R.id.edit_title);

        // Created before onActivityCreated so addFilterViews can use it there.
        mListAdapter = new FilterAdapter();

        mView = view.findViewById(android.R.id.list);
        mFilterButton = view.findViewById(R.id.newfilter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both custom action buttons route to onClick, which tells them apart by view id.
        mActionBar.setCustomView(R.layout.donediscard_dark);

        View action_view = mActionBar.getCustomView();

        action_view.findViewById(R.id.actionbar_discard).setOnClickListener(this);
        action_view.findViewById(R.id.actionbar_done).setOnClickListener(this);

        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Saved state wins over the activity's list, so edits not yet stored survive recreation;
        // onSaveInstanceState writes under the same key.
        if(savedInstanceState != null) {
            String smartListJson = savedInstanceState.getString("smartlisttoedit");
            mSmartList = GsonSingleton.get().fromJson(smartListJson, SmartTaskList.class);
        } else {
            mSmartList = mActivity.mSmartlist;
        }

        // Without a list nothing is bound, and none of the listeners below are attached.
        if (mSmartList == null) {
            return;
        }

        // A null id means a new list; save then assigns a random UUID and inserts it.
        mEditMode = mSmartList.getId() != null;

        if (!mEditMode) {
            mTitleEdit.findFocus();
        }

        mTitleEdit.setText(mSmartList.getTitle());
        mHideList.setChecked(mSmartList.isHiddenWhenEmpty());
        mBgButton.setColor(mSmartList.getColor());

        // Colour picks are written to the list and the swatch at once; only the colour is kept,
        // the transparency argument is not stored.
        mBgButton.setOnClickListener(v ->
            new ColorPickerDialog(mActivity, mSmartList.getColor(), new OnColorSetListener() {
                @Override
                public void onColorSet(int color, int transparency) {
                    mSmartList.setColor(color);
                    mBgButton.setColor(color);
                }
            }, ColorPickerDialog.LAYOUT_BUTTONS).show()
        );

        // Sections are added in this fixed order: title, task list, due date, reminder, state,
        // account, notes, priority, weekday, which becomes their display order.
        if (mSmartList.filterTitles != null && mSmartList.filterTitles.size() > 0) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_TITLE]);
        }

        // Multi-entry types stay in mFilterTypes, so the dialog can add more entries to an
        // existing section.
        if (mSmartList.filterTasklists != null && mSmartList.filterTasklists.size() > 0) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_LIST]);
        }

        if (mSmartList.filterDueDates != null && mSmartList.filterDueDates.size() > 0) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_DUEDATE]);
        }

        // Reminder, state, priority and weekday allow one section each, so they leave the dialog's
        // choices when present.
        if (mSmartList.getFilterReminder() != null) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_REMINDER]);
            mFilterTypes.remove(smartlistFilterTypes[FilterUtils.TYPE_REMINDER]);
        }

        if (mSmartList.getFilterState() != null) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_STATE]);
            mFilterTypes.remove(smartlistFilterTypes[FilterUtils.TYPE_STATE]);
        }

        if (mSmartList.filterAccounts != null && mSmartList.filterAccounts.size() > 0) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_ACCOUNT]);
        }

        if (mSmartList.filterNotes != null && mSmartList.filterNotes.size() > 0) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_NOTES]);
        }

        // Priority and weekday are tested only for non-null, so an empty but non-null list still
        // shows its section.
        if (mSmartList.filterPriorities != null) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_PRIORITY]);
            mFilterTypes.remove(smartlistFilterTypes[FilterUtils.TYPE_PRIORITY]);
        }

        if (mSmartList.filterWeekDays != null) {
            mSelectedFilters.add(smartlistFilterTypes[FilterUtils.TYPE_WEEKDAY]);
            mFilterTypes.remove(smartlistFilterTypes[FilterUtils.TYPE_WEEKDAY]);
        }

        // Builds every section's views; this runs after all fields above are set so each row reads
        // the current list.
        addFilterViews();

        mListAdapter.notifyDataSetChanged();

        // Added after the setText above, so filling in the stored title does not run the
        // empty-title check.
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTitleTextChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Registered after setChecked above, so restoring the stored flag is not treated as a
        // change.
        mHideList.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mSmartList != null) {
                mSmartList.setHiddenWhenEmpty(isChecked);
            }
        });

        mFilterButton.setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serializes the current in-memory list, unsaved edits included, with the shared Gson
        // instance.
        outState.putString("smartlisttoedit", GsonSingleton.get().toJson(mSmartList));
    }

    /**
     * Keeps the list's title equal to the field on every keystroke and flags an empty title; save
     * checks this error first and refuses to store.
     */
    private void onTitleTextChanged() {
        String text = mTitleEdit.getText().toString();
        if (text.equals("")) {
            mTitleEdit.setError(mActivity.getString(R.string.titleempty));
        } else {
            mTitleEdit.setError(null);
        }
        // The title is stored even when empty; only the error flag blocks saving.
        mSmartList.setTitle(text);
    }

    /**
     * Shows the filter's operand on the row's toggle, checked for OR and unchecked for AND, and
     * writes toggle changes back to the filter; other operand values leave the toggle as inflated.
     */
    private ToggleButton initToggleButton(View listView, final Filter filter) {
        ToggleButton toggle = listView.findViewById(R.id.edit_filter_operand);
        if (filter.getOperand() == Operand.AND) {
            toggle.setChecked(false);
        } else if (filter.getOperand() == Operand.OR) {
            toggle.setChecked(true);
        }
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                filter.setOperand(Operand.OR);
            } else {
                filter.setOperand(Operand.AND);
            }
        });
        return toggle;
    }

    /**
     * Delete handler for the single-entry reminder and state sections: removes the row and its
     * section, puts the type back into the dialog's choices at its ordered place, rebuilds all
     * sections and clears the stored filter value.
     */
    private void initDeleteButton(ViewGroup group, View listView, int position, int filter) {
        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
            group.removeView(listView);
            // position was captured when the row was built; it stays correct because every change
            // to mSelectedFilters is followed by a full rebuild.
            mSelectedFilters.remove(position);
            int sFilter = getFilterTypePosition(filter);
            // Example: getFilterTypePosition returns 3, so the restored name lands at index 3 and
            // the later entries shift right by one.
            mFilterTypes.add(sFilter, smartlistFilterTypes[filter]);
            addFilterViews();
            mListAdapter.notifyDataSetChanged();

            // Cleared after the rebuild; the rebuilt views no longer include this section, so
            // nothing re-reads the value.
            if (filter == FilterUtils.TYPE_REMINDER) {
                mSmartList.setFilterReminder(null);
            } else if (filter == FilterUtils.TYPE_STATE) {
                mSmartList.setFilterState(null);
            }
        });
    }

    /**
     * Finds where type filterPos belongs in mFilterTypes by finding the nearest earlier type still
     * present and returning the index after it, or 0 when none is. Example: with names N0..N8 and
     * mFilterTypes [N0, N1, N2, N5], type 4 checks N3 (absent), recurses to 3, finds N2 at index 2
     * and returns 3, giving [N0, N1, N2, N4, N5].
     */
    private int getFilterTypePosition(int filterPos) {
        if (filterPos > 0) {
            for (int i=0; i < mFilterTypes.size(); i++) {
                if (mFilterTypes.get(i).equals(smartlistFilterTypes[filterPos-1])) {
                    return i+1;
                }
            }
            return getFilterTypePosition(filterPos-1);
        } else {
            return 0;
        }
    }

    /**
     * Full rebuild of the filter area: each selected type gets a new header, then getView appends
     * that section's rows to mView itself, so its return value is not needed. Each rebuild rebinds
     * all listeners and refreshes the positions captured by delete handlers.
     */
    private void addFilterViews() {
        mView.removeAllViews();
        for (int i = 0; i < mSelectedFilters.size(); i++) {
            mView.addView(mListAdapter.getHeaderView(i, null, mView));
            mListAdapter.getView(i, null, mView);
        }
    }

    /**
     * Maps a stored due-date value to its index in filterDueDateValues by linear search, the
     * reverse of the value spinner's listener; a value found at index 4 gives 4, and any value not
     * in the array falls back to index 11.
     */
    private int getPosOfValue(int value) {
        for (int i = 0; i < filterDueDateValues.length; i++) {
            if (filterDueDateValues[i] == value) {
                return i;
            }
        }
        return 11;
    }

    @Override
    public void onClick(View view) {
        int vId = view.getId();

        // Discard closes the screen without storing anything held in memory.
        if (vId == R.id.actionbar_discard) {
            finish();
        } else if (vId == R.id.actionbar_done) {
            // Done stores and closes only if validation passes.
            saveAndFinish();
        } else if (vId == R.id.newfilter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

            // which is the clicked index in the array built from mFilterTypes when the dialog
            // opened, and is read back from mFilterTypes.
            builder.setItems(mFilterTypes.toArray(new String[mFilterTypes.size()]), (dialog, which) -> {

                String filterType = mFilterTypes.get(which);

                // Multi-entry types get a new empty entry appended, creating the list when it is
                // null; the section then renders one extra row.
                if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_TITLE])) {
                    if (mSmartList.filterTitles == null) { mSmartList.filterTitles = new ArrayList<FilterTitle>(); }
                    mSmartList.filterTitles.add(new FilterTitle());
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_LIST])) {
                    if (mSmartList.filterTasklists == null) { mSmartList.filterTasklists = new ArrayList<FilterTasklist>(); }
                    mSmartList.filterTasklists.add(new FilterTasklist());
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_DUEDATE])) {
                    if (mSmartList.filterDueDates == null) { mSmartList.filterDueDates = new ArrayList<FilterDueDate>(); }
                    mSmartList.filterDueDates.add(new FilterDueDate());
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_REMINDER])) {
                    mFilterTypes.remove(filterType);
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_STATE])) {
                    mFilterTypes.remove(filterType);
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_ACCOUNT])) {
                    if (mSmartList.filterAccounts == null) { mSmartList.filterAccounts = new ArrayList<FilterTasklist>(); }
                    mSmartList.filterAccounts.add(new FilterTasklist());
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_NOTES])) {
                    if (mSmartList.filterNotes == null) { mSmartList.filterNotes = new ArrayList<FilterTitle>(); }
                    mSmartList.filterNotes.add(new FilterTitle());
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_PRIORITY])) {
                    mFilterTypes.remove(filterType);
                } else if (filterType.equals(smartlistFilterTypes[FilterUtils.TYPE_WEEKDAY])) {
                    mFilterTypes.remove(filterType);
                }

                // Adding a second entry to an existing section must not add a second header, so
                // the type name is added only once.
                if (!mSelectedFilters.contains(filterType)) {
                    mSelectedFilters.add(filterType);
                }

                // Rebuilds all sections so the new entry or section appears with listeners bound.
                addFilterViews();
                mListAdapter.notifyDataSetChanged();
            });

            builder.setTitle(R.string.newfilter);

            builder.show();
        }
    }

    public void finish() {
        mActivity.finish();
    }

    /**
     * Closes only after a successful save, so a validation error keeps the editor open with the
     * field focused.
     */
    public void saveAndFinish() {
        if (save()) {
            finish();
        }
    }

    /**
     * Folds all title entries into one selection on the "title" column: the first entry seeds the
     * builder with its method and value, and each later entry is appended with its own operand, so
     * the first entry's operand is unused. With no entries the stored filter becomes null.
     */
    private void saveFilterTitle() {
        if (mSmartList.filterTitles != null && mSmartList.filterTitles.size() > 0) {
            SelectionBuilderTitle sb = new SelectionBuilderTitle("title", mSmartList.filterTitles.get(0).getMethod(), mSmartList.filterTitles.get(0).getValue());
            for (int i = 1; i < mSmartList.filterTitles.size(); i++) {
                sb.append(mSmartList.filterTitles.get(i).getOperand(), mSmartList.filterTitles.get(i).getMethod(), mSmartList.filterTitles.get(i).getValue());
            }
            mSmartList.setFilterTitle(sb.getSelection());
        } else {
            mSmartList.setFilterTitle(null);
        }
    }

    /**
     * Same folding as the title filter, over the due-date entries on the "due" column.
     */
    private void saveFilterDueDate() {
        if (mSmartList.filterDueDates != null && mSmartList.filterDueDates.size() > 0) {
            SelectionBuilderDueDate sb = new SelectionBuilderDueDate("due", mSmartList.filterDueDates.get(0).getMethod(), mSmartList.filterDueDates.get(0).getValue());
            for (int i = 1; i < mSmartList.filterDueDates.size(); i++) {
                sb.append(mSmartList.filterDueDates.get(i).getOperand(), mSmartList.filterDueDates.get(i).getMethod(), mSmartList.filterDueDates.get(i).getValue());
            }
            mSmartList.setFilterDueDate(sb.getSelection());
        } else {
            mSmartList.setFilterDueDate(null);
        }
    }

    /**
     * Task-list entries carry only values: the builder is seeded with the first id on "ownerList"
     * and each later id is appended without operand or method.
     */
    private void saveFilterTasklist() {
        if (mSmartList.filterTasklists != null && mSmartList.filterTasklists.size() > 0) {
            SelectionBuilderTasklist sb = new SelectionBuilderTasklist("ownerList", mSmartList.filterTasklists.get(0).getValue());
            for (int i = 1; i < mSmartList.filterTasklists.size(); i++) {
                sb.append(mSmartList.filterTasklists.get(i).getValue());
            }
            mSmartList.setFilterTasklist(sb.getSelection());
        } else {
            mSmartList.setFilterTasklist(null);
        }
    }

    /**
     * Same value-only folding as the task-list filter, over account ids on the "account" column.
     */
    private void saveFilterAccount() {
        if (mSmartList.filterAccounts != null && mSmartList.filterAccounts.size() > 0) {
            SelectionBuilderTasklist sb = new SelectionBuilderTasklist("account", mSmartList.filterAccounts.get(0).getValue());
            for (int i = 1; i < mSmartList.filterAccounts.size(); i++) {
                sb.append(mSmartList.filterAccounts.get(i).getValue());
            }
            mSmartList.setFilterAccount(sb.getSelection());
        } else {
            mSmartList.setFilterAccount(null);
        }
    }

    /**
     * Same folding as the title filter, over note entries on the "notes" column.
     */
    private void saveFilterNote() {
        if (mSmartList.filterNotes != null && mSmartList.filterNotes.size() > 0) {
            SelectionBuilderTitle sb = new SelectionBuilderTitle("notes", mSmartList.filterNotes.get(0).getMethod(), mSmartList.filterNotes.get(0).getValue());
            for (int i = 1; i < mSmartList.filterNotes.size(); i++) {
                sb.append(mSmartList.filterNotes.get(i).getOperand(), mSmartList.filterNotes.get(i).getMethod(), mSmartList.filterNotes.get(i).getValue());
            }
            mSmartList.setFilterNote(sb.getSelection());
        } else {
            mSmartList.setFilterNote(null);
        }
    }

    /**
     * Reuses the due-date builder on the "priority" column; entries come from the priority buttons
     * as OR/EQUAL entries.
     */
    private void saveFilterPriority() {
        if (mSmartList.filterPriorities != null && mSmartList.filterPriorities.size() > 0) {
            SelectionBuilderDueDate sb = new SelectionBuilderDueDate("priority", mSmartList.filterPriorities.get(0).getMethod(), mSmartList.filterPriorities.get(0).getValue());
            for (int i = 1; i < mSmartList.filterPriorities.size(); i++) {
                sb.append(mSmartList.filterPriorities.get(i).getOperand(), mSmartList.filterPriorities.get(i).getMethod(), mSmartList.filterPriorities.get(i).getValue());
            }
            mSmartList.setFilterPriority(sb.getSelection());
        } else {
            mSmartList.setFilterPriority(null);
        }
    }

    /**
     * Reuses the due-date builder on the "duedate_dayofweek" column, over the day entries built
     * from the weekday buttons.
     */
    private void saveFilterWeekDay() {
        if (mSmartList.filterWeekDays!= null && mSmartList.filterWeekDays.size() > 0) {
            SelectionBuilderDueDate sb = new SelectionBuilderDueDate("duedate_dayofweek", mSmartList.filterWeekDays.get(0).getMethod(), mSmartList.filterWeekDays.get(0).getValue());
            for (int i = 1; i < mSmartList.filterWeekDays.size(); i++) {
                sb.append(mSmartList.filterWeekDays.get(i).getOperand(), mSmartList.filterWeekDays.get(i).getMethod(), mSmartList.filterWeekDays.get(i).getValue());
            }
            mSmartList.setFilterWeekDay(sb.getSelection());
        } else {
            mSmartList.setFilterWeekDay(null);
        }
    }

    /**
     * Overwritten in onCreate with the resource array; the due-date value spinner maps its
     * positions through it.
     */
    private int[] filterDueDateValues = new int[21];
    /**
     * The weekday section's seven buttons, indexed by display slot rather than by day; they are
     * replaced each time the section is rebuilt.
     */
    private TextView[] mWeekdayButtons = new TextView[7];
    /**
     * Overwritten in onCreate with the locale's first day of the week.
     */
    private int mFirstDay = Calendar.MONDAY;
    /**
     * Weekday names indexed 0 to 6, one less than the Calendar day constant; buttons show their
     * first two characters.
     */
    private String[] mFilterWeekDayEntries;

    /**
     * Returns false at the first problem, after focusing the offending field: an existing title
     * error, an empty title, then the first empty title or note filter text. Otherwise it rebuilds
     * the selection strings if any filter changed, stores the list and clears the edited flag.
     */
    public boolean save() {

        if (mTitleEdit.getError() != null) {
            mTitleEdit.requestFocus();
            return false;
        }

        if (mTitleEdit.getText().toString().equals("")) {
            mTitleEdit.setError(mActivity.getString(R.string.titleempty));
            mTitleEdit.requestFocus();
            return false;
        }

        // Index i matches filterTitles because getView builds titleEditTexts in list order and
        // delete handlers remove the matching field.
        for (int i = 0; i < titleEditTexts.size(); i++) {
            if (titleEditTexts.get(i).getText() == null || titleEditTexts.get(i).getText().toString().length() == 0) {
                // The empty text is also written to the entry before refusing to save.
                mSmartList.filterTitles.get(i).setValue("");
                titleEditTexts.get(i).setError(mActivity.getString(R.string.titleempty));
                titleEditTexts.get(i).requestFocus();
                return false;
            }
        }

        for (int i = 0; i < noteEditTexts.size(); i++) {
            if (noteEditTexts.get(i).getText() == null || noteEditTexts.get(i).getText().toString().length() == 0) {
                mSmartList.filterNotes.get(i).setValue("");
                noteEditTexts.get(i).setError(mActivity.getString(R.string.titleempty));
                noteEditTexts.get(i).requestFocus();
                return false;
            }
        }

        // Selection strings are rebuilt only when a filter widget has set the edited flag;
        // otherwise the stored strings are kept as loaded.
        if (mSmartList.isEdited()) {
            saveFilterTitle();
            saveFilterDueDate();
            saveFilterTasklist();
            saveFilterAccount();
            saveFilterNote();
            saveFilterPriority();
            saveFilterWeekDay();
        }

        if (mEditMode) {
            ProviderWrapper.updateSmartlist(mActivity, mSmartList, true);
        } else {
            // A new list gets a random UUID id, no favorite mark and an empty owner account before
            // insert.
            mSmartList.setId(UUID.randomUUID().toString());
            mSmartList.setFavorite(false);
            mSmartList.setOwnerAccount("");
            ProviderWrapper.insertSmartlist(mActivity, mSmartList);
        }

        Toast.makeText(mActivity, R.string.savedsmart, Toast.LENGTH_SHORT).show();
        // Cleared after storing so a later save without filter changes skips rebuilding the
        // selections.
        mSmartList.setEdited(false);

        return true;
    }

    /**
     * Adapter with one item and one header per selected filter type; both ids are the position, so
     * every section has its own header. addFilterViews drives it directly.
     */
    class FilterAdapter extends BaseAdapter implements StickyListHeadersAdapter {


        @Override
        public int getCount() {
            return mSelectedFilters.size();
        }

        @Override
        public Object getItem(int position) {
            return mSelectedFilters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // getView does not return a row: it inflates one row per entry of the type, adds them
            // to parent and returns parent, ignoring convertView.
            String filterText = mSelectedFilters.get(position);

            if (filterText == null) {
                return parent;
            }

            // Title section: one text row per entry, each with an operand toggle, a method spinner
            // and a value field.
            if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_TITLE])) { // Title
                if (mSmartList.filterTitles != null) {

                    // Cleared before refilling because each rebuild creates new fields; stale ones
                    // would break save's index match with filterTitles.
                    titleEditTexts.clear();
                    // This section's toggles in row order, used to hide the new first row's toggle
                    // after a delete.
                    final ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();

                    for (int i = 0; i < mSmartList.filterTitles.size(); i++) {
                        final View listView = mInflater.inflate(R.layout.editsmartlistfragment_filtertitle, null);
                        parent.addView(listView);

                        final FilterTitle ft = mSmartList.filterTitles.get(i);

                        ToggleButton toggle = initToggleButton(listView, ft);

                        // Only rows after the first show their operand, matching saveFilterTitle,
                        // which ignores the first entry's operand.
                        if (i > 0) {
                            toggle.setVisibility(View.VISIBLE);
                        }

                        buttons.add(toggle);

                        // The spinner's adapter comes from the inflated layout and must be an
                        // ArrayAdapter for the cast below.
                        final Spinner spinner = listView.findViewById(R.id.edit_filter_method);
                        ((ArrayAdapter)spinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        EditText edittext = listView.findViewById(R.id.edit_filter_value);
                        // Set before the watcher is added, so restoring the stored text does not
                        // mark the list edited.
                        edittext.setText(ft.getValue());

                        edittext.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                ft.setValue(s.toString());
                                mSmartList.setEdited(true);
                            }
                        });

                        titleEditTexts.add(edittext);

                        // The stored method is used directly as the spinner index, and the
                        // listener writes the index back.
                        spinner.setSelection(ft.getMethod());

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                ft.setMethod(pos);
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Removes this entry by identity rather than index, so it stays correct
                        // after other rows are deleted. Deleting the last entry drops the whole
                        // section and rebuilds.
                        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
                            mSmartList.filterTitles.remove(ft);
                            parent.removeView(listView);

                            if (mSmartList.filterTitles.size() == 0) {
                                titleEditTexts.clear();
                                mSelectedFilters.remove(position);
                                addFilterViews();
                                mListAdapter.notifyDataSetChanged();

                            }

                            titleEditTexts.remove(edittext);

                            buttons.remove(toggle);

                            // Example: with rows A, B, C, deleting A leaves B first, so B's toggle
                            // is hidden because its operand is no longer used.
                            if (buttons.size() > 0) {
                                buttons.get(0).setVisibility(View.INVISIBLE);
                            }

                            notifyDataSetChanged();
                        });
                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_LIST])) { // Tasklist
                if (mSmartList.filterTasklists != null) {
                    for (int i = 0; i < mSmartList.filterTasklists.size(); i++) {
                        final View listView = mInflater.inflate(R.layout.editsmartlistfragment_filtertasklist, null);
                        parent.addView(listView);

                        final FilterTasklist ft = mSmartList.filterTasklists.get(i);

                        ToggleButton toggle = initToggleButton(listView, ft);
                        // The listener set by initToggleButton is removed, so changing this toggle
                        // writes nothing; the task-list builder ignores operands.
                        toggle.setOnCheckedChangeListener(null);
                        if (i > 0) {
                            toggle.setVisibility(View.VISIBLE);
                        }

                        final Spinner spinner = listView.findViewById(R.id.edit_filter_value);

                        // The spinner's data is allBizTaskLists, so spinner position j is task
                        // list j.
                        spinner.setAdapter(new TasklistSpinnerAdapter(mActivity, allBizTaskLists));

                        final String currentSelection = ft.getValue();

                        // Selects the list whose id matches the stored value; when none matches,
                        // the spinner keeps its default selection.
                        for (int j = 0; j < allBizTaskLists.length; j++) {
                            if (allBizTaskLists[j].getId().equals(currentSelection)) {
                                spinner.setSelection(j);
                                break;
                            }
                        }

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Stores the id, not the position, so the filter does not depend
                                // on list order.
                                ft.setValue(allBizTaskLists[pos].getId());
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });


                        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
                            mSmartList.filterTasklists.remove(ft);
                            parent.removeView(listView);
                            if (mSmartList.filterTasklists.size() == 0) {
                                mSelectedFilters.remove(position);
                                addFilterViews();
                                // The stored task-list selection is cleared at once when its last
                                // entry goes.
                                mSmartList.setFilterTasklist(null);

                                mListAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_DUEDATE])) { // DueDate
                if (mSmartList.filterDueDates != null) {

                    final ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();

                    for (int i = 0; i < mSmartList.filterDueDates.size(); i++) {
                        final View listView = mInflater.inflate(R.layout.editsmartlistfragment_filterduedate, null);
                        parent.addView(listView);

                        final FilterDueDate filterDueDate = mSmartList.filterDueDates.get(i);

                        ToggleButton toggle = initToggleButton(listView, filterDueDate);

                        if (i > 0) {
                            toggle.setVisibility(View.VISIBLE);
                        }

                        buttons.add(toggle);

                        final Spinner methodSpinner = listView.findViewById(R.id.edit_filter_method);
                        ((ArrayAdapter)methodSpinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // A method of -1 means there is no stored choice, so the spinner keeps its
                        // default.
                        if (filterDueDate.getMethod() != -1) {
                            methodSpinner.setSelection(filterDueDate.getMethod());
                        }

                        methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                filterDueDate.setMethod(pos);
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        final Spinner valueSpinner = listView.findViewById(R.id.edit_filter_value);
                        ((ArrayAdapter)valueSpinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        // The stored value is turned into a spinner index. Example: a value equal
                        // to filterDueDateValues[4] selects item 4, and picking item 6 stores
                        // filterDueDateValues[6]; this relies on the spinner's entries being in
                        // the same order as that array.
                        int pos = getPosOfValue((int)filterDueDate.getValue());

                        valueSpinner.setSelection(pos);

                        valueSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                filterDueDate.setValue(filterDueDateValues[pos]);
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Same delete flow as the title section, by identity, with the first
                        // remaining toggle hidden.
                        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
                            mSmartList.filterDueDates.remove(filterDueDate);
                            parent.removeView(listView);

                            if (mSmartList.filterDueDates.size() == 0) {
                                mSelectedFilters.remove(position);
                                addFilterViews();

                                mListAdapter.notifyDataSetChanged();
                            }

                            buttons.remove(toggle);

                            if (buttons.size() > 0) {
                                buttons.get(0).setVisibility(View.INVISIBLE);
                            }
                            notifyDataSetChanged();
                        });
                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_REMINDER])) { // Reminder

                View listView = mInflater.inflate(R.layout.editsmartlistfragment_simplefilter, null);
                parent.addView(listView);

                Spinner spinner = listView.findViewById(R.id.edit_filter_value);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.filter_reminder_entries, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                if (mSmartList.getFilterReminder() != null) {
                    int val = mSmartList.getFilterReminderValue();
                    // Negative stored values leave the spinner at its default.
                    if (val >= 0) {
                        spinner.setSelection(val);
                    }
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        mSmartList.setFilterReminderValue(pos);
                        mSmartList.setEdited(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                // Reminder and state rows use the shared handler, which also restores the type to
                // the dialog's choices.
                initDeleteButton(parent, listView, position, FilterUtils.TYPE_REMINDER);
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_STATE])) { // State

                View listView = mInflater.inflate(R.layout.editsmartlistfragment_simplefilter, null);
                parent.addView(listView);

                Spinner spinner = listView.findViewById(R.id.edit_filter_value);

                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.filter_state_entries, android.R.layout.simple_spinner_item);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);

                if (mSmartList.getFilterState() != null) {
                    String val = mSmartList.getFilterStateValue();
                    if (val.equals("completed")) {
                        spinner.setSelection(0);
                    } else if (val.equals("needsAction")) {
                        spinner.setSelection(1);
                    }
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        if (pos == 0) {
                            mSmartList.setFilterStateValue("completed");
                        } else if (pos == 1) {
                            mSmartList.setFilterStateValue("needsAction");
                        }
                        mSmartList.setEdited(true);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });
                initDeleteButton(parent, listView, position, FilterUtils.TYPE_STATE);
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_ACCOUNT])) { // Account
                if (mSmartList.filterAccounts != null) {
                    for (int i = 0; i < mSmartList.filterAccounts.size(); i++) {
                        final View listView = mInflater.inflate(R.layout.editsmartlistfragment_filtertasklist, null);
                        parent.addView(listView);

                        final FilterTasklist ft = mSmartList.filterAccounts.get(i);

                        ToggleButton toggle = initToggleButton(listView, ft);
                        toggle.setOnCheckedChangeListener(null);
                        if (i > 0) {
                            toggle.setVisibility(View.VISIBLE);
                        }

                        Spinner spinner = listView.findViewById(R.id.edit_filter_value);

                        // The last argument is true when the activity's theme is not light.
                        spinner.setAdapter(new AccountSpinnerAdapter(mActivity, allBizAccounts, !mActivity.isThemeLight()));

                        String currentSelection = ft.getValue();

                        for (int j = 0; j < allBizAccounts.length; j++) {
                            if (allBizAccounts[j].getId().equals(currentSelection)) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                ft.setValue(allBizAccounts[pos].getId());
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
                            mSmartList.filterAccounts.remove(ft);
                            parent.removeView(listView);

                            if (mSmartList.filterAccounts.size() == 0) {
                                mSelectedFilters.remove(position);
                                addFilterViews();
                                mListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_NOTES])) { // Notes
                if (mSmartList.filterNotes != null) {

                    // Cleared before refilling so noteEditTexts keeps matching filterNotes one to
                    // one.
                    noteEditTexts.clear();
                    final ArrayList<ToggleButton> buttons = new ArrayList<ToggleButton>();

                    for (int i = 0; i < mSmartList.filterNotes.size(); i++) {
                        final View listView = mInflater.inflate(R.layout.editsmartlistfragment_filtertitle, null);
                        parent.addView(listView);

                        final FilterTitle ft = mSmartList.filterNotes.get(i);

                        ToggleButton toggle = initToggleButton(listView, ft);

                        if (i > 0) {
                            toggle.setVisibility(View.VISIBLE);
                        }

                        buttons.add(toggle);

                        Spinner spinner = listView.findViewById(R.id.edit_filter_method);

                        EditText edittext = listView.findViewById(R.id.edit_filter_value);
                        edittext.setText(ft.getValue());

                        edittext.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                ft.setValue(s.toString());
                                mSmartList.setEdited(true);
                            }
                        });

                        noteEditTexts.add(edittext);

                        spinner.setSelection(ft.getMethod());

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                ft.setMethod(pos);
                                mSmartList.setEdited(true);
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {
                            }
                        });

                        // Deletes by identity; when the last note entry goes, the section is
                        // dropped and noteEditTexts is emptied so save does not check removed
                        // fields.
                        listView.findViewById(R.id.edit_delete_filter).setOnClickListener(view -> {
                            mSmartList.filterNotes.remove(ft);
                            parent.removeView(listView);

                            if (mSmartList.filterNotes.size() == 0) {
                                noteEditTexts.clear();
                                mSelectedFilters.remove(position);
                                addFilterViews();

                                mListAdapter.notifyDataSetChanged();
                            }

                            noteEditTexts.remove(edittext);

                            buttons.remove(toggle);

                            if (buttons.size() > 0) {
                                buttons.get(0).setVisibility(View.INVISIBLE);
                            }

                            notifyDataSetChanged();
                        });
                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_PRIORITY])) { // Priority
                View listView = mInflater.inflate(R.layout.editsmartlistfragment_filterpriority, null);
                parent.addView(listView);

                PriorityButtons buttonHolder = listView.findViewById(R.id.edit_prioritybutton_holder);
                buttonHolder.useSingleChoiceMode(false);
                // Every change rebuilds filterPriorities from all checked priorities as OR/EQUAL
                // entries; unchecking all leaves an empty but non-null list, so the section stays.
                buttonHolder.setOnPriorityChangedListener((selectedPriority, allCheckedPriorities) -> {
                    if (allCheckedPriorities != null && allCheckedPriorities.size() > 0) {
                        mSmartList.filterPriorities = new ArrayList<>();
                        for (int i = 0; i < allCheckedPriorities.size(); i++) {
                            FilterDueDate dueDate = new FilterDueDate(Operand.OR, MethodDueDate.EQUAL, allCheckedPriorities.get(i));
                            mSmartList.filterPriorities.add(dueDate);
                        }
                    } else {
                        if (mSmartList.filterPriorities != null) {
                            mSmartList.filterPriorities.clear();
                        }
                    }
                    mSmartList.setEdited(true);
                });

                // Restores the checked state from the stored entries after the listener is set.
                if (mSmartList.filterPriorities != null) {
                    for (int i = 0; i < mSmartList.filterPriorities.size(); i++) {
                        buttonHolder.setSingleButtonEnabled((int) mSmartList.filterPriorities.get(i).getValue());
                    }
                }
            } else if (filterText.equals(smartlistFilterTypes[FilterUtils.TYPE_WEEKDAY])) { // WeekDay
                View listView = mInflater.inflate(R.layout.editsmartlistfragment_filterweekday, null);
                parent.addView(listView);

                LinearLayout buttonHolder = listView.findViewById(R.id.edit_weekdaybutton_holder);

                for (int i = 0; i < 7; i++) {
                    // Zero-based name index of the day in slot i. Example: with mFirstDay 2, slot
                    // 0 gives 1 and slot 6 gives 0; mFirstDay is at least 1, so the sum is never
                    // negative.
                    int day = (mFirstDay + i- 1) % 7;

                    ViewGroup button = (ViewGroup) mInflater.inflate(R.layout.editsmartlistfragment_filterweekday_button, buttonHolder, false);
                    mWeekdayButtons[i] = button.findViewById(R.id.btn_weekday);
                    mWeekdayButtons[i].setText(mFilterWeekDayEntries[day].substring(0,2));
                    // Every button starts unselected; stored days are applied after the loop.
                    mWeekdayButtons[i].setEnabled(false);
                    buttonHolder.addView(button);

                    final int d = i;
                    // Each click flips one button, then rebuilds filterWeekDays from all seven
                    // buttons, so the list always mirrors the buttons.
                    button.setOnClickListener(view -> {
                        if (mWeekdayButtons[d].isEnabled()) {
                            mWeekdayButtons[d].setEnabled(false);
                        } else {
                            mWeekdayButtons[d].setEnabled(true);
                        }

                        mSmartList.filterWeekDays = new ArrayList<>();

                        for (int j = 0; j < 7; j++) {
                            if (mWeekdayButtons[j].isEnabled()) {
                                // The stored value is the Calendar.DAY_OF_WEEK (1 to 7) of the entry
                                // shown on that button, one more than its index. With mFirstDay 2,
                                // slot 0 stores 2, slot 5 stores 7 and slot 6 stores 1.
                                int dayOfWeek = (mFirstDay + j - 1) % 7 + 1;
                                FilterWeekDay filterWeekDay = new FilterWeekDay(dayOfWeek);
                                mSmartList.filterWeekDays.add(filterWeekDay);
                            }
                        }

                        mSmartList.setEdited(true);
                    });
                }

                if (mSmartList.filterWeekDays != null) {
                    for (int i = 0; i < mSmartList.filterWeekDays.size(); i++) {
                        // Inverse of the slot-to-day mapping. Example: with mFirstDay 2, day 1
                        // gives (1 - 2 + 7) % 7 = 6 and day 2 gives slot 0.
                        int index = (mSmartList.filterWeekDays.get(i).getValue() - mFirstDay + 7) % 7;
                        mWeekdayButtons[index].setEnabled(true);
                    }
                }

            }

            return parent;
        }

        /**
         * Shows the section's type name, inflating a new header when none is passed, which
         * addFilterViews always does.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            View headerView = convertView;

            if (headerView == null) {
                headerView = mInflater.inflate(R.layout.editsmartlistfragment_header, null);
            }

            String text = mSelectedFilters.get(position);

            // The type name equal to R.string.weekday is shown as R.string.filter_weekday in the
            // header.
            if (text.equals(mActivity.getResources().getString(R.string.weekday))) {
                text = mActivity.getResources().getString(R.string.filter_weekday);
            }

            TextView txt = headerView.findViewById(R.id.text);
            txt.setText(text);

            return headerView;
        }

        /**
         * Each section gets its own header because the header id is the position itself.
         */
        @Override
        public long getHeaderId(int position) {
            return position;
        }

    }
}
