/*
 * Exercises the task editor under Robolectric with a default zone far from UTC. The first test
 * edits an existing task's fields and subtasks and checks what is stored. The second checks that
 * an unchanged Done, an empty title and Discard leave the stored task as it was. Other tests
 * create a new task in a list picked on the spinner, and link a phone contact through the Contacts
 * provider declared here. Tasks are inserted and read through the provider wrappers; because
 * writes and loads run asynchronously, steps wait with Await.until or idle the main looper. Detail
 * screens are opened with DetailTaskActivityTest's start and text helpers.
 */
package com.welmerel.biztasks.ui;

import static com.welmerel.biztasks.Fixtures.newList;
import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EditTaskActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Default zone from before the test; tearDown restores it because the default is shared by
     * every test in the process.
     */
    private TimeZone mZone;

    // Due dates are midnight UTC of the picked local day: a zone far from UTC shows a shifted day.
    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void editedFieldsAndSubtasksAreStoredOnDone() {
        BizTaskList list = newList(context, "Work");
        BizTask task = newTask("Call the bank", list);
        BizTask sub = newTask("Find the papers", list);
        insert(task, sub);
        // as DetailTaskFragment's edit and the task list's contextual edit start it
        EditTaskActivity edit = start(EditTaskActivity.getIntent(context, task.getId()));
        ViewGroup childs = edit.findViewById(R.id.edit_childtasks);
        // Subtasks load after the screen opens; row 0 is edited further down, so it must exist
        // first.
        Await.until("subtasks", () -> childs.getChildCount() == 1);

        type(edit, R.id.edit_title, "Call the bank manager");
        type(edit, R.id.edit_notes, "Ask about the loan");
        // due date: the calendar dialog, its month button's date picker, then OK
        edit.findViewById(R.id.edit_due).performClick();
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        calendar.findViewById(R.id.button_month).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate only moves the picker; OK on the picker and then OK on the calendar dialog
        // are both needed to set the due date.
        picker.updateDate(2031, Calendar.MARCH, 14);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        calendar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(); // a dialog button's click is handled by a message
        edit.findViewById(R.id.edit_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        // 14:30 is stored as minutes after midnight: 14 × 60 + 30 = 870.
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        select(edit, R.id.edit_rem, 2); // 1 day before
        ((ViewGroup) edit.findViewById(R.id.edit_prioritybutton_holder)).getChildAt(4).performClick();
        select(edit, R.id.edit_repeatmode, 2); // weekly
        type(edit, R.id.edit_repeat_every, "2");
        ViewGroup days = edit.findViewById(R.id.edit_repeat_daybutton_holder);
        // Each day button's tag is a Calendar day constant, so Monday is found by comparing it
        // with Calendar.MONDAY.
        for (int i = 0; i < 7; i++) { // Friday 14 March 2031 is ticked by the due date; add Monday
            if ((Integer) days.getChildAt(i).findViewById(R.id.btn_day).getTag() == Calendar.MONDAY) days.getChildAt(i).performClick();
        }
        ((EditText) childs.getChildAt(0).findViewById(R.id.edit_childtask_title)).setText("Find all papers");
        // Typing a title and pressing the add button creates a second subtask row.
        type(edit, R.id.edit_childtask_add_title, "Copy the papers");
        edit.findViewById(R.id.edit_childtask_add_new).performClick();
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // Done finishes the screen at once; the save reaches the provider later, hence the wait
        // that follows.
        assertTrue(edit.isFinishing());

        Await.until("stored", () -> "Call the bank manager".equals(ProviderQueryWrapper.getTaskById(context, task.getId()).getTitle()));
        BizTask stored = ProviderQueryWrapper.getTaskById(context, task.getId());
        assertEquals("Ask about the loan", stored.getNotes());
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.clear();
        due.set(2031, Calendar.MARCH, 14);
        // The picked day must be stored as midnight UTC of that same day, not shifted by the
        // Auckland offset.
        assertEquals(due.getTimeInMillis(), stored.getDue());
        assertEquals(Calendar.FRIDAY, stored.getDueWeekDay());
        assertEquals(870, stored.getTime());
        assertEquals(1, stored.getReminderDaysBefore());
        // The stored reminder must equal the value recomputed from the stored due date, 870
        // minutes and 1 day before.
        assertEquals(EditTaskFragment.calculateReminder(stored.getDue(), 870, 1), stored.getReminder());
        assertEquals(3, stored.getPriority());
        assertEquals(Calendar.WEEK_OF_YEAR, stored.getRepeatField());
        assertEquals(2, stored.getRepeatInterval());
        // Weekly days are stored as Calendar constants joined by commas, due day first: FRIDAY is
        // 6 and MONDAY is 2, giving "6,2".
        assertEquals(Calendar.FRIDAY + "," + Calendar.MONDAY, stored.getRepeatWeeklyDays());
        Await.until("subtasks stored", () -> children(task).size() == 2);
        // The edited subtask comes first and the added one second.
        assertEquals("Find all papers", children(task).get(0).getTitle());
        assertEquals("Copy the papers", children(task).get(1).getTitle());
    }

    @Test
    public void unchangedDoneDiscardAndEmptyTitleStoreNothing() {
        BizTaskList list = newList(context, "Work");
        BizTask task = newTask("Call the bank", list);
        insert(task, newTask("Find the papers", list));
        // The updated timestamp before any edit; an unchanged Done must leave it as it is.
        long updated = ProviderQueryWrapper.getTaskById(context, task.getId()).getUpdated();

        EditTaskActivity edit = start(EditTaskActivity.getIntent(context, task.getId()));
        // Done is pressed only after the subtasks have loaded.
        Await.until("subtasks", () -> ((ViewGroup) edit.findViewById(R.id.edit_childtasks)).getChildCount() == 1);
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        assertTrue(edit.isFinishing());

        EditTaskActivity discard = start(EditTaskActivity.getIntent(context, task.getId()));
        type(discard, R.id.edit_notes, "Ask about the loan");
        type(discard, R.id.edit_title, "");
        // Clearing the title sets the error as soon as the text changes, before any Done.
        assertEquals(context.getString(R.string.titleempty), ((EditText) discard.findViewById(R.id.edit_title)).getError());
        discard.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        // With an empty title, Done keeps the screen open.
        assertFalse(discard.isFinishing());
        discard.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_discard).performClick();
        assertTrue(discard.isFinishing());

        // None of the three exits showed a toast.
        assertNull(ShadowToast.getLatestToast());
        BizTask stored = ProviderQueryWrapper.getTaskById(context, task.getId());
        assertEquals("Call the bank", stored.getTitle());
        assertEquals(updated, stored.getUpdated());
    }

    @Test
    public void newTaskGoesToThePickedList() {
        BizTaskList work = newList(context, "Work");
        BizTaskList home = newList(context, "Home");
        // as TaskListActivity's createtask action builds it
        BizTask task = new BizTask();
        // The new task carries only its list and account.
        task.setTaskListId(work.getId());
        task.setAccountId(work.getOwnerAccount());
        EditTaskActivity edit = start(EditTaskActivity.getIntent(context, task));
        Spinner lists = edit.findViewById(R.id.edit_list);
        // The list spinner's adapter is set once the lists load, so the scan waits for it.
        Await.until("lists", () -> lists.getAdapter() != null);
        for (int i = 0; i < lists.getCount(); i++) {
            // The spinner position is found by list id rather than assumed, since the order comes
            // from the provider.
            if (((BizTaskList) lists.getItemAtPosition(i)).getId().equals(home.getId())) select(edit, R.id.edit_list, i);
        }
        type(edit, R.id.edit_title, "Water the plants");
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();

        Await.until("inserted", () -> tasks(home.getId()).size() == 1);
        assertEquals("Water the plants", tasks(home.getId()).get(0).getTitle());
        // The task goes only to the list picked on the spinner, not to the list it was created
        // with.
        assertEquals(0, tasks(work.getId()).size());
    }

    @Test
    public void linkedPhoneContactShowsOnDetailScreen() {
        // Registers the Contacts class below under the contacts authority, so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        BizTask task = newTask("Call the bank", newList(context, "Work"));
        insert(task);
        EditTaskActivity edit = start(EditTaskActivity.getIntent(context, task.getId()));
        edit.findViewById(R.id.edit_contact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // Contact picking asks for a phone number, so the request uses the Phone content URI.
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.intent.getData());
        // the contacts app hands back the picked phone number's data row
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, 42)));
        View row = ((ViewGroup) edit.findViewById(R.id.edit_contact_layout)).getChildAt(0);
        assertEquals("Ann Smith", DetailTaskActivityTest.text(row, R.id.detail_contact_name));
        row.findViewById(R.id.detail_contact_name).performClick(); // opens the contact's card
        // The contact card is opened through a lookup URI built from contact id 7 and lookup key
        // "ann", both taken from the provider's row.
        assertEquals(ContactsContract.Contacts.getLookupUri(7, "ann"), shadowOf(edit).getNextStartedActivity().getData());
        edit.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();

        // The phone field stores each number followed by a comma, here a single number.
        Await.until("stored", () -> "5550101,".equals(ProviderQueryWrapper.getTaskById(context, task.getId()).getContactPhone()));
        Activity detail = DetailTaskActivityTest.start(ProviderQueryWrapper.getTaskById(context, task.getId()));
        ViewGroup contacts = detail.findViewById(R.id.detail_contact_layout);
        Await.until("contact shown", () -> contacts.getChildCount() == 1);
        assertEquals("Ann Smith", DetailTaskActivityTest.text(contacts.getChildAt(0), R.id.detail_contact_name));
        // Without the contacts permission the edit screen shows the stored number as it is.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        ViewGroup numbers = start(EditTaskActivity.getIntent(context, task.getId())).findViewById(R.id.edit_contact_layout);
        Await.until("number shown", () -> numbers.getChildCount() == 1);
        assertEquals("5550101", DetailTaskActivityTest.text(numbers.getChildAt(0), R.id.detail_contact_name));
        // Done before the stored contacts have loaded keeps them.
        ShadowPausedAsyncTask.overrideExecutor(loading -> { });
        start(EditTaskActivity.getIntent(context, task.getId())).getSupportActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        Host.settle();
        // The stored phone field must be unchanged even though the editor never loaded it.
        assertEquals("5550101,", ProviderQueryWrapper.getTaskById(context, task.getId()).getContactPhone());
    }

    /** Stand-in for the phone's contacts provider: Ann Smith (contact 7) with number 5550101 (data row 42) */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every query with at most one row. The permission check comes first and throws
         * without READ_CONTACTS. A "data" path gets the row with id 42. A "phone_lookup" path gets
         * the row with id 7 only when the looked-up number is the provider's own. Any other path
         * gets the id 7 row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                throw new SecurityException("no READ_CONTACTS");
            MatrixCursor cursor = new MatrixCursor(new String[]{Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME,
                    Data.LOOKUP_KEY, Data.PHOTO_THUMBNAIL_URI, Data.DATA1});
            boolean data = uri.getPathSegments().get(0).equals("data");
            if (data || !uri.getPathSegments().get(0).equals("phone_lookup") || uri.getLastPathSegment().equals("5550101"))
                cursor.addRow(new Object[]{data ? 42 : 7, 7, "Ann Smith", "ann", null, "5550101"});
            return cursor;
        }

        /**
         * The remaining operations are not used by these tests; they return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    void insert(BizTask task, BizTask... subs) {
        ProviderWrapper.insertTask(context, task, subs, true);
        // Waits until the task and every given subtask can be read back, so each test starts from
        // stored data.
        Await.until("tasks", () -> ProviderQueryWrapper.getTaskById(context, task.getId()) != null
                && children(task).size() == subs.length);
    }

    static EditTaskActivity start(Intent intent) {
        // setup() runs create, start and resume, so the views and the action bar exist on return.
        return Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
    }

    static void type(EditTaskActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Selects as the user does: the listener hears of it on the next layout */
    static void select(EditTaskActivity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    List<BizTask> children(BizTask task) {
        // Reads the task's subtasks from the provider and closes the cursor once they are
        // converted.
        Cursor cursor = ProviderQueryWrapper.getChildTasksOfTask(context, task.getId());
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor);
        cursor.close();
        return tasks;
    }

    List<BizTask> tasks(String listId) {
        // Same as children, but for all tasks of one list.
        Cursor cursor = ProviderQueryWrapper.getTasksByListCursor(context, listId, false);
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor);
        cursor.close();
        return tasks;
    }
}
