/*
 * Loads the tasks of one task list, one smart list or one search query through a cursor loader
 * with id 0, turns the rows into BizTask objects and shows them in a draggable list when sorted by
 * manual order, otherwise in a list with sticky headers, or in an empty view when there are none.
 * The mode field is shared with three action mode callbacks (selection actions, trash, quick add);
 * every change of mode calls setSortMode, which recomputes the effective sort and restarts the
 * loader. onCreate must run first: it reads the arguments and sort preferences, then
 * onActivityCreated wires both lists to one adapter and starts the loader. Checked tasks, the
 * quick-add target list and the quick-add draft task are written to the saved state as Gson JSON
 * and read back in onActivityCreated, so an action mode resumes after a rotation.
 */
package com.welmerel.biztasks.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.widget.DatePickerDialogFragment;
import com.welmerel.biztasks.widget.TasklistSpinnerAdapter;
import com.google.gson.reflect.TypeToken;
import com.mobeta.android.dslv.DragSortListView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import net.simonvt.messagebar.MessageBar;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the item click and long-click listener for both lists and as the loader callbacks. It
 * also receives selection, sort, spinner, fill and search events from the hosting
 * TaskListActivity.
 */
public class TaskListFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, TaskListActivity.SelectionChangeListener, TaskListActivity.SearchChangeListener {

    /**
     * Stored as the per-list saved sort to mean "follow the settings sort"; dialog position 0 maps
     * to it.
     */
    public static final int SORT_DEFAULT = -1;

    /**
     * These values are written to preferences and passed to the loader. SORT_ORDER is the only one
     * that shows the draggable list and makes the move left and right actions visible.
     */
    public static final int SORT_DATE = 0;
    public static final int SORT_DATE_REVERSED = 1;
    public static final int SORT_ORDER = 2;
    public static final int SORT_ALPHABETIC = 3;
    public static final int SORT_PRIORITY = 4;

    /**
     * These strings serve only as Bundle keys: newInstance writes them and onCreate reads them
     * back.
     */
    protected static final String SMART_ARGUMENT = "whether this is a smart list";

    protected static final String LISTID_ARGUMENT = "idoflisttoshow";

    protected static final String SEARCH_ARGUMENT = "whether this fragment displays searchresults";

    /**
     * Saved-state key whose value is the JSON array of mCheckedTasks.
     */
    protected static final String CHECKED_TASK = "checkedtaskfromactionmode";

    /**
     * Decides which action mode callback startActionMode opens, what a click does and which branch
     * setSortMode takes; it is saved and restored across rotations.
     */
    protected ViewMode mViewMode; //for quickadd and trash

    /**
     * Used for the non-smart query and as the suffix of the per-list sort preference key.
     */
    protected String mListId;

    /**
     * Non-null means a smart list; it then also selects the smart sort setting and shows the list
     * chooser in quick add.
     */
    protected String mSmart;

    /**
     * Non-null means search results; onSearchChange replaces it and reloads.
     */
    protected String mSearch;

    protected TaskListAdapter mListAdapter;

    protected DragSortListView mDragSortListView;

    protected StickyListHeadersListView mStickyHeadersListView;

    protected View mEmptyView;

    protected TaskListActivity mActivity;

    /**
     * The sort actually handed to the loader, assigned only in setSortMode.
     */
    protected int mRealSortMode;

    /**
     * SORT_DEFAULT while the list follows the settings; otherwise the per-list choice from the
     * sort dialog.
     */
    protected int mSavedSortMode; //retrieved from saved preferences if always sorted

    protected int mSettingsSortMode; //retrieved from settings

    /**
     * The tasks last shown; deleteCheckedTasks, subtask placement and "restore all" or "empty all"
     * in trash read it.
     */
    public List<BizTask> mTasks = new ArrayList<>();

    /**
     * In quick add this holds at most one top-level task, which becomes the parent of new tasks.
     */
    public ArrayList<BizTask> mCheckedTasks = new ArrayList<>();

    private SharedPreferences mSharedPreferences;

    /**
     * "bot" makes the list scroll to its last row after a quick add; any other value scrolls to
     * the first row.
     */
    private String mDefaultNewPosition;

    /**
     * Set by addNewQuickTask and consumed once by the next onLoadFinished.
     */
    private boolean mScrollToPositionAfterQuickAdd;

    /**
     * Row index just after the parent or its last child where a new subtask is expected, or -1
     * when the new task is top level.
     */
    private int mNewSubTaskPosition = -1;

    private EditText mQuickaddEditText;

    /**
     * True after state was restored; the next clearCheckedTasks and quick-add teardown keep their
     * data once instead of wiping it.
     */
    private boolean mAfterOrientationChange; //indicates that there was a rotation, needed for action mode restore

    /**
     * Target list for quick-added tasks, chosen in initQuickaddBar or the list chooser.
     */
    private BizTaskList mTaskListToQuickaddTasksTo = null;

    /**
     * Draft task whose due date and reminder are prepared before a title is typed; the same object
     * is reused for each insert.
     */
    private BizTask mBizTaskToQuickadd = null;

    /**
     * Tasks held back while the drawer is open, until onFill hands them over.
     */
    public List<BizTask> mTasksToDisplay;

    /**
     * Whichever list is currently visible, or null while the empty view is shown.
     */
    protected View mListView;

