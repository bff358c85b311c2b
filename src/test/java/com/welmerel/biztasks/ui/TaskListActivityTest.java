/*
 * Runs the main screen under Robolectric over a fixed fixture. It checks listing, drawer counts,
 * ticking and trash, sorting, postponing, indenting, dragging, quick add, search, the detail pane
 * and the options menu. The fixture is written through ProviderWrapper before each test, with
 * Host.settle() after each write. Tests then launch through Host.launch(), either as the launcher
 * does or on the Work list through the stored selection. Helpers walk the view tree depth first to
 * read visible texts and find rows, and reach into activity and fragment state through fields and
 * reflection where no view shows the value.
 */
package com.welmerel.biztasks.ui;

import static com.welmerel.biztasks.Fixtures.day;
import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.database.TaskContentProvider;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.preferences.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The main screen, started as the launcher starts it, over a "Work" list made through the app's
 * provider wrapper: an overdue task with a subtask, one due tomorrow and one done.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TaskListActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BizTaskList work;
    /**
     * The overdue task with a subtask; tests compare stored ids and due dates against it.
     */
    private BizTask bank;

    /**
     * Captured when the test instance is built, before any test changes the default zone, and put
     * back after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Before
    public void makeWorkList() {
        // The new list is owned by the first account the provider returns.
        Cursor accounts = ProviderQueryWrapper.getAccounts(context, null);
        work = new BizTaskList();
        work.setId(UUID.randomUUID().toString());
        work.setTitle("Work");
        work.setOwnerAccount(ModelCursorTransformer.cursorToAccounts(accounts)[0].getId());
        work.setColor(0xff33b5e5);
        accounts.close();
        ProviderWrapper.insertTasklist(context, work);
        // Each write is settled before the next, so the list exists before its tasks and each task
        // exists before it is ticked.
        Host.settle();
        bank = task("Call the bank", day(-1));
        // A due of Long.MAX_VALUE stands for a task without a due date, as the date sort below
        // shows; the subtask has none.
        ProviderWrapper.insertTask(context, bank, new BizTask[]{task("Find the papers", Long.MAX_VALUE)}, true);
        Host.settle();
        ProviderWrapper.insertTask(context, task("Write report", day(1)), null, true);
        Host.settle();
        BizTask stamps = task("Buy stamps", Long.MAX_VALUE);
        ProviderWrapper.insertTask(context, stamps, null, true);
        Host.settle();
        // Buy stamps is ticked after it is inserted, giving the list one done task.
        ProviderWrapper.checkTask(context, stamps, true, false, true);
        Host.settle();
    }

    @Test
    public void startOffersAnAccountAndShowsTheDrawersListsWithCountsAndAListsTasksInOrder() throws Exception {
        // Launched as the launcher does, with no list chosen, the screen shows every task with the
        // subtask last, and the first start also offers to add an account.
        TaskListActivity activity = (TaskListActivity) Host.launch();
        assertEquals("Add account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(Arrays.asList("Call the bank", "Write report", "Buy stamps", "Find the papers"), titles(activity));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.settle();
        View drawer = activity.findViewById(R.id.menu_list);
        // Counts in order: All tasks has three open tasks (the overdue task, its subtask and the
        // report), Next 7 days has only the report, Local list has none, and Work has three. The
        // done task is not counted.
        assertEquals(Arrays.asList("All tasks", "Next 7 days", "Local list", "Work"), shown(drawer, R.id.menu_title));
        // open tasks; an empty list shows no count
        assertEquals(Arrays.asList("3", "1", "3"), shown(drawer, R.id.menu_count));

        tap(drawer, "Work");
        // Inside a list, a subtask follows its parent.
        assertEquals(Arrays.asList("Call the bank", "Find the papers", "Write report", "Buy stamps"), titles(activity));
        // Navigation item 2 is a display mode that shows only the done task.
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        Host.settle();
        assertEquals(Arrays.asList("Buy stamps"), titles(activity));
    }

    @Test
    public void tickingOffersClearWhichTrashesTheDoneTasksAndTheTrashRestoresThem() throws Exception {
        // Auckland is ahead of UTC, so the trash's day header is checked where the local day and
        // the UTC day can differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        TaskListActivity activity = launchOnWork();
        // Ticking a task shows the message bar's Clear button.
        row(activity, "Write report").findViewById(R.id.checkbox).performClick();
        Host.settle();
        TextView clear = (TextView) activity.findViewById(net.simonvt.messagebar.R.id.mbButton);
        assertTrue(clear.isShown());
        assertEquals("Clear", clear.getText().toString());

        // Clear trashes both done tasks, the report just ticked and the stamps, leaving the
        // overdue task and its subtask.
        clear.performClick();
        Host.settle();
        assertEquals(Arrays.asList("Call the bank", "Find the papers"), titles(activity));
        // A long tap selects the subtask into the action mode, whose delete item trashes it.
        tapRow(activity, "Find the papers", true);
        action(activity, R.id.delete);
        assertEquals(Arrays.asList("Call the bank"), titles(activity));

        shadowOf(activity).clickMenuItem(R.id.viewcleared);
        Host.settle();
        // The trash view shows all three trashed tasks.
        assertEquals(3, titles(activity).size());
        // trashed today, also east of UTC
        assertEquals(Arrays.asList("Today"), shown(activity.findViewById(R.id.content), R.id.text));
        action(activity, R.id.restoreall);
        // Restore all asks for confirmation; accepting empties the trash view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(Arrays.asList(), titles(activity));
        activity.finishActionModeIfRunning();
        Host.settle();
        // restored tasks go to the end of their list
        List<String> titles = titles(activity);
        assertEquals("Call the bank", titles.get(0));
        // Sorting the copy checks that all four came back, whatever order follows the first.
        titles.sort(null);
        assertEquals(Arrays.asList("Buy stamps", "Call the bank", "Find the papers", "Write report"), titles);
    }

    @Test
    public void theSortDialogOrdersTheListAndKeepsTheChoiceForIt() throws Exception {
        TaskListActivity activity = launchOnWork();
        // Option 3 sorts by title, grouped under one header per first letter.
        sortBy(activity, 3);
        assertEquals(Arrays.asList("Buy stamps", "Call the bank", "Find the papers", "Write report"), titles(activity));
        assertEquals(Arrays.asList("B", "C", "F", "W"), shown(activity.findViewById(R.id.content), R.id.text));
        // Option 2 is stored as SORT_DATE_REVERSED: the two undated tasks come first, then the
        // report due tomorrow, then the overdue task.
        sortBy(activity, 2);
        // no due date counts as latest
        assertEquals(Arrays.asList("Buy stamps", "Find the papers", "Write report", "Call the bank"), titles(activity));
        // The dialog's first item is the list's own manual order.
        assertEquals("Default (My order)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
        // The choice is stored per list, under sortmode followed by the list id.
        assertEquals(TaskListFragment.SORT_DATE_REVERSED, PreferenceManager.getDefaultSharedPreferences(context).getInt("sortmode" + work.getId(), 0));
        // titles that start with different accented letters get a header each
        ProviderWrapper.insertTask(context, task("\u00C9clairs for the team", Long.MAX_VALUE), null, true);
        ProviderWrapper.insertTask(context, task("\u00D6l wechseln", Long.MAX_VALUE), null, true);
        sortBy(activity, 3);
        // Both accented headers come after W, each kept apart from the plain letters.
        assertEquals(Arrays.asList("B", "C", "F", "W", "\u00C9", "\u00D6"), shown(activity.findViewById(R.id.content), R.id.text));
    }

    @Test
    public void postponingAnOverdueTaskMakesItDueTomorrow() throws Exception {
        TaskListActivity activity = launchOnWork();
        View row = row(activity, "Call the bank");
        // Only an overdue task offers postpone; the report, due tomorrow, hides it.
        assertEquals(View.GONE, row(activity, "Write report").findViewById(R.id.postpone).getVisibility());
        row.findViewById(R.id.postpone).performClick();
        Host.settle();
        assertEquals("Task postponed", ShadowToast.getTextOfLatestToast());
        // Postponing sets the due to the same day value that Fixtures.day(1) gives.
        assertEquals(day(1), ProviderQueryWrapper.getTaskById(context, bank.getId()).getDue());
        row = row(activity, "Call the bank");
        assertEquals("Tomorrow", ((TextView) row.findViewById(R.id.label_date)).getText().toString());
        // Once due tomorrow the task is no longer overdue, so its postpone button hides.
        assertEquals(View.GONE, row.findViewById(R.id.postpone).getVisibility());
    }

    @Test
    public void indentMakesATaskASubtaskOfThePreviousTopTaskAndOutdentUndoesIt() throws Exception {
        TaskListActivity activity = launchOnWork();
        tapRow(activity, "Write report", true);
        // A long tap starts the action mode; moving left is hidden for a top-level task.
        assertFalse(mode(activity).getMenu().findItem(R.id.moveleft).isVisible());
        // Moving right makes the report a subtask of the nearest top-level task above it, the
        // overdue task, passing over that task's own subtask.
        action(activity, R.id.moveright);
        String report = task(activity, "Write report").getId();
        assertEquals(bank.getId(), ProviderQueryWrapper.getTaskById(context, report).getParentId());
        int indent = context.getResources().getDimensionPixelSize(R.dimen.indent_base);
        // One indent level shifts the checkbox by indent_base pixels.
        assertEquals(indent, ((LinearLayout.LayoutParams) row(activity, "Write report").findViewById(R.id.checkbox).getLayoutParams()).leftMargin);
        assertTrue(mode(activity).getMenu().findItem(R.id.moveleft).isVisible());

        action(activity, R.id.moveleft);
        // Moving left clears the parent, and the margin goes back to 0.
        assertNull(ProviderQueryWrapper.getTaskById(context, report).getParentId());
        assertEquals(0, ((LinearLayout.LayoutParams) row(activity, "Write report").findViewById(R.id.checkbox).getLayoutParams()).leftMargin);
    }

    @Test
    public void draggingATaskCarriesItsSubtaskAndPlacesItHalfwayBetweenItsNewNeighbours() throws Exception {
        TaskListActivity activity = launchOnWork();
        // what the list view calls while "Call the bank" is dragged by its handle one row down
        TaskListDragController drag = ReflectionHelpers.getField(activity.findViewById(R.id.list_drag), "mFloatViewManager");
        drag.onCreateFloatView(0);
        drag.drag(0, 1);
        drag.drop(0, 1);
        Host.settle();
        // The subtask moves with its parent, below the report.
        assertEquals(Arrays.asList("Write report", "Call the bank", "Find the papers", "Buy stamps"), titles(activity));
        int report = position(activity, "Write report"), bank = position(activity, "Call the bank");
        int papers = position(activity, "Find the papers"), stamps = position(activity, "Buy stamps");
        // Each moved task gets the integer midpoint of the positions around it. With the report at
        // r and the stamps at s, the bank gets r + (s - r) / 2, and its subtask gets the midpoint
        // between the bank and s.
        assertEquals(report + (stamps - report) / 2, bank);
        assertEquals(bank + (stamps - bank) / 2, papers);

        // the list has reloaded: a finger on a row's handle drags it again, one row up
        View handle = row(activity, "Call the bank").findViewById(R.id.drag_handle);
        int[] at = new int[2];
        // The handle's centre in window coordinates is where the finger goes down.
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // Robolectric's looper would run the drop animation, which posts itself again, at one instant for ever
        ReflectionHelpers.setField(activity.findViewById(R.id.list_drag), "mDropAnimator", null);
        long time = SystemClock.uptimeMillis();
        // Step 0 presses. Steps 1 to 10 move up by a tenth of the handle height each, 20 ms apart.
        // Step 11 lifts a full handle height above the start, which is one row up.
        for (int step = 0; step <= 11; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float moved = y - Math.min(step, 10) * handle.getHeight() / 10f;
            // Events go to the decor view, so they pass through the normal touch dispatch to the
            // drag list.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, action, x, moved, 0));
        }
        Host.settle();
        // Dragged up past the report, the task comes first again, with its subtask still under it.
        assertEquals(Arrays.asList("Call the bank", "Find the papers", "Write report", "Buy stamps"), titles(activity));
        assertTrue(position(activity, "Call the bank") < position(activity, "Find the papers"));
        assertTrue(position(activity, "Find the papers") < position(activity, "Write report"));
    }

    @Test
    public void quickAddAddsTitledTasksAndSubtasksOfTheChosenTask() throws Exception {
        // Launched without a stored list, the screen shows a smart list.
        TaskListActivity activity = (TaskListActivity) Host.launch();
        shadowOf(activity).clickMenuItem(R.id.quickaddtasks);
        Host.settle();
        // the start shows a smart list: new tasks go to the first list
        EditText title = (EditText) activity.findViewById(R.id.quickadd_title);
        assertEquals("New task in Local list", title.getHint().toString());
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();
        // Done with an empty title adds nothing, so the four tasks remain.
        assertEquals(4, titles(activity).size());
        // the calendar dialog's day goes to the tasks added after it
        action(activity, R.id.choose_date);
        AlertDialog calendar = (AlertDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        ((CalendarView) calendar.findViewById(R.id.picker)).setDate(tomorrow.getTimeInMillis());
        calendar.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        title.setText("Post letters");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();
        // After adding, the field is emptied for the next title.
        assertEquals("", title.getText().toString());
        // The new task gets the chosen day, stored as the same value Fixtures.day(1) gives.
        assertEquals(day(1), task(activity, "Post letters").getDue());
        // The quick add mode is ended before the drawer is opened.
        activity.finishActionModeIfRunning();

        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.settle();
        tap(activity.findViewById(R.id.menu_list), "Work");
        shadowOf(activity).clickMenuItem(R.id.quickaddtasks);
        Host.settle();
        // A short tap during quick add picks the task that the next titles go under.
        tapRow(activity, "Call the bank", false);
        title = (EditText) activity.findViewById(R.id.quickadd_title);
        assertEquals("New subtask in Work", title.getHint().toString());
        title.setText("Sign forms");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.settle();
        // The new subtask is placed after the existing subtask of the same parent.
        assertEquals(Arrays.asList("Call the bank", "Find the papers", "Sign forms", "Write report", "Buy stamps"), titles(activity));
        assertEquals(bank.getId(), task(activity, "Sign forms").getParentId());
    }

    @Test
    public void searchShowsTheTasksWhoseTitleHoldsTheQuery() throws Exception {
        TaskListActivity activity = launchOnWork();
        shadowOf(activity).clickMenuItem(R.id.search);
        Host.settle();
        ((SearchView) activity.getSupportActionBar().getCustomView()).setQuery("pa", false);
        Host.settle();
        assertEquals(Arrays.asList("Find the papers"), titles(activity));
        // Back closes the search and brings back all four tasks.
        activity.onBackPressed();
        Host.settle();
        assertEquals(4, titles(activity).size());
        // the display mode outlasts a rotation with the search open
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        Host.settle();
        shadowOf(activity).clickMenuItem(R.id.search);
        Host.settle();
        // Rotates with the search open; after back, display mode 2 still applies, showing only the
        // done task.
        activity = recreate(activity);
        activity.onBackPressed();
        Host.settle();
        assertEquals(Arrays.asList("Buy stamps"), titles(activity));
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    public void onALargeScreenAnOpenedTaskShowsInTheDetailPane() throws Exception {
        TaskListActivity activity = launchOnWork();
        // On this wide layout, a short tap fills the detail pane with the task and its subtask's
        // title.
        tapRow(activity, "Call the bank", false);
        View pane = activity.findViewById(R.id.tasks_detail);
        assertEquals(Arrays.asList("Call the bank"), shown(pane, R.id.detail_title));
        assertEquals(Arrays.asList("Find the papers"), shown(pane, R.id.detail_child_title));
        // a rotation keeps the task in the pane
        activity = recreate(activity);
        assertEquals(Arrays.asList("Call the bank"), shown(activity.findViewById(R.id.tasks_detail), R.id.detail_title));
    }

    @Test
    public void theMenuOpensSettingsSyncsTheOnlineAccountsAndAfterManageTheDrawerFollowsTheLists() throws Exception {
        // An extra account is inserted straight through the provider, so the sync item has an
        // account to sync.
        context.getContentResolver().insert(TaskContentProvider.ACCOUNT_CONTENT_URI,
                ModelCursorTransformer.accountToValues(new BizAccount("g1", "someone@example.com", 0, true)));
        TaskListActivity activity = launchOnWork();
        // A fresh MenuBuilder is filled by the activity's own callbacks, so items can be selected
        // without the action bar.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);

        activity.onOptionsItemSelected(menu.findItem(R.id.settings));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for a result with request code 0; manage below uses 1.
        assertEquals(0, settings.requestCode);

        activity.onOptionsItemSelected(menu.findItem(R.id.sync));
        Host.settle();
        // A visible progress bar in the action bar shows that the sync is running.
        assertTrue(views(activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).stream()
                .anyMatch(view -> view instanceof ProgressBar && view.isShown()));
        ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(new Account("someone@example.com", "com.google"), "com.welmerel.biztasks.taskprovider");
        // One sync request was made for the added account and the provider authority, flagged as
        // manual.
        assertEquals(1, sync.syncRequests);
        assertTrue(sync.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        // the list shown is deleted in manage: back on the main screen, all tasks are shown (and
        // "Next 7 days", now empty, hides)
        activity.onOptionsItemSelected(menu.findItem(R.id.manage));
        ShadowActivity.IntentForResult manage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, manage.requestCode);
        ManageTasklistActivity lists = Robolectric.buildActivity(ManageTasklistActivity.class, manage.intent).setup().get();
        Host.settle();
        View row = null;
        // The manage screen's row is found by its title view, then climbed up to the ancestor that
        // holds its remove button.
        for (View view : views(lists.getWindow().getDecorView())) {
            if (view.getId() == R.id.listedit_title && ((TextView) view).getText().toString().equals("Work")) row = view;
        }
        while (row.findViewById(R.id.listedit_remove) == null) row = (View) row.getParent();
        row.findViewById(R.id.listedit_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        lists.finish();
        // The result is delivered as cancelled, yet the screen still notices the deleted list and
        // falls back to All tasks.
        shadowOf(activity).receiveResult(manage.intent, Activity.RESULT_CANCELED, null);
        Host.settle();
        assertEquals("All tasks", activity.mSelectedList.getTitle());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.settle();
        assertEquals(Arrays.asList("All tasks", "Local list"), shown(activity.findViewById(R.id.menu_list), R.id.menu_title));
    }

    /** Starts on the Work list, as the drawer leaves the choice for the next start */
    private TaskListActivity launchOnWork() throws Exception {
        // commit() writes at once, so the stored choice is there before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("selectedlist", work.getId()).commit();
        return (TaskListActivity) Host.launch();
    }

    /** Recreates the activity as a rotation does */
    private static TaskListActivity recreate(TaskListActivity activity) {
        // The shadow keeps the controller that built the activity; recreating through it replays a
        // configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        activity = (TaskListActivity) controller.recreate().get();
        Host.settle();
        return activity;
    }

    private static void sortBy(TaskListActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.sort);
        // The option is the index of the sort dialog's item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        Host.settle();
    }

    private static ActionMode mode(TaskListActivity activity) {
        // The contextual action mode is read from the activity's private field.
        return ReflectionHelpers.getField(activity, "mActionMode");
    }

    /** Taps an item of the contextual action bar */
    private static void action(TaskListActivity activity, int id) {
        // The item runs through the mode's menu as if it had been tapped.
        mode(activity).getMenu().performIdentifierAction(id, 0);
        Host.settle();
    }

    /** The titles of the task rows on the screen, top down */
    private static List<String> titles(TaskListActivity activity) {
        return shown(activity.findViewById(R.id.content), R.id.label_title);
    }

    private static View row(TaskListActivity activity, String title) {
        // Only shown titles count; a match is climbed up to its CheckableLinearLayout, which is
        // the row view.
        for (View view : views(activity.findViewById(R.id.content))) {
            if (view.getId() == R.id.label_title && view.isShown() && ((TextView) view).getText().toString().equals(title)) {
                while (!(view instanceof com.welmerel.biztasks.widget.CheckableLinearLayout)) view = (View) view.getParent();
                return view;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static BizTask task(TaskListActivity activity, String title) {
        // Reads the model list of the fragment tagged currentfragment rather than the provider, so
        // the ids are those the screen shows.
        for (BizTask task : ((TaskListFragment) activity.getSupportFragmentManager().findFragmentByTag("currentfragment")).mTasks) {
            if (task.getTitle().equals(title)) return task;
        }
        throw new AssertionError("no task " + title);
    }

    /** The stored position of the task shown with the title */
    private int position(TaskListActivity activity, String title) {
        // Read back from the provider, so it shows the position stored after a drag.
        return ProviderQueryWrapper.getTaskById(context, task(activity, title).getId()).getBizPosition();
    }

    /** Taps or long-taps a task row, as its list view hands it on */
    private static void tapRow(TaskListActivity activity, String title, boolean longTap) {
        View child = row(activity, title);
        while (!(child.getParent() instanceof AdapterView)) child = (View) child.getParent();
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        // A long tap calls the listener directly, as the list view would after a long press.
        if (longTap) list.getOnItemLongClickListener().onItemLongClick(list, child, position, position);
        else list.performItemClick(child, position, position);
        Host.settle();
    }

    /** Taps the clickable view that shows the text */
    private static void tap(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                while (!view.hasOnClickListeners()) view = (View) view.getParent();
                view.performClick();
                Host.settle();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    private static List<String> shown(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : views(root)) {
            // Views that are not shown are skipped, so only what is on screen counts.
            if (view.getId() == id && view.isShown()) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /** The views under root, depth first */
    private static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // Children are added right after their parent, so texts come out in the tree's order, top
        // down for a vertical list.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views.addAll(views(((ViewGroup) root).getChildAt(i)));
        }
        return views;
    }

    private BizTask task(String title, long due) {
        // newTask builds a task in the Work list; the due is then set to the given day value, or
        // to Long.MAX_VALUE for none.
        BizTask task = newTask(title, work);
        task.setDue(due);
        return task;
    }
}
