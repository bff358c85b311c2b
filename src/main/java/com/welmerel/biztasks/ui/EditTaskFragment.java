/*
 * Lets the user create or edit one task, with its title, due date, time, reminder, task list,
 * priority, repeat rule, notes, linked phone contacts and subtasks. The task comes from the
 * hosting activity, or from Gson JSON in the saved state after recreation. Each widget listener
 * writes straight into mTask and sets mTaskEdited. Due, time and reminder are chained: changeDue
 * calls changeTime, which calls changeReminder, so a change at one level updates the levels below
 * it. save() checks the title, folds the contacts into a comma-separated phone string and writes
 * through ProviderWrapper only when something was edited.
 */
package com.welmerel.biztasks.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.permissions.PermissionsHandlerCallback;
import com.welmerel.biztasks.widget.DayOfMonthDrawable;
import com.welmerel.biztasks.widget.PriorityButtons;
import com.welmerel.biztasks.widget.TasklistSpinnerAdapter;
import com.google.gson.reflect.TypeToken;
import com.squareup.timessquare.CalendarPickerView;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One onClick and one onItemSelected handle all buttons and spinners, telling them apart by view
 * id. Loader id 0 supplies the task lists and loader id 1 the stored subtasks.
 */
public class EditTaskFragment extends BaseFragment implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener,
        LoaderManager.LoaderCallbacks<Cursor>, PermissionsHandlerCallback, LoadContactsAsyncTaskOnPostExecuteListener {

    // bundle keys
    private static final String TASK_ARGUMENT = "tasktoedit";
    /**
     * The child, removed-child and contact lists are stored under these keys as Gson JSON strings,
     * written in onSaveInstanceState and read back in onActivityCreated.
     */
    private static final String TASK_CHILDS_ARGUMENT = "taskchildstoedit";
    private static final String TASK_REMOVED_CHILDS_ARGUMENT = "taskformerchildstoedit";
    private static final String TASK_CONTACTS = "taskcontacts";

    // Request Codes
    private static final int REQUEST_CODE_LINKCONTACT = 13;

    // actionbar
    private ActionBar mActionBar;

    // view elements
    private EditText mTitleEdit;
    private LinearLayout mLayoutContacts;
    private LinearLayout mLayoutContactEdit;
    private Button mDueButton;
    private ImageButton mTodayButton;
    private ImageButton mNoDueButton;
    private Button mTimeButton;
    private ImageButton mNoTimeButton;
    private Spinner mRemSpinner;
    private ImageButton mNoRemButton;
    private Spinner mListSpinner;
    private PriorityButtons mPriorityButtonHolder;
    private LinearLayout mRepeatDayHolder;
    /**
     * Seven toggles ordered from the locale's first day of the week. Each button's tag is its
     * Calendar.DAY_OF_WEEK value (Sunday is 1, Saturday is 7), and the weekly repeat string is
     * matched against these tags.
     */
    private ToggleButton[] mRepeatDayButtons;
    private Spinner mRepeatSpinner;
    private EditText mRepeatEveryText;
    private LinearLayout mRepeatEveryLayout;
    private TextView mRepeatEveryUnit;
    private RadioGroup mRepeatBase;
    private EditText mNotesEdit;
    private LinearLayout mTaskChildsLayout;
    private LinearLayout mAddTaskChildsLayout;
    private EditText mAddTaskEditText;
    private ImageButton mAddTaskNewButton;
    private TextView mTaskChildsTitle;

    // models
    private BizTask mTask;
    /**
     * Subtasks shown in the editor. New ones have a null task list id until save() inserts them,
     * which is how save tells new subtasks from stored ones.
     */
    private List<BizTask> mTaskChilds = new ArrayList<>();
    /**
     * Stored subtasks (non-null list id) that the user deleted or blanked; save() moves each of
     * them to the trash before updating the rest.
     */
    private List<BizTask> mRemovedChilds = new ArrayList<>();
    private List<Contact> mTaskContacts = new ArrayList<>();
    /**
     * Filled by loader 0; the array index equals the list spinner's position, which onItemSelected
     * relies on.
     */
    private BizTaskList[] mTasklists;

    // other members
    private EditTaskActivity mActivity;
    /**
     * True when the task already has an id; it picks update versus insert in save().
     */
    private boolean mEditMode;
    /**
     * The list and account the task had when editing began; save() compares the current list id
     * with mOldListId to decide between an in-place update and a list move.
     */
    private String mOldListId;
    private String mOldAccount;
    /**
     * Default reminder offset from preferences. The value -1000 means no reminder, as in
     * calculateReminder and getDayItem.
     */
    private int mRemDays;
    /**
     * Default reminder time in minutes since midnight, or -1 for none; it becomes the task time
     * when a task with no due date gets one.
     */
    private int mRemTime;
    /**
     * Set by every user change; save() writes nothing to the provider while it is false.
     */
    private boolean mTaskEdited = false;
    /**
     * Shared UTC calendar reused as scratch space by changeDue, getDateText, showDatePicker,
     * adjustRepeatRules and the today button, so its value never lasts between calls.
     */
    private Calendar mCalendar;

    private DateFormat mDateFormat;

    /**
     * Non-null only while stored contacts are loading; save() checks it so an empty contact list
     * during loading does not wipe the stored numbers.
     */
    private LoadContactsAsyncTask mLoadContactsTask;

    private LayoutInflater mInflater;

    private PermissionHandler mContactPermissionHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize members
        mActivity = (EditTaskActivity) getActivity();
        // getActivity() can return null; in that case every member set here stays null.
        if (mActivity != null) {
            mActionBar = mActivity.getSupportActionBar();
            mDateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
            // Due dates are held as UTC midnight millis, so formatting and calendar reads in UTC
            // give back the same calendar day whatever the device time zone is.
            mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            mCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            mInflater = mActivity.getLayoutInflater();

            mContactPermissionHandler = new PermissionHandler(this, new String[] { Manifest
                    .permission.READ_CONTACTS }, this);

            // get default values
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);
            // The days preference is stored as a string and parsed here, while the time preference
            // is read as an int.
            mRemDays = Integer.parseInt(settings.getString("rem_defdays", "-1000"));
            mRemTime = settings.getInt("rem_deftime", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edittaskfragment, container, false);

        // chain views
        mTitleEdit = view.findViewById(R.id.edit_title);
        mLayoutContacts = view.findViewById(R.id.edit_contact_layout);
        mLayoutContactEdit = view.findViewById(R.id.edit_contact);
        TextView contactText = view.findViewById(R.id.edit_contact_textview);
        mDueButton = view.findViewById(R.id.edit_due);
        mTodayButton = view.findViewById(R.id.edit_today);
        mNoDueButton = view.findViewById(R.id.edit_nodue);
        mTimeButton = view.findViewById(R.id.edit_time);
        mNoTimeButton = view.findViewById(R.id.edit_notime);
        mRemSpinner = view.findViewById(R.id.edit_rem);
        mNoRemButton = view.findViewById(R.id.edit_norem);
        mListSpinner = view.findViewById(R.id.edit_list);
        mPriorityButtonHolder = view.findViewById(R.id.edit_prioritybutton_holder);
        mRepeatDayHolder = view.findViewById(R.id.edit_repeat_daybutton_holder);
        mRepeatDayButtons = new ToggleButton[7];
        mRepeatSpinner = view.findViewById(R.id.edit_repeatmode);
        mRepeatEveryLayout = view.findViewById(R.id.edit_repeat_everylayout);
        mRepeatEveryText = view.findViewById(R.id.edit_repeat_every);
        mRepeatEveryUnit = view.findViewById(R.id.edit_repeat_everyunit);
        mRepeatBase = view.findViewById(R.id.edit_repeat_base);
        mNotesEdit = view.findViewById(R.id.edit_notes);

        mTaskChildsLayout = view.findViewById(R.id.edit_childtasks);
        mAddTaskChildsLayout = view.findViewById(R.id.edit_subtask_add);
        mAddTaskEditText = mAddTaskChildsLayout.findViewById(R.id.edit_childtask_add_title);
        mAddTaskNewButton = mAddTaskChildsLayout.findViewById(R.id.edit_childtask_add_new);
        mTaskChildsTitle = view.findViewById(R.id.edit_childtasks_title);

        // Gives the contact label the same hint colors as the notes field.
        contactText.setTextColor(mNotesEdit.getHintTextColors());

        // overlay the current day of month on the today icon
        DayOfMonthDrawable dom = new DayOfMonthDrawable(mActivity, mActivity.isThemeLight());
        // The day number comes from a calendar in the device's default zone, so it matches the
        // local date.
        dom.setDayOfMonth(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        Drawable[] layers = new Drawable[2];
        layers[0] = dom;
        layers[1] = mTodayButton.getDrawable();
        // LayerDrawable draws its layers in array order, so the button's original icon is drawn
        // over the day number.
        mTodayButton.setImageDrawable(new LayerDrawable(layers));

        // inflate day buttons
        SimpleDateFormat sdf = new SimpleDateFormat("E");
        Calendar cal = Calendar.getInstance();
        // Moves the calendar forward to the locale's first weekday so the buttons start there. For
        // example, if today is Wednesday and the week starts on Monday, five steps reach Monday.
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getFirstDayOfWeek()) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        for (int a = 0; a < 7; a++) {
            String dayName = sdf.format(cal.getTime());
            // Inflated without attaching to the holder; addView below adds it once the tags and
            // texts are set.
            ViewGroup dayButtonLayout = (ViewGroup) mInflater.inflate(R.layout.day_button, mRepeatDayHolder, false);
            ToggleButton tb = dayButtonLayout.findViewById(R.id.btn_day);
            // The button's tag holds the weekday and the layout's tag holds the array index;
            // onClick uses the index to find the button and then the weekday to edit the repeat
            // string.
            tb.setTag(cal.get(Calendar.DAY_OF_WEEK));
            tb.setText(dayName);
            tb.setTextOn(dayName);
            tb.setTextOff(dayName);
            tb.setChecked(false);
            dayButtonLayout.setTag(a);
            // Clicks go to the wrapping layout, and onClick toggles the button in code.
            dayButtonLayout.setOnClickListener(this);
            mRepeatDayButtons[a] = tb;
            mRepeatDayHolder.addView(dayButtonLayout);
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // actionbar custom view
        mActionBar.setCustomView(R.layout.donediscard_dark);
        View customView = mActionBar.getCustomView();
        customView.findViewById(R.id.actionbar_discard).setOnClickListener(this);
        customView.findViewById(R.id.actionbar_done).setOnClickListener(this);

        // actionbar
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // A null bundle means a first start; otherwise the state is rebuilt from the JSON written
        // by onSaveInstanceState.
        if (savedInstanceState == null) {
            mTask = mActivity.mTask;

            // With no task from the activity, none of the code below runs: no loaders, no
            // adapters, no listeners.
            if (mTask == null) return;
            mEditMode = (mTask.getId() != null);

            // edit current task (including subtasks loading)
            if (mEditMode) {
                mOldListId = mTask.getTaskListId();
                mOldAccount = mTask.getAccountId();

                // Contacts are loaded in the background only when the task already stores phone
                // numbers; loadContactsAsyncTaskOnPostExecute receives the result.
                if (!TextUtils.isEmpty(mTask.getContactPhone())) {
                    mLoadContactsTask = new LoadContactsAsyncTask(mActivity, this);
                    mLoadContactsTask.execute(mTask);
                }

                // subtasks are loaded in the onLoadFinished-method
                if (mTask.getParentId() != null) {
                    // A task with a parent gets no subtask section, so only top-level tasks start
                    // loader 1 for their children.
                    mTaskChildsTitle.setVisibility(View.GONE);
                    mAddTaskChildsLayout.setVisibility(View.GONE);
                } else {
                    getLoaderManager().initLoader(1, null, this);
                }
            }
            // new task
            else {
                mTitleEdit.requestFocus();

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mActivity);

                // set preset date
                int defDate = Integer.parseInt(settings.getString("duedatedefault", "-1"));
                // A preset due date applies only when the new task has no due date
                // (Long.MAX_VALUE). Local today's fields are set into the UTC calendar to get UTC
                // midnight of the local date; with a preset of 1 the due date becomes tomorrow.
                // The default time and reminder offset are then copied in.
                if (defDate != -1 && mTask.getDue() == Long.MAX_VALUE) {
                    Calendar today = Calendar.getInstance();
                    mCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                            today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    mCalendar.set(Calendar.MILLISECOND, 0);
                    mCalendar.add(Calendar.DAY_OF_YEAR, defDate);
                    mTask.setDue(mCalendar.getTimeInMillis());
                    mTask.setTime(mRemTime);
                    mTask.setReminderDaysBefore(mRemDays);
                }
                String defList = settings.getString("tasklistdefault", "");
                // An empty preference means no preferred list; onLoadFinished then falls back to
                // the first list.
                if (!defList.equals("")) mTask.setTaskListId(defList);
            }
        } else {
            // Restores every model list and flag under the same keys that onSaveInstanceState
            // writes.
            mTask = GsonSingleton.get().fromJson(savedInstanceState.getString(TASK_ARGUMENT), BizTask.class);

            Type listType = new TypeToken<ArrayList<BizTask>>() {
            }.getType();
            mTaskChilds = GsonSingleton.get().fromJson(savedInstanceState.getString(TASK_CHILDS_ARGUMENT), listType);
            mRemovedChilds = GsonSingleton.get().fromJson(savedInstanceState.getString(TASK_REMOVED_CHILDS_ARGUMENT), listType);

            Type contactListType = new TypeToken<ArrayList<Contact>>() {
            }.getType();
            mTaskContacts = GsonSingleton.get().fromJson(savedInstanceState.getString(TASK_CONTACTS), contactListType);

            mEditMode = savedInstanceState.getBoolean("mEditMode");
            mOldAccount = savedInstanceState.getString("mOldAccount");
            mOldListId = savedInstanceState.getString("mOldListId");
            mTaskEdited = savedInstanceState.getBoolean("mTaskEdited");

            if (mTask.getParentId() != null) {
                mTaskChildsTitle.setVisibility(View.GONE);
                mAddTaskChildsLayout.setVisibility(View.GONE);
            }
            // The views are rebuilt from the restored lists because the subtask and contact rows
            // are created in code and not kept by the layout.
            addSubTaskViews();
            fillContactsView();
        }

        // init task lists loader
        getLoaderManager().initLoader(0, null, this);

        // spinner adapters
        ArrayAdapter<CharSequence> remAdapter = ArrayAdapter.createFromResource(mActivity, R.array.days_before,
                android.R.layout.simple_spinner_item);
        remAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRemSpinner.setAdapter(remAdapter);

        ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter.createFromResource(mActivity, R.array.repeat_mode,
                android.R.layout.simple_spinner_item);
        repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRepeatSpinner.setAdapter(repeatAdapter);

        // initialize view elements with local task data
        mTitleEdit.setText(mTask.getTitle());
        // changeDue refreshes the due, time and reminder widgets through its chain. Passing the
        // task's current due date leaves mTaskEdited unchanged when nothing differs.
        changeDue(mTask.getDue());
        mPriorityButtonHolder.setSingleButtonEnabled(mTask.getPriority());
        mRepeatSpinner.setSelection(getRepeatPositionForField(mTask.getRepeatField()));
        changeRepeatMode(mTask.getRepeatField());


        // notes
        mNotesEdit.setText(mTask.getNotes());

        int repeatMode = mTask.getRepeatField();
        // The value 0 stands for no repeat. The interval, the base choice and the unit show only
        // for a repeating task, and the weekday row only for weekly repetition.
        mRepeatSpinner.setSelection(getRepeatPositionForField(repeatMode));
        mRepeatEveryLayout.setVisibility(repeatMode == 0 ? View.GONE : View.VISIBLE);
        mRepeatEveryText.setText(Integer.toString(mTask.getRepeatInterval()));
        mRepeatEveryUnit.setText(getRepeatUnitForField(mActivity, repeatMode));
        mRepeatBase.setVisibility(repeatMode == 0 ? View.GONE : View.VISIBLE);
        mRepeatBase.check(mTask.isRepeatUseCompletion() ? R.id.edit_repeat_base_completion : R.id.edit_repeat_base_due);
        mRepeatDayHolder.setVisibility(repeatMode == Calendar.WEEK_OF_YEAR ? View.VISIBLE : View.GONE);
        // Weekly days are stored as comma-separated DAY_OF_WEEK numbers. For example, "2,4" checks
        // the Monday and Wednesday buttons, whose tags are 2 and 4. The inner loop needs every
        // stored number to match one of the seven tags.
        if (!mTask.getRepeatWeeklyDays().equals("")) {
            String[] days = mTask.getRepeatWeeklyDays().split(",");
            if (days.length > 0) {
                for (String day : days) {
                    int dow = Integer.parseInt(day);
                    int index = 0;
                    while (dow != (Integer) mRepeatDayButtons[index].getTag()) {
                        index++;
                    }
                    mRepeatDayButtons[index].setChecked(true);
                }
            }
        }

        // add listeners
        mTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onTitleTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mDueButton.setOnClickListener(this);
        mTodayButton.setOnClickListener(this);
        mNoDueButton.setOnClickListener(this);
        mTimeButton.setOnClickListener(this);
        mNoTimeButton.setOnClickListener(this);
        mRemSpinner.setOnItemSelectedListener(this);
        mNoRemButton.setOnClickListener(this);
        mRepeatSpinner.setOnItemSelectedListener(this);
        mRepeatEveryText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTaskEdited = true;
                // An empty field keeps interval 1 in the model but leaves the text empty. A "0" is
                // replaced by "1" with the cursor after it; that setText calls this watcher again
                // with "1".
                if (s.toString().equals("")) {
                    mTask.setRepeatInterval(1);
                } else if (s.toString().equals("0")) {
                    mRepeatEveryText.setText("1");
                    mRepeatEveryText.setSelection(1);
                    mTask.setRepeatInterval(1);
                } else {
                    mTask.setRepeatInterval(Integer.parseInt(s.toString()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mRepeatBase.setOnCheckedChangeListener(this);
        mListSpinner.setOnItemSelectedListener(this);
        mNotesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onNotesTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Opening the contact picker needs READ_CONTACTS. Without it the handler is asked to
        // request it, and permissionGranted opens the picker once it is granted.
        mLayoutContactEdit.setOnClickListener(v -> {
            if (PermissionHelper.hasPermission(mActivity, new String[] { Manifest.permission.READ_CONTACTS })) {
                startContactAppForResult();
            } else if (mContactPermissionHandler != null) {
                mContactPermissionHandler.requestPermissionAfterEducation();
            }
        });

        mAddTaskNewButton.setOnClickListener(this);
        // The Done action adds the typed subtask and rebuilds the rows. Returning true consumes
        // every editor action, including the others.
        mAddTaskEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                addNewSubTask();
                addSubTaskViews();
            }
            return true;
        });

        mPriorityButtonHolder.setOnPriorityChangedListener((priority, selectedPriorities) -> {
            // The edit flag is set only when the priority really changes.
            if (priority != mTask.getPriority()) mTaskEdited = true;
            mTask.setPriority(priority);
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the same keys that the restore branch of onActivityCreated reads; a key renamed on
        // one side would lose that state on recreation.
        super.onSaveInstanceState(outState);

        outState.putString(TASK_ARGUMENT, GsonSingleton.get().toJson(mTask));
        outState.putString(TASK_CHILDS_ARGUMENT, GsonSingleton.get().toJson(mTaskChilds));
        outState.putString(TASK_REMOVED_CHILDS_ARGUMENT, GsonSingleton.get().toJson(mRemovedChilds));
        outState.putString(TASK_CONTACTS, GsonSingleton.get().toJson(mTaskContacts));

        outState.putBoolean("mEditMode", mEditMode);
        outState.putString("mOldAccount", mOldAccount);
        outState.putString("mOldListId", mOldListId);
        outState.putBoolean("mTaskEdited", mTaskEdited);
    }

    @Override
    public void permissionGranted(String[] grantedPermissions) {
        startContactAppForResult();
    }

    @Override
    public void showRationaleMessage(String[] deniedNotGrantedPermissions) {

    }

    @Override
    public void showSystemSettingsMessage(String[] deniedPermissions, Intent shownRequestRationale) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go to the handler, which calls permissionGranted or the message
        // callbacks.
        mContactPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void loadContactsAsyncTaskOnPostExecute(List<Contact> contacts) {
        // A null result becomes an empty list so fillContactsView and save() always see a list.
        // Clearing mLoadContactsTask afterwards tells save() that loading has finished.
        if (contacts != null) mTaskContacts = contacts;
        else mTaskContacts = new ArrayList<>();

        fillContactsView();
        mLoadContactsTask = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LINKCONTACT) {
            // A cancelled pick or a missing data URI is ignored; the contact is added to the list
            // only if it can be resolved from the intent.
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                Contact contact = Contact.getContactFromIntent(mActivity, data);
                if (contact != null) {
                    mTaskContacts.add(contact);
                    fillContactsView();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startContactAppForResult() {
        // Picks from phone-number entries, so the chosen contact carries the number that save()
        // stores.
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),
                REQUEST_CODE_LINKCONTACT);
    }

    private void fillContactsView() {
        // Rebuilds every contact row from mTaskContacts, so callers only need to change the list
        // first.
        mLayoutContacts.removeAllViews();

        if (mTaskContacts != null && mTaskContacts.size() > 0) {
            mLayoutContacts.setVisibility(View.VISIBLE);

            for (final Contact contact : mTaskContacts) {
                final View contactsTabletLayout = mInflater.inflate(R.layout
                        .detailtaskfragment_contact, mLayoutContacts, false);
                final QuickContactBadge contactBadge = (QuickContactBadge) contactsTabletLayout
                        .findViewById(R.id.detail_contact_badge);
                TextView contactNameTextView = (TextView) contactsTabletLayout
                        .findViewById(R.id.detail_contact_name);
                contactsTabletLayout.findViewById(R.id.detail_contact_button).setVisibility(View.GONE);
                final ImageButton removeButton = (ImageButton) contactsTabletLayout.findViewById
                        (R.id.detail_contact_button_remove);
                removeButton.setVisibility(View.VISIBLE);

                // an id of -1 marks a contact that is not in the address book
                if (contact.getId() != -1L) {
                    // Address book contacts show their name, and tapping the name opens the quick
                    // contact badge. Other contacts show only the number.
                    contactNameTextView.setText(contact.getDisplay_name());
                    contactNameTextView.setOnClickListener(v -> contactBadge.performClick());

                    contactBadge.assignContactUri(ContactsContract.Contacts.getLookupUri(contact.getId(),
                            contact.getLookup_key()));
                    if (contact.getThumbnail_uri() != null) {
                        DetailTaskFragment.loadContactPhotoThumbnail(mActivity, contact.getThumbnail_uri(),
                                contactBadge);
                    } else {
                        contactBadge.setImageToDefault();
                    }
                } else {
                    contactNameTextView.setText(contact.getNumber());
                    contactBadge.setVisibility(View.GONE);
                }

                // Removing a contact changes only the list and the row; save() rebuilds the stored
                // phone string from what is left.
                removeButton.setOnClickListener(v -> {
                    mTaskContacts.remove(contact);
                    mLayoutContacts.removeView(contactsTabletLayout);
                    mLayoutContacts.invalidate();
                });

                mLayoutContacts.addView(contactsTabletLayout);
            }
        } else {
            mLayoutContacts.setVisibility(View.GONE);
        }
    }

    private void addSubTaskViews() {
        // Also picks up any text left in the add field before drawing the rows, so a typed title
        // is not lost.
        mTaskChildsLayout.removeAllViews();

        // in case the user forgot to press the add button
        addNewSubTask();

        for (int a = 0; a < mTaskChilds.size(); a++) {
            getSubTaskView(a, mTaskChildsLayout);
        }
    }

    private void addNewSubTask() {
        String addTitle = mAddTaskEditText.getText().toString();
        // An empty title adds nothing. A new subtask gets a random UUID and a null list id, which
        // marks it as unsaved until save() inserts it.
        if (!addTitle.equals("")) {
            BizTask task = new BizTask();
            task.setId(UUID.randomUUID().toString());
            task.setTitle(addTitle);
            mTaskChilds.add(task);
            mAddTaskEditText.setText("");
            mTaskEdited = true;
        }
    }

    /**
     * Inflates one editable subtask row for mTaskChilds at the given position and adds it to
     * parentView. The listeners capture the task object, not the position, so removing other rows
     * does not affect them.
     */
    public View getSubTaskView(final int position, ViewGroup parentView) {
        final View child = mInflater.inflate(R.layout.edittaskfragment_childtask,
                parentView, false);
        final BizTask childTask = mTaskChilds.get(position);
        EditText titleEditText = child.findViewById(R.id.edit_childtask_title);
        titleEditText.setText(childTask.getTitle());
        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String edit = s.toString();
                // Clearing a subtask's title deletes it, just like the delete button. Only stored
                // subtasks (with a non-null list id) are kept for trashing.
                if (edit.equals("")) {
                    mTaskChildsLayout.removeView(child);
                    mTaskChilds.remove(childTask);
                    if (childTask.getTaskListId() != null) mRemovedChilds.add(childTask);
                } else {
                    childTask.setTitle(edit);
                }
                mTaskEdited = true;
            }
        });
        // All rows use the same view ids, so the framework's id-based state saving would copy one
        // row's text into the others. The lists are restored from JSON instead.
        titleEditText.setSaveEnabled(false);
        ImageButton deleteButton = child.findViewById(R.id.edit_childtask_delete);
        deleteButton.setOnClickListener(v -> {
            mTaskEdited = true;
            mTaskChildsLayout.removeView(child);
            mTaskChilds.remove(childTask);
            if (childTask.getTaskListId() != null) mRemovedChilds.add(childTask);
        });
        deleteButton.setSaveEnabled(false);

        parentView.addView(child);

        return child;
    }

    private void onTitleTextChanged() {
        String edit = mTitleEdit.getText().toString();
        // An empty title shows an error but is still written to the model; save() refuses to save
        // while the error is set.
        if (edit.equals("")) {
            mTitleEdit.setError(mActivity.getString(R.string.titleempty));
        } else {
            mTitleEdit.setError(null);
            mTaskEdited = true;
        }
        mTask.setTitle(edit);
    }

    private void onNotesTextChanged() {
        String edit = mNotesEdit.getText().toString();
        mTask.setNotes(edit);
        mTaskEdited = true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.edit_list) {
            // Copies the account and color along with the list id so the task matches the chosen
            // list. Reselecting the current list changes nothing.
            if (!mTask.getTaskListId().equals(mTasklists[position].getId())) {
                mTask.setTaskListId(mTasklists[position].getId());
                mTask.setAccountId(mTasklists[position].getOwnerAccount());
                mTask.setListColor(mTasklists[position].getColor());
                mTaskEdited = true;
            }
        }
        else if (parent.getId() == R.id.edit_rem) {
            // The values array runs parallel to the labels, so the selected position indexes the
            // reminder offset in days.
            String dateArray[] = getResources().getStringArray(R.array.days_before_values);
            changeReminder(Integer.parseInt(dateArray[mRemSpinner.getSelectedItemPosition()]));
        }
        else if (parent.getId() == R.id.edit_repeatmode) {
            changeRepeatMode(getRepeatFieldForPosition(position));
        }
    }

    /**
     * Switching away from weekly repetition clears the weekday string, so it is not kept for
     * another mode. The widgets are refreshed even when the mode is unchanged.
     */
    private void changeRepeatMode(int newField) {
        if (newField != mTask.getRepeatField()) {
            mTaskEdited = true;
            mTask.setRepeatField(newField);
            if (newField != Calendar.WEEK_OF_YEAR) mTask.setRepeatWeeklyDays("");
        }

        mRepeatEveryLayout.setVisibility(newField == 0 ? View.GONE : View.VISIBLE);
        // The text is set only when it differs, because each setText runs the interval watcher,
        // which marks the task as edited.
        if (!mRepeatEveryText.getText().toString().equals(Integer.toString(mTask.getRepeatInterval())))
            mRepeatEveryText.setText(Integer.toString(mTask.getRepeatInterval()));
        mRepeatBase.setVisibility(newField == 0 ? View.GONE : View.VISIBLE);
        mRepeatBase.check(mTask.isRepeatUseCompletion() ? R.id.edit_repeat_base_completion :
                R.id.edit_repeat_base_due);
        mRepeatEveryUnit.setText(getRepeatUnitForField(mActivity, newField));
        mRepeatDayHolder.setVisibility(newField == Calendar.WEEK_OF_YEAR ? View.VISIBLE : View.GONE);
        if (!mTask.getRepeatWeeklyDays().equals("")) {
            String[] days = mTask.getRepeatWeeklyDays().split(",");
            if (days.length > 0) {
                for (String day : days) {
                    int dow = Integer.parseInt(day);
                    int index = 0;
                    while (dow != (Integer) mRepeatDayButtons[index].getTag()) {
                        index++;
                    }
                    mRepeatDayButtons[index].setChecked(true);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mTaskEdited = true;
        // The completion option makes repetition count from completion; the other option counts
        // from the due date.
        mTask.setRepeatUseCompletion(checkedId == R.id.edit_repeat_base_completion);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if      (id == R.id.edit_due) showDatePicker();
        else if (id == R.id.edit_today) {
            // Stores today's local date as UTC midnight, matching how the date pickers store due
            // dates.
            Calendar today = Calendar.getInstance();
            mCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                    today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            changeDue(mCalendar.getTimeInMillis());
        }
        else if (id == R.id.edit_nodue)   changeDue(Long.MAX_VALUE);
        else if (id == R.id.edit_time)    showTimePicker();
        else if (id == R.id.edit_notime)  changeTime(-1);
        else if (id == R.id.edit_norem) changeReminder(-1000);
        else if (id == R.id.actionbar_discard) finish();
        else if (id == R.id.actionbar_done) saveAndFinish();
        else if (id == R.id.day_button) {
            // the layout's tag is the index of its toggle button, the button's tag is the day of week
            ToggleButton dayButton = mRepeatDayButtons[(Integer) v.getTag()];
            // Toggles the button in code, then adds or removes its weekday in the repeat string
            // according to its new state.
            dayButton.toggle();
            adjustRepeatDays((Integer) dayButton.getTag(), dayButton.isChecked());
        }
        else if (id == R.id.edit_childtask_add_new) {
            // Adds the typed subtask, then redraws every row.
            addNewSubTask();
            addSubTaskViews();
        }
    }

    private void showDatePicker() {
        // get calendar
        final Calendar calendar = Calendar.getInstance();
        if (mTask.getDue() != Long.MAX_VALUE) {
            mCalendar.setTimeInMillis(mTask.getDue());
            calendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH));
        }

        // inflate the calendar
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.edittaskfragment_datepicker, null);
        final CalendarPickerView cpv = contentView.findViewById(R.id.picker);
        final Button month = contentView.findViewById(R.id.button_month);
        Button today = contentView.findViewById(R.id.button_today);

        // set date
        cpv.init(calendar.getTime());

        // Opens the platform date dialog to jump to a distant date; the chosen date is then
        // selected in the calendar view.
        month.setOnClickListener(v -> {
            calendar.setTime(cpv.getSelectedDate());
            new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                // only the first onDateSet call is handled
                boolean first = true;

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    if (first) {
                        first = false;
                        calendar.set(year, monthOfYear, dayOfMonth);
                        cpv.selectDate(calendar.getTime());
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar
                    .DAY_OF_MONTH)).show();
        });
        today.setOnClickListener(v -> cpv.selectDate(Calendar.getInstance().getTime()));

        // build and show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(contentView);
        builder.setTitle(getString(R.string.pickdate));
        // Confirming turns the selected local date into UTC midnight and passes it to changeDue.
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            dialog.dismiss();
            calendar.setTime(cpv.getSelectedDate());
            mCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            changeDue(mCalendar.getTimeInMillis());
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss());
        final Dialog dialog = builder.create();
        cpv.setOnMonthChangedListener((monthIndex, year, monthName) -> month.setText(monthName));
        // Tapping a date commits it at once, just like the positive button.
        cpv.setOnDateSelectedListener(date -> {
            dialog.dismiss();
            calendar.setTime(date);
            mCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);
            changeDue(mCalendar.getTimeInMillis());
        });
        dialog.show();

        // set fixed height of the dialog for layout fitting
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.calendar_picker_height);
            int height = Math.round(displayMetrics.heightPixels * 0.95f);
            params.height = height < maxHeight ? height : maxHeight;
            window.setAttributes(params);
        }
    }

    private void showTimePicker() {
        // start with the task time, else the default reminder time, else noon
        final boolean is24HourFormat = android.text.format.DateFormat.is24HourFormat(mActivity);
        int time;
        if (mTask.getTime() == -1) {
            // Times are minutes since midnight, so 720 is 12 × 60, noon, and 570 would open at
            // 9:30.
            time = mRemTime == -1 ? 720 : mRemTime;
        } else {
            time = mTask.getTime();
        }

        // show time picker
        new TimePickerDialog(mActivity, (view, hourOfDay, minute) -> changeTime(hourOfDay * 60 + minute),
                time / 60, time % 60, is24HourFormat).show();
    }

    private void changeDue(long newDue) {
        // set mod vars
        boolean noDue = newDue == Long.MAX_VALUE;
        int time = noDue ? -1 : mTask.getTime();
        if (mTask.getDue() != newDue) {
            mTaskEdited = true;
            time = mTask.getDue() == Long.MAX_VALUE ? mRemTime : time;
            mTask.setDue(newDue);
            adjustRepeatRules();
        }
        if (noDue) {
            mTask.setDueWeekDay(-1);
        } else {
            mCalendar.setTimeInMillis(newDue);
            // Stores the due date's weekday, or -1 when there is no due date.
            mTask.setDueWeekDay(mCalendar.get(Calendar.DAY_OF_WEEK));
        }

        // set view vars
        mDueButton.setText(getDateText(newDue));
        mNoDueButton.setVisibility(noDue ? View.GONE : View.VISIBLE);

        // update dependencies
        changeTime(time);
    }

    private void changeTime(int newTime) {
        boolean noTime = newTime == -1;
        // No time means no reminder (-1000). Setting a time on a task that had none takes the
        // default offset mRemDays.
        int daysBefore = noTime ? -1000 : mTask.getReminderDaysBefore();
        if (mTask.getTime() != newTime) {
            if (mTask.getTime() == -1) daysBefore = mRemDays;
            mTaskEdited = true;
            mTask.setTime(newTime);
        }

        // set view vars
        mTimeButton.setText(getTimeText());
        // A time can only be picked while the task has a due date.
        mTimeButton.setEnabled(mTask.getDue() != Long.MAX_VALUE);
        mNoTimeButton.setVisibility(noTime ? View.GONE : View.VISIBLE);

        // update dependencies
        changeReminder(daysBefore);
    }

    private void changeReminder(int daysBefore) {
        // set mod vars
        if (daysBefore != mTask.getReminderDaysBefore()) {
            mTaskEdited = true;
            mTask.setReminderDaysBefore(daysBefore);
        }
        // Recomputes the reminder moment from the current due date, time and offset. If it moved,
        // the reminder state is reset to 0 before the new value is stored; a reminder with a
        // missing part becomes 0.
        Long reminder = calculateReminder(mTask.getDue(), mTask.getTime(),
                mTask.getReminderDaysBefore());
        if (!reminder.equals(mTask.getReminder())) mTask.setReminderState(0);
        mTask.setReminder(reminder);

        // set view vars
        mRemSpinner.setSelection(getDayItem(mTask.getReminderDaysBefore()));
        mRemSpinner.setEnabled(mTask.getTime() != -1);
        mNoRemButton.setVisibility(daysBefore == -1000 ? View.GONE : View.VISIBLE);
    }

    /**
     * Generates a string representation of the due date
     *
     * @param due Date in milliseconds (long)
     * @return <String> of the date or the value of R.string.nodue
     */
    private String getDateText(long due) {
        if (due != Long.MAX_VALUE) {
            mCalendar.setTimeInMillis(due);
            return mDateFormat.format(mCalendar.getTime());
        }

        return mActivity.getString(R.string.nodue);
    }

    private String getTimeText() {
        int time = mTask.getTime();
        if (time != -1)
            return String.format("%02d:%02d", time / 60, time % 60);

        return mActivity.getString(R.string.notime);
    }

    private void adjustRepeatRules() {
        // mark the day if due got changed and the changed day is marked as disabled
        if (mTask.getDue() != Long.MAX_VALUE) {
            mCalendar.setTimeInMillis(mTask.getDue());
            int dow = mCalendar.get(Calendar.DAY_OF_WEEK);
            int index = 0;
            while (dow != (Integer) mRepeatDayButtons[index].getTag()) {
                index++;
            }
            if (!mRepeatDayButtons[index].isChecked()) {
                mRepeatDayButtons[index].setChecked(true);
                adjustRepeatDays(dow, true);
            }
        }
    }

    private void adjustRepeatDays(int dow, boolean add) {
        // Adding gives "3" from "" and "2,3" from "2". Removing 3 from "2,3,5" drops "3," to leave
        // "2,5". Since the weekday values are the single digits 1 to 7, these substring
        // replacements cannot hit another day.
        String days = mTask.getRepeatWeeklyDays(), newdays;

        if (add) newdays = days + (days.equals("") ? dow : "," + dow);
        else newdays = days.replace(dow + ",", "").replace("," + dow, "").replace("" +
                dow, "");
        mTask.setRepeatWeeklyDays(newdays);
        mTaskEdited = true;
    }

    /**
     * Returns the reminder time in millis, or 0 when the due date, time or offset is missing. The
     * UTC due date is turned into the same local date. Offsets below 31 count as days (a negative
     * one moves forward), 365 means one year, and other values count as days/31 months, so 62
     * means two months. For example, due March 10 with time 540 and offset 1 gives March 9 at
     * 09:00 local time.
     */
    public static long calculateReminder(Long due, int time, int daysBefore) {
        // no reminder without due date, time or reminder offset
        if (due == null || due == Long.MAX_VALUE || time == -1 || daysBefore == -1000) return 0;

        // temporary calendar instance
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(due);
        Calendar remCal = Calendar.getInstance();
        // set(year, month, day) keeps the current time of day, so the hour, minute, second and
        // millisecond are overwritten below.
        remCal.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // set date, time and return values
        if (daysBefore < 31) {
            remCal.add(Calendar.DAY_OF_YEAR, daysBefore * -1);
        } else if (daysBefore == 365) {
            remCal.add(Calendar.YEAR, -1);
        } else {
            remCal.add(Calendar.MONTH, (daysBefore / 31) * -1);
        }
        remCal.set(Calendar.HOUR_OF_DAY, time / 60);
        remCal.set(Calendar.MINUTE, time % 60);
        remCal.set(Calendar.SECOND, 0);
        remCal.set(Calendar.MILLISECOND, 0);

        return remCal.getTimeInMillis();
    }

    public void saveAndFinish() {
        // Closes the screen only if save() accepts the title.
        if (save()) finish();
    }

    public void finish() {
        // The running contact load is cancelled so it cannot call back into a finished screen.
        // RESULT_OK is set for discard as well as done.
        if (mLoadContactsTask != null) {
            mLoadContactsTask.cancel(true);
        }
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    public boolean save() {
        // A title with an error, or an empty title, blocks saving and moves focus to the title
        // field.
        if (mTitleEdit.getError() != null) {
            mTitleEdit.requestFocus();
            return false;
        }
        if (mTitleEdit.getText().toString().equals("")) {
            mTitleEdit.setError(mActivity.getString(R.string.titleempty));
            mTitleEdit.requestFocus();
            return false;
        }

        // Contacts are stored as phone numbers joined with a trailing comma, like "111,222,". A
        // change counts as an edit only if the count differs or a number is new. String.split
        // drops the trailing empty entry, so "111,222," splits into two numbers. While the stored
        // contacts are still loading, an empty list removes none of them.
        if (mTaskContacts != null && mTaskContacts.size() > 0) {
            // With no numbers stored yet, any contact counts as a change.
            if (!TextUtils.isEmpty(mTask.getContactPhone())) {
                String[] oldContacts = mTask.getContactPhone().split(",");
                boolean identical = true;
                if (mTaskContacts.size() != oldContacts.length) identical = false;
                StringBuilder builder = new StringBuilder();
                for (Contact contact : mTaskContacts) {
                    boolean found = false;
                    for (String number : oldContacts) {
                        if (number.equals(contact.getNumber())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) identical = false;
                    builder.append(contact.getNumber());
                    builder.append(",");
                }
                mTask.setContactPhone(builder.toString());
                if (!identical) mTaskEdited = true;
            } else {
                StringBuilder builder = new StringBuilder();
                for (Contact contact : mTaskContacts) {
                    builder.append(contact.getNumber());
                    builder.append(",");
                }
                mTask.setContactPhone(builder.toString());
                mTaskEdited = true;
            }
        } else if (mLoadContactsTask == null && !TextUtils.isEmpty(mTask.getContactPhone())) {
            mTask.setContactPhone("");
            mTaskEdited = true;
        }

        // in case the user forgot to press the add button
        addNewSubTask();

        // With no edits nothing is written, but true is still returned so the screen closes.
        if (mTaskEdited) {
            // update task(s)
            if (mEditMode) {
                // Deleted stored subtasks go to the trash before the remaining ones are updated.
                for (BizTask removed : mRemovedChilds) {
                    ProviderWrapper.moveToTrash(mActivity, removed, true, true);
                }
                // Within the same list, subtasks are renumbered after the parent's position in
                // steps of 1000, or 100 once past 2,000,000,000; a parent at 5000 gives 6000 and
                // 7000. New subtasks also inherit the parent's account, list, color and id. A
                // changed list goes through changeListOfTask with all children instead.
                if (mOldListId.equals(mTask.getTaskListId())) {
                    ProviderWrapper.updateTask(mActivity, mTask, true);
                    int ntaskposition = mTask.getBizPosition();
                    for (BizTask task : mTaskChilds) {
                        ntaskposition += ntaskposition < 2000000000 ? 1000 : 100;
                        if (task.getTaskListId() != null) { // edit old
                            task.setBizPosition(ntaskposition);
                            ProviderWrapper.updateTask(mActivity, task, true);
                        } else {
                            task.setBizPosition(ntaskposition);
                            task.setAccountId(mTask.getAccountId());
                            task.setTaskListId(mTask.getTaskListId());
                            task.setListColor(mTask.getListColor());
                            task.setParentId(mTask.getId());
                            ProviderWrapper.insertSubTask(mActivity, task, true);
                        }
                    }
                }
                else ProviderWrapper.changeListOfTask(mActivity, mTask,
                            mTaskChilds.toArray(new BizTask[] { }), mOldListId, mOldAccount, true);
            }
            // create task with subtasks
            else {
                // A new task gets a random UUID and Long.MAX_VALUE as its completed value, and is
                // inserted together with its subtasks.
                mTask.setCompleted(Long.MAX_VALUE);
                mTask.setId(UUID.randomUUID().toString());
                ProviderWrapper.insertTask(mActivity, mTask, mTaskChilds.toArray(new BizTask[] { }), true);
            }

            Toast.makeText(mActivity, R.string.saved, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 loads every task list; any other id loads the children of the current task.
        if (id == 0) return ProviderQueryWrapper.getAllTasklistsCursorLoader(mActivity);
        else return ProviderQueryWrapper.getChildTasksOfTaskLoader(mActivity, mTask.getId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            mTasklists = ModelCursorTransformer.cursorToTasklists(data);
            int position = 0;
            // Finds the spinner position of the task's list, or keeps 0 (the first list) when the
            // id matches none, such as a new task with no preferred list.
            for (int a = 0; a < mTasklists.length; a++) {
                if (mTasklists[a].getId().equals(mTask.getTaskListId())) position = a;
            }
            // The list data is copied into the task before setSelection, so the resulting
            // onItemSelected sees matching ids and does not mark an edit.
            mTask.setTaskListId(mTasklists[position].getId());
            mTask.setAccountId(mTasklists[position].getOwnerAccount());
            mTask.setListColor(mTasklists[position].getColor());
            mListSpinner.setAdapter(new TasklistSpinnerAdapter(mActivity, mTasklists));
            mListSpinner.setSelection(position);
        } else if (loader.getId() == 1) {
            // Loaded children replace the list and the rows are rebuilt. The loader is then
            // destroyed so it delivers no later results that would replace mTaskChilds.
            mTaskChilds = ModelCursorTransformer.cursorToTasks(data);
            addSubTaskViews();

            getLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Maps a reminder offset to its spinner position. -1000 gives 0 and 365 gives 18. A negative
     * value -d gives d + 18, so -1 gives 19. Values 0 to 7 give 1 to 8. Values 8 to 30 count weeks
     * plus 7, so 14 gives 9. Values of 31 and up count months plus 11, so 62 gives 13.
     */
    public static int getDayItem(int days) {
        if (days == -1000) return 0;
        else if (days == 365) return 18;
        else if (days < 0) return days * -1 + 18;
        else if (days < 8) return days + 1;
        else if (days < 31) return (days / 7) + 7;
        else return (days / 31) + 11;
    }

    /**
     * Unit label for the repeat interval; no repeat (0) or an unknown field gives an empty string.
     */
    public static String getRepeatUnitForField(Context context, int repeat) {
        switch (repeat) {
            case Calendar.DAY_OF_YEAR:
                return context.getString(R.string.repeat_days);
            case Calendar.WEEK_OF_YEAR:
                return context.getString(R.string.repeat_weeks);
            case Calendar.MONTH:
                return context.getString(R.string.repeat_months);
            case Calendar.YEAR:
                return context.getString(R.string.repeat_years);
            default:
                return "";
        }
    }

    /**
     * Spinner position to Calendar field; position 0 or an unknown position gives 0, no repeat.
     */
    private int getRepeatFieldForPosition(int pos) {
        switch (pos) {
            case 1:
                return Calendar.DAY_OF_YEAR;
            case 2:
                return Calendar.WEEK_OF_YEAR;
            case 3:
                return Calendar.MONTH;
            case 4:
                return Calendar.YEAR;
            default:
                return 0;
        }
    }

    /**
     * The inverse of getRepeatFieldForPosition, used to select the stored repeat mode in the
     * spinner.
     */
    private static int getRepeatPositionForField(int field) {
        switch (field) {
            case Calendar.DAY_OF_YEAR:
                return 1;
            case Calendar.WEEK_OF_YEAR:
                return 2;
            case Calendar.MONTH:
                return 3;
            case Calendar.YEAR:
                return 4;
            default:
                return 0;
        }
    }
}
