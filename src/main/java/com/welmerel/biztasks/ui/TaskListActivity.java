package com.welmerel.biztasks.ui;

import android.Manifest;
import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.biztasks.BizTasksJobService;
import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.PositionService;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.model.TaskList;
import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.preferences.SettingsActivity;
import com.welmerel.biztasks.sync.SyncUtil;
import com.welmerel.biztasks.widget.AccountSpinnerAdapter;
import com.welmerel.biztasks.widget.DatePickerDialogFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;

import net.simonvt.messagebar.MessageBar;

/**
 * Activity for the main screen of the app
 */
public class TaskListActivity extends FirstSignInActivity implements SyncStatusObserver, 
		SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor>, ActionBar.OnNavigationListener,
		DatePickerDialogFragment.OnDatePickEventListener {
	//Actions for viewing a task
	public static final String ACTION_VIEW = "viewtask";
	public static final String ACTION_VIEW_CAL = "viewtask_cal";
	
	//Action bundle for editing a task
	public static final String ACTION_EDIT_CAL = "edittask_cal";
	
	//Actions for creating or copying a task
	public static final String ACTION_COPY_CAL = "copytask_cal";
	public static final String ACTION_CREATE = "createtask";
	public static final String ACTION_CREATE_CAL = "createtask_cal";
	
	//Intent extra field name for task
	public static final String EXTRA_TASK = "extratask";
	public static final String EXTRA_TASK_ID = "extratask_id";
	//Intent extra field name to close the activity afterwards and not show the task list activity in the backstack
	public static final String EXTRA_CLOSE = "extraclose";
	
	//Extra fields for the selected owner and list
	public static final String EXTRA_OWNER = "extraowner";
	public static final String EXTRA_LIST = "extralist";
	
	//Interface to handle changes in the tasklist
	public interface SelectionChangeListener {
		public void onSelectionChange();
		public void onSortChange();
		public void onSpinnerChange();
		public void onFill();
	}
	
	public interface SearchChangeListener {
		public void onSearchChange(String newText);
	}

	//Views and adapters for the navigation
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mMenuList;
	private MenuListAdapter mMenuListAdapter;
	
	//Shared preferences containing the chosen settings
	public SharedPreferences mSharedPreferences;
	private Context context;
	
	//Selected Tasklist for the navigation and displaying in the detail fragment
	public TaskList mSelectedList;
	public BizTask mSelectedTask;
	
	private ActionBar mActionBar;
	private ActionBarSpinnerAdapter mDisplayAdapter;
	public int mSelectedDisplayMode;
	
	public String mSelectedAccount;
	
	private boolean mDualPane;
	private Spinner mAccountSpinner;
	
	//If searchbar is shown
	public boolean mSearch = false;
	private SearchView mSearchView;
	
	//CAB when multiple items are selected
	private ActionMode mActionMode;
	
	private MessageBar mMessageBar;
	
	//Fragment which displays the current list
	private Fragment mCurrentFragment;
	private Fragment mSearchFragment;

	/**
	 * Listeners are called in registration order. A listener added twice is called twice, and
	 * remove drops only the first occurrence.
	 */
	private final ArrayList<SelectionChangeListener> mListeners = new ArrayList<>();
	private final ArrayList<SearchChangeListener> mSearchListeners = new ArrayList<>();
	private Object mSyncObserver;
	
	private BizAccount[] accounts;
	private TaskList[] favoriteLists;
	private TaskList[] smart;
	private TaskList[] norm;
	
	//Tags for the fragments to only access the currently displayed one after an orientation change
	private static final String TAG_CURRENT = "currentfragment";
	private static final String TAG_SEARCH = "searchfragment";
	
	private static final String SEARCH_STATE = "issearchactivated";
	private static final String SPINNER_STATE = "actionbarspinnerstate";
	
	private boolean mSavedAlready = false;
  
	/**
	 * Returns if the drawer menu is opened
	 * @return drawer in opened state
	 */
	public boolean isDrawerOpen() {
		return mDrawer != null && mDrawer.isDrawerOpen(Gravity.LEFT);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before super.onCreate and setContentView, or the
		// request throws.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.tasklistactivity);

		// Dual pane is decided only by whether the inflated layout contains the detail container.
		mDualPane = findViewById(R.id.tasks_detail)!=null;
		if (mDualPane) {
			//Avoid the extra overdraw of the window background in the dual pane layout
			getWindow().setBackgroundDrawable(null);
		}

		// On API 33 and up the notification permission is requested on each creation while it is
		// not granted.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionHelper.hasPermission(this, new String[]{Manifest.permission.POST_NOTIFICATIONS})) {
			new PermissionHandler(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, null).requestPermissionAfterEducation();
		}

		//Init the navigation drawer
		mDrawer = findViewById(R.id.drawerlayout);
		mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

		//Init the ActionBarDrawerToggle and the listview inside the drawer
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.ic_drawer, R.string.app_name, R.string.app_name){

			//Method is called when the drawer is closed and reshows the actionbar in case of the search field
			@Override
			public void onDrawerClosed(View drawerView) {
				pingForFilling();

				//Sets the selected list for the actionbar spinner
				if(mSelectedList != null) mDisplayAdapter.setList(mSelectedList.getTitle(), mSelectedList.getColor());
				//Restore the list navigation and the selected display mode
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				// Restores the display mode chosen before the drawer switched to standard
				// navigation.
				mActionBar.setSelectedNavigationItem(mSelectedDisplayMode);
				mActionBar.setDisplayShowTitleEnabled(false);
				supportInvalidateOptionsMenu();
			}

			//Method is called when the drawer is opened and hides the actionbar in case of the search field 
			@Override
			public void onDrawerOpened(View drawerView) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
				//Close search if it was used
				if(mSearch) onSearchClosed();

				//Set the title to the normal one and reset the ActionBar
				mActionBar.setDisplayShowTitleEnabled(true);
				mActionBar.setTitle(getString(R.string.app_name));
				mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
				//Finish the multi select mode on an ActionBar
				finishActionModeIfRunning();
				
				supportInvalidateOptionsMenu();
			}
		};
		mDrawer.setDrawerListener(mDrawerToggle);
		
		mMenuList = findViewById(R.id.menu_list);
		mMenuListAdapter = new MenuListAdapter();
		mMenuList.setAdapter(mMenuListAdapter);
		
		mActionBar = getSupportActionBar();
		if(mActionBar != null) {
			//Add a home button to the actionbar
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);

			mActionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu_dark);
			//Init the SearchView as custom view of the actionbar
			mSearchView = new SearchView(mActionBar.getThemedContext());
			mSearchView.setQueryHint(getString(R.string.menu_search_for_tasks));
			mSearchView.setIconified(true);
			mSearchView.setSubmitButtonEnabled(true);
			mSearchView.setOnQueryTextListener(this);
			mActionBar.setCustomView(mSearchView);
		}

		mMessageBar = new MessageBar(this);

		//Init display adapter to show the current list and the choose different orders for it
		mDisplayAdapter = new ActionBarSpinnerAdapter(mActionBar.getThemedContext(),
				getResources().getStringArray(R.array.spinner));
		mDisplayAdapter.setDropDownViewResource(R.layout.spinner_simple_dropdown_item);
		
		//If it is no new instance show the last selected list, else load it
		if(savedInstanceState != null) {
			//Set the last selected intent and reload the tasks for the list
			mSavedAlready = false;
			// On recreation the selected account and list come from preferences, not the bundle.
			// The list is only an id placeholder until updateLists swaps in the loaded instance.
			mSelectedAccount = mSharedPreferences.getString("selectedaccount", "");
			mSelectedList = new TaskList(false);
			mSelectedList.setId(mSharedPreferences.getString("selectedlist", ""));
			BizTask task;
			if ((task = ProviderQueryWrapper.getTaskById(this, savedInstanceState.getString(EXTRA_TASK_ID))) != null)
				showTask(task);

			//Set the loader and restore the last selected list
			mSelectedDisplayMode = savedInstanceState.getInt(SPINNER_STATE);
			mDisplayAdapter.setList(mSelectedList.getTitle(), mSelectedList.getColor());
			// The fragment manager restores fragments itself, so the existing list fragment is
			// found by tag instead of being created again.
			mCurrentFragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT);
			//Deactivate showing the title
			mActionBar.setDisplayShowTitleEnabled(false);
			mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			mActionBar.setListNavigationCallbacks(mDisplayAdapter, this);
			mActionBar.setSelectedNavigationItem(mSelectedDisplayMode);

			//If the searchview was opened reopen it and set the searchfragment variable
			if(savedInstanceState.getBoolean(SEARCH_STATE)) {
				mSearchFragment = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
				// mSearchFragment is already set here, so onSearchRequested reuses the restored
				// search fragment instead of adding a second one.
				onSearchRequested();
			}
		}
		
		else {
			//Get the last opened intent from the bundle
			Intent in = getIntent();
			// Intent extras take precedence over the stored selection.
			if (in.hasExtra(EXTRA_OWNER))	mSelectedAccount = in.getStringExtra(EXTRA_OWNER);
			else mSelectedAccount = mSharedPreferences.getString("selectedaccount", "");
			if (in.hasExtra(EXTRA_LIST)) {
				mSelectedList = new TaskList(false);
				mSelectedList.setId(in.getStringExtra(EXTRA_LIST));
			}
			else {
				mSelectedList = new TaskList(false);
				mSelectedList.setId(mSharedPreferences.getString("selectedlist", ""));
			}

			mSelectedDisplayMode = mSharedPreferences.getInt("selectedspinneritem", 0);
			mActionBar.setListNavigationCallbacks(mDisplayAdapter, this);

			String action = in.getAction();
			// Every action, including ACTION_CREATE, is handled only when one of the task extras
			// is present.
			if (action != null && (in.hasExtra(EXTRA_TASK) || in.hasExtra(EXTRA_TASK_ID))) {
				if (action.equals(ACTION_EDIT_CAL) || action.equals(ACTION_COPY_CAL)) {
					BizTask task = ProviderQueryWrapper.getTaskById(this, getIdFromIntent(in));
					if(task != null) {
						//If action was copy set this based on an existing one but remove id and googleid
						if (action.equals(ACTION_COPY_CAL)) {
							task.setId(null);
							task.setGoogleId(null);
							task.clearSyncStatus();
						}
						startActivity(EditTaskActivity.getIntent(this, task));
						if (in.getBooleanExtra(EXTRA_CLOSE, false)) finish();
					} else finish();
				} else if(action.equals(ACTION_CREATE)) {
					BizTask task = new BizTask();
					task.setTaskListId(mSelectedList.getId());
					task.setAccountId(mSelectedAccount);
					startActivity(EditTaskActivity.getIntent(this, task));
					if (in.getBooleanExtra(EXTRA_CLOSE, false)) finish();
				} else if(action.equals(ACTION_CREATE_CAL)) {
					// EXTRA_TASK carries a long due date for this action, unlike the string id
					// read by getIdFromIntent. A missing extra yields Long.MAX_VALUE.
					long date = in.getLongExtra(EXTRA_TASK, Long.MAX_VALUE);
					BizTask task = new BizTask();
					task.setDue(date);

					Calendar selCal = Calendar.getInstance();
					selCal.setTimeInMillis(date);
					// DAY_OF_WEEK uses the default time zone and Calendar's numbering, SUNDAY = 1
					// through SATURDAY = 7.
					int weekday = selCal.get(Calendar.DAY_OF_WEEK);
					task.setDueWeekDay(weekday);

					startActivity(EditTaskActivity.getIntent(this, task));
					if (in.getBooleanExtra(EXTRA_CLOSE, false)) finish();
				} else if(action.equals(ACTION_VIEW)) {
					showTask(ProviderQueryWrapper.getTaskById(this, in.getStringExtra(EXTRA_TASK_ID)));
				}else if(action.equals(ACTION_VIEW_CAL)) {
					String id = getIdFromIntent(in);
					BizTask task = new BizTask();
					task.setId(id);
					// finish() does not stop this method, so showTask still runs with a task that
					// holds only its id.
					if (in.getBooleanExtra(EXTRA_CLOSE, false)) finish();
					showTask(task);
				} 
			}
			
			// Schedule the position service
			PositionService.enqueueWork(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				BizTasksJobService.scheduleJob(context);
			}
		}

		// Must come after mSelectedAccount is set, because loader 2 queries by that account.
		initNavigation();

		//Show add account dialog on first opening
		if(mSharedPreferences.getBoolean("appfirstopened", true)) {
			showAddAccountDialog();

			mSharedPreferences.edit()
				.putBoolean("appfirstopened", false)
				.apply();
		}

		showMissedCallRemoveDialog();
	}

	/**
	 * EXTRA_TASK is preferred; an empty or missing value falls back to EXTRA_TASK_ID, and null is
	 * returned when neither holds a value.
	 */
	private String getIdFromIntent(Intent in) {
		String task = null;
		if (in != null) {
			// Check both EXTRA_TASK and EXTRA_TASK_ID
			task = in.getStringExtra(EXTRA_TASK);
			if (TextUtils.isEmpty(task)) task = in.getStringExtra(EXTRA_TASK_ID);
		}
		return task;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//Sync the state of the drawer toggle
		mDrawerToggle.syncState();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		//Save the selected tab of the navigation spinner and if the searchview is activated
		mSavedAlready = true;
		super.onSaveInstanceState(savedState);
		savedState.putInt(SPINNER_STATE, mSelectedDisplayMode);
		savedState.putBoolean(SEARCH_STATE, mSearch);
		if (mSelectedTask != null) savedState.putString(EXTRA_TASK_ID, mSelectedTask.getId());
	}

	public void drawerItemSelected(TaskList taskList) {
		// Picking the already selected list only closes the drawer, keeping the current fragment.
		if(!taskList.equals(mSelectedList)) {
			mSelectedList = taskList;
			mDisplayAdapter.setList(taskList.getTitle(), mSelectedList.getColor());
			//Notify the menu list adapter to update the selection
			mMenuListAdapter.notifyDataSetChanged();
			putFragment(false);
			mDrawer.closeDrawer(Gravity.LEFT);

			//Save the selected list and account
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(TaskListActivity.this);
			prefs.edit()
				.putString("selectedaccount", mSelectedAccount)
				.putString("selectedlist", mSelectedList.getId())
				.apply();
		}
		else mDrawer.closeDrawer(Gravity.LEFT);
	}

	//Show a new list fragment for the selected list, unless checkSaved is set and the state was already saved
	public void putFragment(boolean checkSaved) {
		if(!checkSaved || !mSavedAlready) {
			if(mSelectedList != null) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				String filters = null;
				// Smart lists pass their SQL filter; the cast relies on isSmartList() being true
				// only for SmartTaskList instances.
				if(mSelectedList.isSmartList()) filters = ((SmartTaskList)mSelectedList).getFilterSQLSelection();
				mCurrentFragment = TaskListFragment.newInstance(mSelectedList.getId(), filters, null);
				ft.replace(R.id.content, mCurrentFragment, TAG_CURRENT);
				ft.commit();
			}
		}
	}
	
	//Set the order based on the selected index position 
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Re-selecting the current mode, including the programmatic setSelectedNavigationItem
		// calls, neither notifies listeners nor writes preferences.
		if(itemPosition != mSelectedDisplayMode) {
			mSelectedDisplayMode = itemPosition;
			pingListenersForSpinner();
			PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("selectedspinneritem", mSelectedDisplayMode).apply();
		}
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//Handle the configuration changes for the drawertoggle
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tasklistactivity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		//Hide manage and settings while searching, sync and search also while the drawer is open
		boolean visible = !mSearch;
		// Sync and search are hidden while searching and while the drawer is open; manage and
		// settings only while searching.
		boolean visibleSyncSearch = visible && !isDrawerOpen();

		menu.findItem(R.id.manage).setVisible(visible);
		menu.findItem(R.id.settings).setVisible(visible);
		menu.findItem(R.id.sync).setVisible(visibleSyncSearch);
		menu.findItem(R.id.search).setVisible(visibleSyncSearch);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//Handle drawer toggle clicks
		if(mDrawerToggle.onOptionsItemSelected(item)) return true;
		//Handle item clicks on the normal menu items
		int itemId = item.getItemId();
		//Handle home clicks by closing the search if it is shown
		if (itemId == android.R.id.home) {
			if(mSearch) onSearchClosed();
			return true;
		} else if (itemId == R.id.manage) {
			startActivityForResult(new Intent(this, ManageTasklistActivity.class), 1);
			return true;
		} else if (itemId == R.id.settings) {
			startActivityForResult(new Intent(this, SettingsActivity.class), 0);
			return true;
		} else if (itemId == R.id.sync) {
			//Request a sync and show the refreshing indicator
			SyncUtil.requestManualSync(this);
			// Refreshes the progress indicator at once instead of waiting for a sync callback.
			onStatusChanged(0);
			return true;
		} else if (itemId == R.id.search) {
			//Open the search option
			onSearchRequested();
			return true;
		} else return false;
	}

	//Listener for starting a search, switch up arrow to back and exchange the listview which contains all tasklist with the search fragment
	@Override
	public boolean onSearchRequested() {
		//Handle search request with an empty search value
		return this.onSearchRequested("");
	}
	
	public boolean onSearchRequested(String search) {
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setHomeAsUpIndicator(R.drawable.ic_action_back_dark);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		mDrawerToggle.setDrawerIndicatorEnabled(false);

		if(mDrawer.isDrawerOpen(Gravity.LEFT)) mDrawer.closeDrawers();

		//Detach the current list fragment and insert the search fragment instead
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Detaching keeps the list fragment's state so onSearchClosed can reattach it.
		// mCurrentFragment must be non-null here.
		ft.detach(mCurrentFragment);
		// A search fragment restored after recreation is reused; the search text is only used when
		// a new one is created.
		if(mSearchFragment == null) {
			mSearchFragment = TaskListFragment.newInstance(null, null, search);
			ft.add(R.id.content, mSearchFragment, TAG_SEARCH);
		}
		ft.commit();

		mSearch = true;
		supportInvalidateOptionsMenu();
		mSearchView.setIconified(false);
		
		return true;
	}
	
	@Override
	public void onBackPressed() {
		//If searchbar is visible use back button to reclose instead of closing the application
		if(mSearch) onSearchClosed();
		else super.onBackPressed();
	}

	public void onSearchClosed() {
		mSearch = false;
		supportInvalidateOptionsMenu();
		mSearchView.setIconified(true);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.attach(mCurrentFragment);
		// The search fragment is removed, not detached, so the next search starts with a fresh
		// one.
		ft.remove(mSearchFragment).commit();
		mSearchFragment = null;
		
		// Restore drawer, navigation and hide the search bar
		mActionBar.setDisplayShowCustomEnabled(false);
		mActionBar.setHomeAsUpIndicator(R.drawable.ic_action_menu_dark);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		mDrawerToggle.setDrawerIndicatorEnabled(true);

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Returning true marks the submit as handled. Results already follow each text change, so
		// submit only hides the keyboard.
		if (imm != null) imm.hideSoftInputFromWindow(mSearchView.getApplicationWindowToken(), 0);
		mSearchView.clearFocus();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		pingSearchListenersForChange(newText);
		return true;
	}
	
	public void showTask(BizTask task) {
		if (mDualPane) {
			// The detail fragment gets no arguments; the task to show is held in mSelectedTask.
			mSelectedTask = task;
			pingListenersForSelection();
			DetailTaskFragment detailTaskFragment = new DetailTaskFragment();
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	        ft.replace(R.id.tasks_detail, detailTaskFragment, DetailTaskFragment.class.getName());
	        ft.commit();
		}
		else {
			Gson gson = GsonSingleton.get();

			Bundle bundle = new Bundle();
			bundle.putString("tasktoedit", gson.toJson(task));

			Intent intent = new Intent(this, DetailTaskActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 21);

			// In single pane no detail fragment should stay in the layout while DetailTaskActivity
			// shows the task.
			removeDetailFragment();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Result of the settings: restart the activity
		if(requestCode == 0) {
			// Settings changes are applied by restarting this activity from scratch.
			finish();
			startActivity(new Intent(this, TaskListActivity.class));
		}
		else if(requestCode == 1) {
			//Recreate loaders after the lists were managed
			if (mAccountSpinner != null) mAccountSpinner.setOnItemSelectedListener(null); mAccountSpinner = null;
			mSelectedAccount = mSharedPreferences.getString("selectedaccount", "");
			mSelectedList = new TaskList(false);
			mSelectedList.setId(mSharedPreferences.getString("selectedlist", ""));
			//Set the fragment to null
			mCurrentFragment = null;
			restartNavigation();
		}
		else if (requestCode == 21 && resultCode == 2 && data != null) {
			String json = data.getStringExtra("tasktoedit");
			BizTask task = GsonSingleton.get().fromJson(json, BizTask.class);
			if (task != null)
				showTask(task);
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Removes the detail fragment on a dual screen UI
	 * @param saveList if an edited smart list should be saved before removing the fragment
	 */
	public void removeDetail(boolean saveList) {
		if (mDualPane) {
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.tasks_detail);
			if (f != null) {
				//Save the edited smart list
				if(saveList && f instanceof EditSmartListFragment) ((EditSmartListFragment) f).save();
				getSupportFragmentManager().beginTransaction().remove(f).commit();
				mSelectedTask = null;
				pingListenersForSelection(); 

				supportInvalidateOptionsMenu();
			}
		}
	}
	
	public void removeDetailFragment() {
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.tasks_detail);
		if (f != null) getSupportFragmentManager().beginTransaction().remove(f).commit();
	}
	
	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		//Save the started actionMode to handle invalidations
		mActionMode = super.startSupportActionMode(callback);
		return mActionMode;
	}

	/**
	 * Check if the action mode is active
	 * @return if it is not null
	 */
	public boolean isActionModeActive() {
		return mActionMode != null;
	}
	
	/**
	 * Invalidates a running actionmode
	 */
	public void invalidateActionMode() {
		if(isActionModeActive()) mActionMode.invalidate();
	}
	
	/**
	 * Finishes a running action mode
	 */
	public void finishActionModeIfRunning() {
		if(isActionModeActive()) mActionMode.finish();
	}
	
	/**
	 * Removes the stored action mode
	 */
	public void removeActionMode() {
		mActionMode = null;
	}
	
	public void showClearMessageBar(String message, MessageBar.OnMessageClickListener listener) {
		//Show a message bar with a clear action unless one of this type is already shown
		if(!mMessageBar.isShowing() || mMessageBar.getType() != 2) {
			if(mMessageBar.isShowing()) mMessageBar.clear();
			mMessageBar.setOnClickListener(listener);
			mMessageBar.show(null, getString(R.string.menu_clear), R.drawable.ic_action_cleardone_dark, message, 2);
		}
	}

	//Selection change listener events, used to communicate between detail task fragment and the list fragment
	public void registerSelectionChangeListener(SelectionChangeListener listener) {
		mListeners.add(listener);
	}

	public void unregisterSelectionChangeListener(SelectionChangeListener listener) {
		mListeners.remove(listener);
	}

	public void pingListenersForSelection() {
		for (SelectionChangeListener l : mListeners) l.onSelectionChange();
	}

	public void pingListenersForSpinner() {
		for (SelectionChangeListener l : mListeners) l.onSpinnerChange();
	}

	public void pingForFilling() {
		for (SelectionChangeListener l : mListeners) l.onFill();
	}
	
	public void registerSearchChangeListener(SearchChangeListener listener) {
		mSearchListeners.add(listener);
	}
	
	public void unregisterSearchChangeListener(SearchChangeListener listener) {
		mSearchListeners.remove(listener);
	}
	
	public void pingSearchListenersForChange(String newText) {
		for (SearchChangeListener l : mSearchListeners) l.onSearchChange(newText);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mSavedAlready = false;
		// Watch for sync state changes
		mSyncObserver = ContentResolver.addStatusChangeListener(
			ContentResolver.SYNC_OBSERVER_TYPE_PENDING | ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, this);
		onStatusChanged(0);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ContentResolver.removeStatusChangeListener(mSyncObserver);
	}

	@Override
	public void onStatusChanged(int which) {
		// Sync status callbacks arrive on background threads, so the progress bar is updated on
		// the UI thread.
		runOnUiThread(new Runnable() {
			/**
			 * The SyncAdapter runs on a background thread. To update the UI, onStatusChanged()
			 * runs on the UI thread.
			 */
			@Override
			public void run() {
				// accounts is null until the accounts loader delivers and again after each
				// navigation init or restart.
				if (accounts == null) return;
				for (BizAccount acct : accounts) {
					// Only accounts with type 0 or 1 are checked against the sync framework.
					if (acct.getType() <= 1) {
						Account account = new Account(acct.getTitle(), acct.getStringType());
						// Test the ContentResolver to see if the sync adapter is active or pending.
						// Set the indeterminate progress bar accordingly.
						if (ContentResolver.isSyncActive(account, "com.welmerel.biztasks.taskprovider")
								|| (ContentResolver.getSyncAutomatically(account, "com.welmerel.biztasks.taskprovider") &&
								ContentResolver.isSyncPending(account, "com.welmerel.biztasks.taskprovider"))) {
							// Any one active, pending or waiting account shows the progress
							// indicator; it is hidden only when none is busy.
							setSupportProgressBarIndeterminateVisibility(true);
							return;
						}
						else if (SyncUtil.isSyncWaiting(TaskListActivity.this, acct.getId())) {
							setSupportProgressBarIndeterminateVisibility(true);
							return;
						}
					}
				}
				setSupportProgressBarIndeterminateVisibility(false);
			}
		});
	}
	
	public void initNavigation() {
		//Get all the loaders for the navigation
		//0 Loader for favorite tasklists
		//1 Loader for smart lists
		//2 Loader for non-favorite tasklists
		//3 Loader for accounts
		favoriteLists = null;
		smart = null;
		norm = null;
		accounts = null;
		// initLoader reuses existing loaders and their data after recreation, while
		// restartNavigation discards them with restartLoader.
		getSupportLoaderManager().initLoader(0, null, this);
		getSupportLoaderManager().initLoader(1, null, this);
		getSupportLoaderManager().initLoader(2, null, this);
		getSupportLoaderManager().initLoader(3, null, this);
	}

	public void restartNavigation() {
		favoriteLists = null;
		smart = null;
		norm = null;
		accounts = null;
		getSupportLoaderManager().restartLoader(0, null, this);
		getSupportLoaderManager().restartLoader(1, null, this);
		getSupportLoaderManager().restartLoader(2, null, this);
		getSupportLoaderManager().restartLoader(3, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if(id == 0) {
			return ProviderQueryWrapper.getFavoriteTasklistsCursorLoader(this);
		}
		else if(id == 1) {
			return ProviderQueryWrapper.getAllSmartlistsCursorLoader(this, true);
		}
		else if(id == 2) {
			return ProviderQueryWrapper.getNonFavoriteTasklistsByOwnerCursorLoader(this, mSelectedAccount);
		}
		else if(id == 3) {
			return ProviderQueryWrapper.getAccountsLoader(context, null);
		}
		else return null;
	}

	@Override
	public synchronized void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		int id = loader.getId();
		if(id == 3) {
			accounts = ModelCursorTransformer.cursorToAccounts(c);
			mMenuListAdapter.updateAccounts(accounts);
		} else {
			if(id == 0) {
				favoriteLists = ModelCursorTransformer.cursorToTasklists(c);
			} else if(id == 1) {
				smart = ModelCursorTransformer.cursorToSmartlists(c);
			} else if(id == 2) {
				norm = ModelCursorTransformer.cursorToTasklists(c);
			}
			// The drawer lists are rebuilt only once all three list loaders have delivered. The
			// accounts loader is independent and updates the spinner on its own.
			if(favoriteLists != null && smart != null && norm != null) {
				if (mHandler == null)
					mHandler = new Handler(getMainLooper());
				// Posted to the main looper so the adapter update runs after onLoadFinished
				// returns; updateLists may commit a fragment transaction through putFragment, and
				// the support library rejects commits made inside onLoadFinished. The runnable
				// reads the fields when it runs, so it uses the latest arrays.
				mHandler.postDelayed(mUpdateListRunnable, 0);
			}
		}
	}
	private Handler mHandler;
	private final Runnable mUpdateListRunnable = new Runnable() {
		@Override
		public void run() {
			mMenuListAdapter.updateLists(favoriteLists, smart, norm);
		}
	};

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	private class ActionBarSpinnerAdapter extends ArrayAdapter<CharSequence> {
		private final PaintDrawable mDrawable = new PaintDrawable();
		private String mTitle;
		private int mColor;
		
		ActionBarSpinnerAdapter(Context context, String[] menuData) {
			super(context, R.layout.tasklistactivity_abspinner, android.R.id.text1, menuData);
			mDrawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.imageview_size_small));
		}

		void setList(String title, int color) {
			mTitle = title;
			mColor = color;
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            ((TextView) v.findViewById(android.R.id.title)).setText(mTitle);
            mDrawable.getPaint().setColor(mColor);
            v.findViewById(R.id.color).setBackgroundDrawable(mDrawable);
            return v;
        }
	}

	private class MenuListAdapter extends BaseAdapter {
		private int mAccountPosition;
		
		/**
		 * Before loading, the list holds just the null slot, so only the account spinner row
		 * appears.
		 */
		private TaskList[] mTaskLists = new TaskList[1];
		private BizAccount[] mAccounts = new BizAccount[0];
		
		synchronized void updateLists(TaskList[] favorite, TaskList[] smart, TaskList[] lists) {
			int oldAccountPosition = mAccountPosition;
			//Divide the lists into the sections and add every selected one to the final array
			TaskList[] newArray = new TaskList[1 + (favorite != null?favorite.length:0) + (smart != null?smart.length:0) +
			                                     (lists != null?lists.length:0)];
			int arrayCount = 0;
			if(favorite != null) {
				for(int i = 0; i < favorite.length; i++) {
					newArray[arrayCount] = favorite[i];
					// The loaded instance replaces a selection that may be only an id placeholder,
					// so title and color become available for the action bar spinner.
					if(favorite[i].equals(mSelectedList)) {
						mSelectedList = favorite[i];						
						mDisplayAdapter.setList(mSelectedList.getTitle(), mSelectedList.getColor());
					}
					arrayCount++;
				}
			}
			if(smart != null) {
				for(int i = 0; i < smart.length; i++) {
					newArray[arrayCount] = smart[i];
					if(smart[i].equals(mSelectedList)) {
						mSelectedList = smart[i];						
						mDisplayAdapter.setList(mSelectedList.getTitle(), mSelectedList.getColor());
					}
					arrayCount++;
				}
			}
			///Count the position of the account spinner and add 1 to only get the position of the list after it
			mAccountPosition = arrayCount;
			arrayCount += 1;
			if(lists != null) {
				for(int i = 0; i < lists.length; i++) {
					newArray[arrayCount] = lists[i];
					if(lists[i].equals(mSelectedList)) {
						mSelectedList = lists[i];						
						mDisplayAdapter.setList(mSelectedList.getTitle(), mSelectedList.getColor());
					}
					arrayCount++;
				}
			}

			// A selection without a title matched no loaded list, because it was deleted or never
			// set. Fallback order is smart, favorite, then normal lists, else no selection;
			// clearing mCurrentFragment forces a new list fragment below.
			if(mSelectedList != null && mSelectedList.getTitle() == null) {
				//Select the first possible element as a new list in case the old one was deleted
				if(smart != null && smart.length > 0) mSelectedList = smart[0];
				else if(favorite != null && favorite.length > 0) mSelectedList = favorite[0];
				else if(lists != null && lists.length > 0) mSelectedList = lists[0];
				else mSelectedList = null;

				mCurrentFragment = null;
			}
			
			//Show a fragment for the selected list if none is shown
			if(mCurrentFragment == null) {
				// With the drawer open, onDrawerClosed restores the list navigation instead.
				if(!mDrawer.isDrawerOpen(Gravity.LEFT)) {
					mActionBar.setDisplayShowTitleEnabled(false);
					mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					mActionBar.setSelectedNavigationItem(mSelectedDisplayMode);
				}
				
				// Skipped when the state was already saved, to avoid an illegal commit.
				putFragment(true);
			}
			
			//Update whole list or only those currently shown
			int lastShowing = mMenuList.getLastVisiblePosition();
			// Rows are rebound in place only when the layout is unchanged: same spinner position,
			// same row count, and visible rows inside the new array. Otherwise the whole list is
			// invalidated.
			if(mAccountPosition == oldAccountPosition && newArray.length == mMenuList.getCount() && lastShowing < newArray.length) {
				int firstShowing = mMenuList.getFirstVisiblePosition();
				mTaskLists = newArray;
				for(int i = firstShowing; i <= lastShowing; i++) {
					//Call getView directly to update it and skip the account option
					if(i != mAccountPosition) {
						View child = mMenuList.getChildAt(i - firstShowing);
						mMenuList.getAdapter().getView(i, child, mMenuList);
					}
				}	
			} else {
				mTaskLists = newArray;
				notifyDataSetChanged();
			}
		}
		
		private void updateAccounts(BizAccount[] accounts) {
			if (accounts != null) {
				mAccounts = accounts;
			} else {
				mAccounts = new BizAccount[0];
			}
			//Reset Spinner
			mAccountSpinner = null;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mTaskLists != null?mTaskLists.length:0;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// The spinner row is not selectable, so not all items are enabled.
			return false;
		}
		
        @Override
        public Object getItem(int position) {
            return mTaskLists[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public int getItemViewType(int position) {
        	// The null slot is the spinner row (type 1); every list row is type 0.
        	return mTaskLists[position] == null?1:0;
        }

        @Override
        public boolean isEnabled(int position) {
        	return mTaskLists[position] != null;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Normal list item; the empty spot holds the account spinner
			if (getItemViewType(position) == 0) {
                //Inflate the new view if convertView is null or is a spinner and not a normal view
                View v = (convertView != null && !(convertView instanceof Spinner)) ? convertView :
						getLayoutInflater().inflate(R.layout.tasklistactivity_item, parent, false);

                final TaskList list = (TaskList)getItem(position);
                //Set activated for interface looks
                v.setActivated(list.equals(mSelectedList));

                //Set the title
                ((TextView)v.findViewById(R.id.menu_title)).setText(list.getTitle());
                v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						drawerItemSelected(list);
					}
				});

                //Set the color
                ImageView color = v.findViewById(R.id.menu_color);
                // Each row gets its own drawable because each list has its own color.
                final PaintDrawable drawable = new PaintDrawable();
                drawable.getPaint().setColor(list.getColor());
                drawable.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.imageview_size));
                color.setBackgroundDrawable(drawable);

                //Set the smart tasklist or favorite drawable and remove it if no favorite of smart list
				if (list.isSmartList()) {
					color.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_smartlist_dark));
				} else if (list.isFavorite()) {
					color.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_favorite_off_dark));
				} else color.setImageDrawable(null);

                //Get the count textview and hide the count if the list is empty
                final TextView count = v.findViewById(R.id.menu_count);
                final View countDivider = v.findViewById(R.id.menu_divider);
                // Zero counts are hidden with INVISIBLE so the row keeps its layout.
                if(list.getCount() > 0) {
                	count.setText(Integer.toString(list.getCount()));
                	count.setVisibility(View.VISIBLE);
					countDivider.setVisibility(View.VISIBLE);
                }
                else {
                	count.setVisibility(View.INVISIBLE);
					countDivider.setVisibility(View.INVISIBLE);
                }

                return v;
            }
            else {
            	// Falls back to the first account when the selected account id is not found.
            	int selected = 0;
            	for(int i = 0; i < mAccounts.length; i++) {
            		if(mAccounts[i].getId().equals(mSelectedAccount)) selected = i;
            	}
            	Context context = mActionBar.getThemedContext();
            	if (!(convertView instanceof Spinner)) {
            		mAccountSpinner = (Spinner) LayoutInflater.from(context).inflate(R.layout.tasklistactivity_spinner, mMenuList, false);
            	} else {
            		mAccountSpinner = (Spinner) convertView;
            	}

            	AccountSpinnerAdapter adapter = new AccountSpinnerAdapter(context, mAccounts, true);
            	mAccountSpinner.setAdapter(adapter);
            	mAccountSpinner.setSelection(selected);
            	final String shown = mSelectedAccount;
            	mAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// This also fires for the setSelection made while binding, possibly after
						// the selected account has changed: the account selected when binding
						// changes nothing. Only loader 2 depends on the account, so only it is
						// restarted; the account is not persisted here.
						String accountId = mAccounts[position].getId();
						if (!accountId.equals(shown) && !accountId.equals(mSelectedAccount)) {
							mSelectedAccount = accountId;
							//Reload the non-favorite loader
							getSupportLoaderManager().restartLoader(2, null, TaskListActivity.this);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

            	return mAccountSpinner;
            }
		}
	}

	@Override
	public void doPositiveClick(long due, int dueWeekDay) {
		// The quick add due date goes to the current list fragment; nothing happens if none is
		// shown.
		TaskListFragment f = (TaskListFragment) getSupportFragmentManager().findFragmentByTag(TAG_CURRENT);
		if (f != null) f.setQuickaddDue(due, dueWeekDay);
	}

	@Override
    public void doNegativeClick() {
        //do nothing, just hide
    }

	private void showMissedCallRemoveDialog() {
		if(mSharedPreferences != null && mSharedPreferences.getBoolean("missedcall_show_removed_dialog", false)){
			String oldMode = mSharedPreferences.getString("missedcall_mode", "missedcall_show_popup");
			// Only the two old modes get the dialog. The mode is rewritten with a prefix so it
			// never matches again, and the flag is removed in every case.
			if(!TextUtils.isEmpty(oldMode) && (oldMode.equals("missedcall_create_task") || oldMode.equals
					("missedcall_show_popup"))){
				View createContentView = getLayoutInflater().inflate(R.layout.missedcallfeatureremove_dialog, null);
				TextView missedCallText = createContentView.findViewById(R.id.missed_call_text);
				missedCallText.setText(Html.fromHtml(getString(R.string.missed_call_feature_removed)));
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.missed_call);
				dialog.setView(createContentView);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dialog.create().show();

				mSharedPreferences.edit()
					.putString("missedcall_mode", "MISSED_CALL_FEATURE_REMOVED:" + oldMode)
					.apply();
			}
			mSharedPreferences.edit().remove("missedcall_show_removed_dialog").apply();
		}
	}
}