    /**
     * Any argument may be null; onCreate treats a non-null search as search mode first, then a
     * non-null smart value as a smart list.
     */
    public static TaskListFragment newInstance(String listId, String smart, String search) {
        Bundle args = new Bundle();
        args.putString(LISTID_ARGUMENT, listId);
        args.putString(SMART_ARGUMENT, smart);
        args.putString(SEARCH_ARGUMENT, search);
        TaskListFragment f = new TaskListFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast makes this fragment usable only inside a TaskListActivity.
        mActivity = (TaskListActivity) getActivity();

        if (getArguments() != null) {
            mListId = getArguments().getString(LISTID_ARGUMENT);
            mSmart = getArguments().getString(SMART_ARGUMENT);
            mSearch = getArguments().getString(SEARCH_ARGUMENT);
        }

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mDefaultNewPosition = mSharedPreferences.getString("positiondefault", "bot");

        // Search results get no options menu and a fixed date sort, and they listen for new search
        // text instead of reading a per-list sort.
        if (mSearch != null) {
            setHasOptionsMenu(false);
            mActivity.registerSearchChangeListener(this);
            mSavedSortMode = SORT_DATE;
            mSettingsSortMode = SORT_DATE;
        } else {
            setHasOptionsMenu(true);
            // The key is "sortmode" plus the list id, so each list keeps its own choice; for
            // example a list id "work" reads "sortmodework".
            mSavedSortMode = mSharedPreferences.getInt("sortmode" + mListId, SORT_DEFAULT);

            if (mSmart != null) {
                mSettingsSortMode = mSharedPreferences.getInt("pref_smart_sortmode", SORT_DATE); //default date
            } else {
                mSettingsSortMode = mSharedPreferences.getInt("pref_sortmode", SORT_ORDER);
            }
        }

        // Paired with the unregister call in onDestroy.
        mActivity.registerSelectionChangeListener(this);

        // Starts as NORMAL; a saved state read in onActivityCreated may replace it.
        mViewMode = ViewMode.NORMAL;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tasklistfragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each saved JSON string is read back with Gson. The TypeToken carries the generic type so
        // the list elements come back as BizTask objects.
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString(CHECKED_TASK);
            if (json != null) {
                Type type = new TypeToken<ArrayList<BizTask>>() {
                }.getType();
                mCheckedTasks = GsonSingleton.get().fromJson(json, type);
            }

            json = savedInstanceState.getString("mTaskListToQuickaddTasksTo");
            if (json != null) {
                Type type = new TypeToken<BizTaskList>() {
                }.getType();
                mTaskListToQuickaddTasksTo = GsonSingleton.get().fromJson(json, type);
            }

            json = savedInstanceState.getString("mBizTaskToQuickadd");
            if (json != null) {
                Type type = new TypeToken<BizTask>() {
                }.getType();
                mBizTaskToQuickadd = GsonSingleton.get().fromJson(json, type);
            }

            mViewMode = (ViewMode) savedInstanceState.getSerializable("viewmode");
            // Marks the restore so that the teardown of the old action mode keeps the restored
            // selection and quick-add data.
            mAfterOrientationChange = true;

            // A search typed before the rotation overrides the search argument.
            mSearch = savedInstanceState.getString("searchquery");
        }

        // One adapter feeds both lists, so switching the visible list needs no new adapter.
        mListAdapter = new TaskListAdapter(mActivity, this);

        mDragSortListView = getView().findViewById(R.id.list_drag);

        mDragSortListView.setOnItemClickListener(this);
        mDragSortListView.setOnItemLongClickListener(this);

        // One controller serves as float view manager and as touch, drag and drop listener for the
        // draggable list.
        TaskListDragController dragController = new TaskListDragController(mDragSortListView, mListAdapter, mActivity);
        mDragSortListView.setFloatViewManager(dragController);
        mDragSortListView.setOnTouchListener(dragController);
        mDragSortListView.setDragListener(dragController);
        mDragSortListView.setDropListener(dragController);
        mDragSortListView.setAdapter(mListAdapter);

        mStickyHeadersListView = getView().findViewById(R.id.list_sticky);

        mStickyHeadersListView.setDrawingListUnderStickyHeader(false);
        mStickyHeadersListView.setAreHeadersSticky(true);
        mStickyHeadersListView.setOnItemClickListener(this);
        mStickyHeadersListView.setOnItemLongClickListener(this);
        mStickyHeadersListView.setAdapter(mListAdapter);

        mEmptyView = getView().findViewById(android.R.id.empty);

        // Computes mRealSortMode without restarting, because initLoader on the next line creates
        // the loader with that value.
        setSortMode(false);
        getLoaderManager().initLoader(0, null, this);
    }


    /**
     * Called by onLoadFinished only when the effective sort is SORT_ORDER.
     */
    private void setupDragListView() {
        mStickyHeadersListView.setVisibility(View.GONE);
        mDragSortListView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mListView = mDragSortListView;
        mListAdapter.setTasks(mTasks);
        mListAdapter.notifyDataSetChanged();
    }

    private void setupStickyHeadersListView() {
        mStickyHeadersListView.setVisibility(View.VISIBLE);
        mDragSortListView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mListView = mStickyHeadersListView;
        mListAdapter.setTasks(mTasks);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Hands the adapter null tasks and skips the notify, since neither list is visible.
     */
    private void setupEmptyView() {
        mEmptyView.setVisibility(View.VISIBLE);
        mStickyHeadersListView.setVisibility(View.GONE);
        mDragSortListView.setVisibility(View.GONE);
        mListView = null;
        mListAdapter.setTasks(null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mListAdapter != null) {
            savedInstanceState.putString(CHECKED_TASK, GsonSingleton.get().toJson(mCheckedTasks));
        }
        savedInstanceState.putSerializable("viewmode", mViewMode);
        savedInstanceState.putString("searchquery", mSearch);
        if (mTaskListToQuickaddTasksTo != null) {
            savedInstanceState.putString("mTaskListToQuickaddTasksTo", GsonSingleton.get().toJson(mTaskListToQuickaddTasksTo));
        }
        if (mBizTaskToQuickadd != null) {
            savedInstanceState.putString("mBizTaskToQuickadd", GsonSingleton.get().toJson(mBizTaskToQuickadd));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity.unregisterSelectionChangeListener(this);

        // Mirrors the search listener registration made in onCreate for search mode.
        if (mSearch != null) {
            mActivity.unregisterSearchChangeListener(this);
        }
    }

    @Override
    public void onSelectionChange() {
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSortChange() {
        if (mSmart != null) {
            mSettingsSortMode = mSharedPreferences.getInt("pref_smart_sortmode", SORT_DATE);
        } else {
            mSettingsSortMode = mSharedPreferences.getInt("pref_sortmode", SORT_ORDER);
        }

        if (mSavedSortMode == SORT_DEFAULT) {
            //if it's sorted acc. to settings, then update the loader
            setSortMode(true);
        }
    }

    @Override
    public void onSpinnerChange() {
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onFill() {
        if (mTasksToDisplay != null) {
            List<BizTask> tasksCopy = mTasksToDisplay;
            mTasksToDisplay = null;
            onLoadFinished(tasksCopy);
        }
    }

    @Override
    public void onSearchChange(String text) {
        // The loader manager is used only while the fragment is attached.
        if (isAdded()) {
            mSearch = text;
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BizTask clickedItem = (BizTask) mListAdapter.getItem(position);

        if (mActivity.isActionModeActive()) {
            switch (mViewMode) {
                case TRASH:
                case ACTION:
                    addCheckedTask(clickedItem);
                    break;
                case QUICKADD:
                    addCheckedTask(clickedItem);
                    break;
                case NORMAL:
                default:
                    break;
            }
        } else {
            mActivity.removeDetail(true);
            mActivity.showTask(clickedItem);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        BizTask clickedItem = (BizTask) mListAdapter.getItem(position);

        if (mActivity.isActionModeActive()) {
            switch (mViewMode) {
                case TRASH:
                case ACTION:
                    addCheckedTask(clickedItem);
                    break;
                case QUICKADD:
                    addCheckedTask(clickedItem);
                    break;
                case NORMAL:
                default:
                    break;
            }
        } else {
            mActivity.removeDetail(true);
            startActionMode(clickedItem);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tasklistfragment, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (menu != null) {
            // These items are hidden while the activity is searching or the drawer is open.
            boolean showOption = !mActivity.mSearch && !mActivity.isDrawerOpen();

            menu.findItem(R.id.newtask).setVisible(showOption);
            menu.findItem(R.id.sort).setVisible(showOption);
            menu.findItem(R.id.clear).setVisible(showOption);
            menu.findItem(R.id.viewcleared).setVisible(showOption);
            menu.findItem(R.id.quickaddtasks).setVisible(showOption);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The new task is prefilled with the current list id before the edit screen opens.
        if (itemId == R.id.newtask) {
            BizTask task = new BizTask();
            task.setTaskListId(mListId);
            startActivity(EditTaskActivity.getIntent(mActivity, task));
            return true;
        }

        if (itemId == R.id.sort) {
            showSortDialog();
            return true;
        }

        if (itemId == R.id.clear) {
            // Moves every completed task in the list to the trash, regardless of the selection.
            if (mListAdapter != null && mListAdapter.getTasks() != null) {
                deleteCheckedTasks();
            }
            return true;
        }
        if (itemId == R.id.viewcleared) {
            mViewMode = ViewMode.TRASH;
            startActionMode();
            return true;
        }
        if (itemId == R.id.quickaddtasks) {
            mViewMode = ViewMode.QUICKADD;
            mActivity.removeDetail(true);
            startActionMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Option 0 is the "default" entry and gets the settings sort name appended; for example, with
     * settings SORT_ORDER it reads options[0] + " (" + options[5] + ")". The preselected row comes
     * from the saved sort, so SORT_DEFAULT preselects row 0.
     */
    private void showSortDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.menu_sort);

        int listRes;

        if (mSmart != null) {
            listRes = R.array.menu_sort_options_smart;
        } else {
            listRes = R.array.menu_sort_options;
        }

        String[] options = getResources().getStringArray(listRes);
        String sortByDefault = options[getPositionForSort(mSettingsSortMode, mSmart != null)];

        options[0] = options[0] + " (" + sortByDefault + ")";

        builder.setSingleChoiceItems(options, getPositionForSort(mSavedSortMode, mSmart != null), (dialog, which) -> {
            int oldsortmode = mSavedSortMode;
            int sortForPosition = getSortForPosition(which);

            // Only a changed choice is applied, reloaded and persisted under the same per-list key
            // that onCreate reads.
            if (sortForPosition != oldsortmode) { //sorting option has changed
                mSavedSortMode = sortForPosition;
                setSortMode(true);

                PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                        .putInt("sortmode" + mListId, mSavedSortMode).commit();
            }
            dialog.dismiss();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Trash always sorts by date. Quick add on a normal list uses manual order, while quick add on
     * a smart list keeps the previous mRealSortMode. Otherwise the per-list choice wins unless it
     * is SORT_DEFAULT: saved -1 with settings 4 gives 4, and saved 3 gives 3.
     */
    private void setSortMode(boolean updateLoader) {
        switch (mViewMode) {
            case QUICKADD:
                if (mSmart == null) {
                    mRealSortMode = SORT_ORDER;
                }
                break;
            case TRASH:
                mRealSortMode = SORT_DATE;
                break;
            case NORMAL:
            case ACTION:
            default:
                if (mSavedSortMode == SORT_DEFAULT) {
                    mRealSortMode = mSettingsSortMode;
                } else {
                    mRealSortMode = mSavedSortMode;
                }
                break;
        }


        if (updateLoader) {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    /**
     * NORMAL opens nothing, which lets onLoadFinished call this unconditionally after every load.
     */
    public void startActionMode() {
        switch (mViewMode) {
            case TRASH:
                mActivity.startSupportActionMode(mActionModeTrashCallback);
                break;
            case QUICKADD:
                mActivity.startSupportActionMode(mQuickAddModeCallback);
                break;
            case ACTION:
                mActivity.startSupportActionMode(mActionModeCallback);
                break;
            case NORMAL:
            default:
                break;
        }
    }

    /**
     * The mode is set before the start so that the ACTION callback is chosen; the task is checked
     * afterwards.
     */
    public void startActionMode(BizTask task) {
        mViewMode = ViewMode.ACTION;
        startActionMode();
        addCheckedTask(task);
    }

    /**
     * Toggles a task. In quick add the selection is replaced and only a top-level task (no parent)
     * is kept, with the hint switched to the subtask wording; clicking a subtask just clears the
     * selection. This relies on mQuickaddEditText and mTaskListToQuickaddTasksTo having been set
     * by initQuickaddBar. Removing the last task in ACTION mode ends the mode and returns before
     * the redraw.
     */
    public void addCheckedTask(BizTask task) {
        if (!mCheckedTasks.contains(task)) {
            if (mViewMode == ViewMode.QUICKADD) {
                mCheckedTasks.clear();
                if (task.getParentId() == null) { //only allow one top-level task
                    mCheckedTasks.add(task);
                    mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint_sub), mTaskListToQuickaddTasksTo.getTitle()));
                } else {
                    mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint), mTaskListToQuickaddTasksTo.getTitle()));
                }
            } else {
                mCheckedTasks.add(task);
            }
        } else {
            mCheckedTasks.remove(task);
            if (mViewMode == ViewMode.QUICKADD) { //remove top-level task
                mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint), mTaskListToQuickaddTasksTo.getTitle()));
            }

            if (mCheckedTasks.size() == 0 && mViewMode == ViewMode.ACTION) {
                //finish action mode after removing last item
                mActivity.finishActionModeIfRunning();
                return;
            }
        }
        mActivity.invalidateActionMode();
        mListAdapter.notifyDataSetChanged();
    }

    public void clearCheckedTasks() {
        // The first call after a state restore keeps the restored selection and only resets the
        // flag; later calls clear it.
        if (!mAfterOrientationChange) {
            mCheckedTasks.clear();
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
        mAfterOrientationChange = false;
    }

    /**
     * Ignored outside quick add or before a draft exists; the reminder is recomputed for the new
     * due date.
     */
    public void setQuickaddDue(long due, int weekDay) {
        if (mViewMode != ViewMode.QUICKADD || mBizTaskToQuickadd == null) {
            return;
        }
        mBizTaskToQuickadd.setDue(due);
        mBizTaskToQuickadd.setDueWeekDay(weekDay);
        setQuickaddReminder();
    }

    /**
     * A stored time of -1 means no default reminder; the time is still written, but the days and
     * reminder are set only otherwise.
     */
    protected void setQuickaddReminder() {
        int newtime = mSharedPreferences.getInt("rem_deftime", -1);
        mBizTaskToQuickadd.setTime(newtime);

        if (newtime != -1) {
            // The days preference is stored as a string and parsed here, so a non-numeric value
            // throws NumberFormatException.
            int reminderDaysBefore = Integer.parseInt(mSharedPreferences.getString("rem_defdays", "-1000"));
            mBizTaskToQuickadd.setReminderDaysBefore(reminderDaysBefore);

            mBizTaskToQuickadd.setReminder(EditTaskFragment.calculateReminder(mBizTaskToQuickadd.getDue(), newtime, reminderDaysBefore));
        }
    }

    /**
     * Collects tasks whose status equals "completed" from mTasks, not from mCheckedTasks, and
     * passes them to delete.
     */
    public void deleteCheckedTasks() {
        ArrayList<BizTask> completedTasks = new ArrayList<>();

        if (mTasks != null) {
            for (BizTask task : mTasks) {
                if (task.getStatus().equals("completed")) {
                    completedTasks.add(task);
                }
            }
            delete(completedTasks.toArray(new BizTask[completedTasks.size()]));
        }
    }

    /**
     * Moves each task to the trash, then sends a single change notification for the whole batch.
     */
    private void delete(BizTask[] tasks) {
        for (BizTask task : tasks) {
            ProviderWrapper.moveToTrash(mActivity, task, true, true);
        }
        ProviderWrapper.notifyChangeTasks(mActivity);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (mSearch != null) {
            return ProviderQueryWrapper.getSearchTasksCursorLoader(mActivity, mRealSortMode, mSearch);
        } else if (mSmart != null) {
            return ProviderQueryWrapper.getSmartCursorLoader(mActivity, mSmart, mActivity.mSelectedDisplayMode, mRealSortMode, mViewMode != ViewMode.TRASH);
        } else {
            return ProviderQueryWrapper.getTasksByListCursorLoader(mActivity, mListId, mActivity.mSelectedDisplayMode, mRealSortMode, mViewMode != ViewMode.TRASH);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is positioned on its first row before conversion.
        data.moveToFirst();
        onLoadFinished(ModelCursorTransformer.cursorToTasks(data, null));
    }

    /**
     * While the drawer is open the result is parked and the adapter emptied, and onFill replays it
     * later. Otherwise the view is chosen: no tasks gives the empty view, SORT_ORDER the draggable
     * list, any other sort the sticky list.
     */
    private void onLoadFinished(List<BizTask> tasks) {
        if (mActivity.isDrawerOpen()) {
            mTasksToDisplay = tasks;
            mListAdapter.setTasks(null);
        } else {
            mTasks = tasks;
            if (mTasks.size() == 0) {
                setupEmptyView();
            } else {
                if (mRealSortMode == SORT_ORDER) {
                    setupDragListView();
                } else {
                    setupStickyHeadersListView();
                }
            }
            // Starting the action mode here reopens the mode restored after a rotation; if one is
            // already running, only its menu is refreshed.
            if (!mActivity.isActionModeActive()) {
                startActionMode();
            } else {
                mActivity.invalidateActionMode();
            }

            // After a quick add the list scrolls once: to the subtask row when known, else to the
            // end or start per the position preference; for example, with "bot" and 12 rows it
            // scrolls to row 11.
            if (mScrollToPositionAfterQuickAdd) {
                if (mNewSubTaskPosition != -1) {
                    scrollListViewToPosition(mNewSubTaskPosition);
                } else {
                    if (mDefaultNewPosition.equals("bot")) {
                        scrollListViewToPosition(mListAdapter.getCount() - 1);
                    } else {
                        scrollListViewToPosition(0);
                    }
                }
                mScrollToPositionAfterQuickAdd = false;
                mNewSubTaskPosition = -1;
            }
        }
    }

    private void scrollListViewToPosition(int position) {
        if (mListView != null) {
            // mListView is typed as View, so it is cast to whichever list type is showing.
            if (mListView instanceof DragSortListView) {
                ((DragSortListView) mListView).smoothScrollToPosition(position);
            } else if (mListView instanceof StickyListHeadersListView) {
                ((StickyListHeadersListView) mListView).smoothScrollToPosition(position);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Maps a sort constant to its row in the sort dialog; for example SORT_DATE (0) gives row 1
     * and SORT_ORDER (2) gives row 5. SORT_DEFAULT and unknown values fall to row 0, the "default"
     * entry.
     */
    public static int getPositionForSort(int sort, boolean smartlist) {
        switch (sort) {
            case TaskListFragment.SORT_DATE:
                return 1;
            case TaskListFragment.SORT_DATE_REVERSED:
                return 2;
            case TaskListFragment.SORT_ALPHABETIC:
                return 3;
            case TaskListFragment.SORT_PRIORITY:
                return 4;
            case TaskListFragment.SORT_ORDER:
                return 5;
            default:
                return 0; //this should not happen
        }
    }

    /**
     * Inverse of getPositionForSort for rows 0 to 5; any other row gives SORT_DATE.
     */
    public static int getSortForPosition(int position) {
        switch (position) {
            case 0:
                return TaskListFragment.SORT_DEFAULT;
            case 1:
                return TaskListFragment.SORT_DATE;
            case 2:
                return TaskListFragment.SORT_DATE_REVERSED;
            case 3:
                return TaskListFragment.SORT_ALPHABETIC;
            case 4:
                return TaskListFragment.SORT_PRIORITY;
            case 5:
                return TaskListFragment.SORT_ORDER;
            default:
                return TaskListFragment.SORT_DATE;
        }
    }

    /**
     * Quick-add mode: shows an input bar above the list and inserts a task, or a subtask of the
     * one checked top-level task, each time a title is submitted.
     */
    protected ActionMode.Callback mQuickAddModeCallback = new ActionMode.Callback() {
        private LinearLayout qQuickAddBar;

        private BizTaskList[] qTaskLists = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is set before setSortMode so that the quick-add branch picks the sort and
            // the loader restarts with it.
            mViewMode = ViewMode.QUICKADD;
            setSortMode(true);
            initQuickaddBar();
            showQuickaddBar();
            mActivity.getMenuInflater().inflate(R.menu.tasklistfragment_qam, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The list chooser is offered only for smart lists, where the current list cannot
            // serve as the target.
            menu.findItem(R.id.choose_list).setVisible(mSmart != null);
            menu.findItem(R.id.choose_date);
            menu.findItem(R.id.newtask);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.choose_list) {
                showQuickaddListChooser();
            } else if (item.getItemId() == R.id.choose_date) {
                (new DatePickerDialogFragment(R.string.title, Long.valueOf(mBizTaskToQuickadd.getDue()))).show(mActivity.getSupportFragmentManager(), "dialog42");
            } else if (item.getItemId() == R.id.newtask) {
                addNewQuickTask(mQuickaddEditText.getText().toString());
            }
            return false;
        }

        // The flag is checked before clearCheckedTasks, because that call resets
        // mAfterOrientationChange; after a rotation the target list and draft survive for the
        // restored mode.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (!mAfterOrientationChange) { //stays on
                mTaskListToQuickaddTasksTo = null;
                mBizTaskToQuickadd = null;
            }
            clearCheckedTasks();
            hideQuickaddBar();
            mActivity.removeActionMode();
            mViewMode = ViewMode.NORMAL;
            // Back in NORMAL the sort falls back to the saved or settings value and the list
            // reloads.
            setSortMode(true);
        }

        // Resolves the target list in order: a restored one; else, with no default preference and
        // a normal list, the current list; else the list named by the preference; failing all of
        // these, a list read from the all-lists cursor. It then loads all lists for the chooser
        // and creates the draft task when none exists.
        private void initQuickaddBar() {
            qQuickAddBar = getView().findViewById(R.id.quickaddbar);
            mQuickaddEditText = qQuickAddBar.findViewById(R.id.quickadd_title);
            // Submitting with the keyboard's Done action adds the task; the listener returns true
            // for every action, so the keyboard handles none itself.
            mQuickaddEditText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addNewQuickTask(mQuickaddEditText.getText().toString());
                }
                return true;
            });

            if (mTaskListToQuickaddTasksTo == null) {
                String defaultTasklistId = mSharedPreferences.getString("tasklistdefault", "");

                boolean defaultListNotSpecified = defaultTasklistId.equals("");

                if (defaultListNotSpecified && mSmart == null) {
                    //use current list as default
                    Cursor cursor = ProviderQueryWrapper.getTasklistCursor(mActivity, mListId);
                    if (cursor.moveToFirst()) {
                        mTaskListToQuickaddTasksTo = ModelCursorTransformer.cursorToTasklist(cursor);
                    }
                    cursor.close();
                } else if (!defaultListNotSpecified) {
                    Cursor cursor = ProviderQueryWrapper.getTasklistCursor(mActivity, defaultTasklistId);
                    if (cursor.moveToFirst()) {
                        mTaskListToQuickaddTasksTo = ModelCursorTransformer.cursorToTasklist(cursor);
                    }
                    cursor.close();
                }
            }

            if (mTaskListToQuickaddTasksTo == null) {
                Cursor cursor = ProviderQueryWrapper.getAllTasklistsCursor(mActivity);
                mTaskListToQuickaddTasksTo = ModelCursorTransformer.cursorToTasklist(cursor);
                cursor.close();
            }

            // A restored selection means new tasks become subtasks, so the subtask hint is shown.
            if (mCheckedTasks != null && mCheckedTasks.size() > 0) {
                mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint_sub), mTaskListToQuickaddTasksTo.getTitle()));
            } else {
                mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint), mTaskListToQuickaddTasksTo.getTitle()));
            }

            Cursor cursor = ProviderQueryWrapper.getAllTasklistsCursor(mActivity);
            qTaskLists = ModelCursorTransformer.cursorToTasklists(cursor);
            cursor.close();

            if (mBizTaskToQuickadd == null) {
                mBizTaskToQuickadd = new BizTask();

                // The draft's completion time is set to Long.MAX_VALUE before any insert.
                mBizTaskToQuickadd.setCompleted(Long.MAX_VALUE);

                // The default due offset is stored as a string number of days, where -1 means no
                // default due date.
                int defduedays = Integer.parseInt(mSharedPreferences.getString("duedatedefault", "-1"));

                if (defduedays != -1) {
                    // The local calendar date is copied onto a UTC calendar at 00:00:00.000 and
                    // then shifted by the offset; for example, with an offset of 2, local day D
                    // gives day D+2 at midnight UTC.
                    Calendar duedate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    Calendar nowdate = Calendar.getInstance();
                    duedate.set(nowdate.get(Calendar.YEAR), nowdate.get(Calendar.MONTH), nowdate.get(Calendar.DATE), 0, 0, 0);
                    duedate.set(Calendar.MILLISECOND, 0);

                    duedate.add(Calendar.DAY_OF_YEAR, defduedays);
                    mBizTaskToQuickadd.setDue(duedate.getTimeInMillis());

                    setQuickaddReminder();
                }
            }
        }

        private void addNewQuickTask(String title) {
            // Does nothing for a null or empty title, or when no target list was found.
            if (title == null || title.equals("") || mTaskListToQuickaddTasksTo == null) {
                return;
            }

            mBizTaskToQuickadd.setTitle(title);
            // A fresh UUID is assigned on every add, so reusing the draft object still inserts a
            // separate task each time.
            mBizTaskToQuickadd.setId(UUID.randomUUID().toString());
            mBizTaskToQuickadd.setTaskListId(mTaskListToQuickaddTasksTo.getId());
            mBizTaskToQuickadd.setAccountId(mTaskListToQuickaddTasksTo.getOwnerAccount());
            mBizTaskToQuickadd.setListColor(mTaskListToQuickaddTasksTo.getColor());

            // With no checked parent the draft is inserted as a top-level task and no subtask row
            // is remembered.
            if (mCheckedTasks == null || mCheckedTasks.size() <= 0) { //no task to quickadd subtasks to
                mNewSubTaskPosition = -1;
                ProviderWrapper.insertTask(mActivity, mBizTaskToQuickadd, null, true);
            } else {
                BizTask parentTask = mCheckedTasks.get(0);

                String beforeTaskId = parentTask.getId();

                mBizTaskToQuickadd.setParentId(parentTask.getId());

                // The new subtask goes after the parent's last child, or after the parent itself.
                // With the parent at 5000 and no children it gets 6000; with a last child at 7000
                // it gets 8000; from 2000000500 the step is 100, giving 2000000600.
                int posToUse = parentTask.getBizPosition();
                BizTask lastChildTask = ProviderQueryWrapper.getLastChildTask(mActivity, parentTask);

                if (lastChildTask != null) {
                    posToUse = lastChildTask.getBizPosition();
                    beforeTaskId = lastChildTask.getId();
                }

                int newpos = posToUse + (posToUse < 2000000000 ? 1000 : 100);

                mBizTaskToQuickadd.setBizPosition(newpos);

                // Finds the row of the task the subtask follows, so that onLoadFinished can scroll
                // to the row after it.
                for (int i = 0; i < mTasks.size(); i++) {
                    BizTask task = mTasks.get(i);
                    if (task.getId().equals(beforeTaskId)) {
                        mNewSubTaskPosition = i + 1;
                        break;
                    }
                }

                ProviderWrapper.insertSubTask(mActivity, mBizTaskToQuickadd, true);
            }
            // Clearing the input readies the bar for the next title; the flag makes the next load
            // scroll to the new task.
            mQuickaddEditText.setText("");
            mScrollToPositionAfterQuickAdd = true;
        }

        private void showQuickaddBar() {
            qQuickAddBar.setVisibility(View.VISIBLE);
            mQuickaddEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The keyboard is toggled open for the focused quick-add input.
                imm.toggleSoftInputFromWindow(mQuickaddEditText.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }

        private void hideQuickaddBar() {
            qQuickAddBar.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mQuickaddEditText.getWindowToken(), 0);
            }
            mQuickaddEditText.setText("");
        }

        // Lets the user pick any list loaded in initQuickaddBar as the target, then updates the
        // hint with its title.
        private void showQuickaddListChooser() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(getResources().getString(R.string.choose_tasklist))
                    .setCancelable(true)
                    .setAdapter(new TasklistSpinnerAdapter(mActivity, qTaskLists, R.layout.tasklistfragment_qam_listitem), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mTaskListToQuickaddTasksTo = qTaskLists[which];
                            mQuickaddEditText.setHint(String.format(getString(R.string.quickadd_hint), mTaskListToQuickaddTasksTo.getTitle()));
                        }
                    });
            builder.create().show();
        }
    };

    /**
     * Trash mode: the loader shows trashed tasks sorted by date, and the menu restores or
     * permanently deletes either the checked tasks or all shown tasks after a confirmation.
     */
    protected ActionMode.Callback mActionModeTrashCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mActivity.getMenuInflater().inflate(R.menu.tasklistfragment_trash, menu);
            mode.setTitle(R.string.trash);
            mViewMode = ViewMode.TRASH;
            setSortMode(true);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // True when nothing is checked, in which case only the "all" variants of restore and
            // empty are shown.
            boolean selectedAllTasks = mCheckedTasks.size() == 0;

            menu.findItem(R.id.restore).setVisible(!selectedAllTasks);
            menu.findItem(R.id.restoreall).setVisible(selectedAllTasks);
            menu.findItem(R.id.emptytrash).setVisible(!selectedAllTasks);
            menu.findItem(R.id.emptytrashall).setVisible(selectedAllTasks);

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
            // The copy and the mTasks reference are taken when the item is tapped, so the
            // confirmed action works on what was shown then. Iterating the copy also allows
            // removing from mCheckedTasks inside the loops without a
            // ConcurrentModificationException.
            @SuppressWarnings("unchecked") final ArrayList<BizTask> tempCheckedTasks = (ArrayList<BizTask>) mCheckedTasks.clone();
            final List<BizTask> tempAllTasks = mTasks;

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                dialog.dismiss();
                int itemId = item.getItemId();
                if (itemId == R.id.restore) {
                    for (BizTask task : tempCheckedTasks) {
                        ProviderWrapper.restoreFromTrash(mActivity, task, true, true);
                        mCheckedTasks.remove(task);
                    }
                    ProviderWrapper.notifyChangeTasks(mActivity);
                    mActivity.invalidateActionMode();

                } else if (itemId == R.id.restoreall) {
                    for (BizTask task : tempAllTasks) {
                        ProviderWrapper.restoreFromTrash(mActivity, task, true, true);
                    }
                    ProviderWrapper.notifyChangeTasks(mActivity);

                } else if (itemId == R.id.emptytrash) {
                    for (BizTask task : tempCheckedTasks) {
                        ProviderWrapper.deleteFromTrash(mActivity, task, true);
                        mCheckedTasks.remove(task);
                    }
                    ProviderWrapper.notifyChangeTasks(mActivity);
                    mActivity.invalidateActionMode();

                } else if (itemId == R.id.emptytrashall) {
                    for (BizTask task : tempAllTasks) {
                        ProviderWrapper.deleteFromTrash(mActivity, task, true);
                    }
                    ProviderWrapper.notifyChangeTasks(mActivity);

                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The confirmation text matches the tapped item; the action itself runs only when the
            // positive button is pressed.
            int itemId = item.getItemId();
            if (itemId == R.id.restore) {
                builder.setMessage(getString(R.string.confirmrestore));
            } else if (itemId == R.id.restoreall) {
                builder.setMessage(getString(R.string.confirmrestoreall));
            } else if (itemId == R.id.emptytrash) {
                builder.setMessage(getString(R.string.confirmemptytrash));
            } else if (itemId == R.id.emptytrashall) {
                builder.setMessage(getString(R.string.confirmemptytrashall));
            }
            builder.show();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            clearCheckedTasks();
            mActivity.removeActionMode();
            mViewMode = ViewMode.NORMAL;
            setSortMode(true);
        }
    };

    /**
     * Selection mode: acts on the checked tasks to edit, check, uncheck, indent, outdent or delete
     * them.
     */
    protected ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mViewMode = ViewMode.ACTION;

            mActivity.getMenuInflater().inflate(R.menu.tasklistfragment_am, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // With exactly one task checked, edit is shown. Move left appears only for a subtask,
            // move right only for a top-level task, and both only under manual order.
            if (mCheckedTasks.size() == 1) {
                BizTask task = mCheckedTasks.get(0);
                boolean completed = task.getStatus().equals("completed");
                boolean isChild = task.getParentId() != null;
                menu.findItem(R.id.edit).setVisible(true);

                menu.findItem(R.id.check).setVisible(!completed);
                menu.findItem(R.id.uncheck).setVisible(completed);
                menu.findItem(R.id.moveleft).setVisible(isChild && mRealSortMode == SORT_ORDER);
                menu.findItem(R.id.moveright).setVisible(!isChild && mRealSortMode == SORT_ORDER);
            } else {
                // Across several tasks an action is shown when at least one task can take it; for
                // example, one completed and one open task show both check and uncheck.
                boolean noTaskListedIsCompleted = true;
                boolean allTasksListedAreCompleted = true;
                boolean noTaskListedIsChild = true;
                boolean allTasksListedAreChilds = true;

                for (BizTask task : mCheckedTasks) {
                    if (task == null) { //do not crash if a task has been deleted etc
                        continue;
                    }
                    boolean completed = task.getStatus().equals("completed");
                    boolean isChild = task.getParentId() != null;

                    if (completed) {
                        noTaskListedIsCompleted = false;
                    }
                    if (!completed) {
                        allTasksListedAreCompleted = false;
                    }

                    if (isChild) {
                        noTaskListedIsChild = false;
                    }
                    if (!isChild) {
                        allTasksListedAreChilds = false;
                    }
                }

                menu.findItem(R.id.edit).setVisible(false);
                menu.findItem(R.id.check).setVisible(!allTasksListedAreCompleted);
                menu.findItem(R.id.uncheck).setVisible(!noTaskListedIsCompleted);
                menu.findItem(R.id.moveleft).setVisible(!noTaskListedIsChild && mRealSortMode == SORT_ORDER);
                menu.findItem(R.id.moveright).setVisible(!allTasksListedAreChilds && mRealSortMode == SORT_ORDER);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The loops run over a copy, so changes to mCheckedTasks during an action do not
            // disturb the iteration.
            @SuppressWarnings("unchecked") ArrayList<BizTask> tempCheckedTasks = (ArrayList<BizTask>) mCheckedTasks.clone();

            // Passed to checkTask to tell it whether the list is in manual order.
            boolean sortByDefaultPosition = mRealSortMode == SORT_ORDER;

            int itemId = item.getItemId();
            if (itemId == R.id.edit) {
                // Editing uses the first checked task; edit and delete end the mode, while the
                // other actions keep the selection. Unknown items return false.
                startActivity(EditTaskActivity.getIntent(mActivity, tempCheckedTasks.get(0).getId()));
                mode.finish();
            } else if (itemId == R.id.moveleft) {
                for (BizTask task : tempCheckedTasks) {
                    mListAdapter.moveLeft(task);
                }

            } else if (itemId == R.id.moveright) {
                for (BizTask task : tempCheckedTasks) {
                    mListAdapter.moveRight(task);
                }

            } else if (itemId == R.id.uncheck) {
                for (BizTask task : tempCheckedTasks) {
                    ProviderWrapper.checkTask(mActivity, task, false, sortByDefaultPosition, true);
                }

            } else if (itemId == R.id.check) {
                for (BizTask task : tempCheckedTasks) {
                    ProviderWrapper.checkTask(mActivity, task, true, sortByDefaultPosition, true);
                }

            } else if (itemId == R.id.delete) {
                delete(tempCheckedTasks.toArray(new BizTask[tempCheckedTasks.size()]));
                mode.finish();
            } else {
                return false;
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mViewMode = ViewMode.NORMAL;
            clearCheckedTasks();
            mActivity.removeActionMode();
        }
    };

    /**
     * NORMAL has no action mode; each of the other three matches one callback in startActionMode.
     */
    protected enum ViewMode {
        NORMAL, ACTION, TRASH, QUICKADD;
    }

    /**
     * Reads a JSON array of tasks, restores each from the trash without individual notifications,
     * then sends one notification for all of them.
     */
    private MessageBar.OnMessageClickListener mUndoListener = messageJson -> {
        BizTask[] tasks = GsonSingleton.get().fromJson(messageJson, BizTask[].class);
        for (BizTask task : tasks) {
            ProviderWrapper.restoreFromTrash(mActivity, task, false, true);
        }
        ProviderWrapper.notifyChangeTasks(mActivity); //only notify change once
    };
}
