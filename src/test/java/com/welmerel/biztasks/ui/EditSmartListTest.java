/*
 * Builds smart lists through the edit screen and checks which tasks their saved filters select.
 * Each test inserts tasks with add, which waits until the provider holds the running count of
 * titled tasks. It then opens the editor from the manage-lists screen via openNew, adds filter
 * rows through the new-filter dialog and presses Done. The saved list is found by title with
 * smart, and titles runs its SQL selection again to get a sorted string to compare. After each
 * click, dialog choice or spinner change the main looper is idled, so listeners have run before
 * the next step reads the views.
 */
package com.welmerel.biztasks.ui;

import static com.welmerel.biztasks.Fixtures.day;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.biztasks.Fixtures;
import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.Host;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;
import com.welmerel.biztasks.model.TaskList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class EditSmartListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ManageTasklistActivity manage;
    private EditSmartListActivity edit;
    /**
     * Number of tasks added by add so far; JUnit gives each test a new instance, so it starts at
     * zero, and the wait in add assumes no other titled tasks are stored.
     */
    private int tasks;

    @Test
    public void titleAndDueFiltersShowMatchingTasksOfAllListsAndOrWidens() {
        BizTaskList local = localList();
        BizTaskList work = new BizTaskList();
        work.setId(UUID.randomUUID().toString());
        work.setTitle("Work");
        work.setOwnerAccount(local.getOwnerAccount());
        ProviderWrapper.insertTasklist(context, work);
        add("Pay bill", local, day(2), 1);
        // Long.MAX_VALUE is passed for a task without a due date; add skips the week day for it.
        add("bill someday", local, Long.MAX_VALUE, 1);
        add("Phone bill", work, day(0), 1);
        add("Gas bill", work, day(10), 1);
        add("Rent", work, day(1), 1);

        openNew();
        // Done with an empty title must show the title error.
        click(edit.findViewById(R.id.actionbar_done));
        assertEquals(context.getString(R.string.titleempty), ((TextView) edit.findViewById(R.id.edit_title)).getError());
        ((TextView) edit.findViewById(R.id.edit_title)).setText("Bills");
        // The argument is the index of the item clicked in the new-filter dialog.
        addFilter(0);
        ((EditText) rows().findViewById(R.id.edit_filter_value)).setText("bill");
        // Filter rows are reached by their index among the list's children, so these indexes
        // depend on how many rows the earlier filters added.
        select(rows().getChildAt(1), R.id.edit_filter_method, 3);
        addFilter(2);
        select(rows().getChildAt(3), R.id.edit_filter_method, 1);
        select(rows().getChildAt(3), R.id.edit_filter_value, 17);
        click(edit.findViewById(R.id.actionbar_done));
        Await.until("smart list", () -> smart("Bills") != null);
        // Of the four tasks with "bill" in the title only two pass both filters; Rent has no
        // "bill" in its title.
        assertEquals("[Pay bill, Phone bill]", titles(smart("Bills")));

        // Edited from the manage screen: a second title filter joined with OR widens the list.
        StickyListHeadersListView list = (StickyListHeadersListView) manage.getSupportFragmentManager().getFragments().get(0).getView();
        Await.until("Bills row", () -> position(list, "Bills") >= 0);
        // Clicking the smart list's row records an intent, which is then used to start its editor.
        list.getWrappedList().performItemClick(null, position(list, "Bills"), 0);
        edit = Robolectric.buildActivity(EditSmartListActivity.class, shadowOf(manage).getNextStartedActivity()).setup().get();
        addFilter(0);
        // Clicking the operand control of the new filter row sets how it joins the earlier
        // filters; with OR, "Rent" joins the result.
        click(rows().getChildAt(2).findViewById(R.id.edit_filter_operand));
        ((EditText) rows().getChildAt(2).findViewById(R.id.edit_filter_value)).setText("rent");
        click(edit.findViewById(R.id.actionbar_done));
        Await.until("OR filter", () -> titles(smart("Bills")).equals("[Pay bill, Phone bill, Rent]"));

        // The drawer shows list_count, which CountService keeps.
        Host.settle();
        // The stored count of the smart list can lag behind, so it is waited for; 3 matches the
        // three titles above.
        Await.until("smart count", () -> smart("Bills").getCount() == 3);
        // Work holds Phone bill, Gas bill and Rent; the local list holds Pay bill and bill
        // someday.
        assertEquals(3, count(work));
        assertEquals(2, count(local));
    }

    @Test
    public void weekdayAndPriorityButtonsSelectTheirTasks() {
        BizTaskList local = localList();
        // 5, 6 and 7 January 2030 fall on a Saturday, Sunday and Monday.
        add("Sat high", local, utc(2030, 5), 2);
        add("Sun very high", local, utc(2030, 6), 3);
        add("Sat none", local, utc(2030, 5), 1);
        add("Mon high", local, utc(2030, 7), 2);

        openNew();
        ((TextView) edit.findViewById(R.id.edit_title)).setText("Weekend");
        addFilter(8);
        ViewGroup days = (ViewGroup) rows().getChildAt(1);
        for (int i = 0; i < 7; i++) {
            // Weekday buttons are found by their two-letter label, so only those labelled Sa and
            // Su are clicked.
            String day = ((TextView) days.getChildAt(i).findViewById(R.id.btn_weekday)).getText().toString();
            if (day.equals("Sa") || day.equals("Su")) click(days.getChildAt(i));
        }
        addFilter(7);
        ViewGroup priorities = (ViewGroup) rows().getChildAt(3);
        for (int i = 0; i < priorities.getChildCount(); i++) {
            // Each priority button carries its priority as an Integer tag; those tagged 2 or
            // higher are clicked.
            if ((Integer) priorities.getChildAt(i).getTag() >= 2) click(priorities.getChildAt(i));
        }
        click(edit.findViewById(R.id.actionbar_done));
        Await.until("smart list", () -> smart("Weekend") != null);
        // Sat none fails the priority filter and Mon high fails the weekday filter, leaving two
        // tasks.
        assertEquals("[Sat high, Sun very high]", titles(smart("Weekend")));
    }

    private BizTaskList localList() {
        Cursor lists = ProviderQueryWrapper.getAllTasklists(context);
        // Takes the first task list the provider returns; the tests need at least one list to
        // exist.
        BizTaskList local = ModelCursorTransformer.cursorToTasklists(lists)[0];
        lists.close();
        return local;
    }

    private int count(BizTaskList list) {
        Cursor cursor = ProviderQueryWrapper.getTasklistCursor(context, list.getId());
        // Moves to the single row before reading it; the cursor is closed once the model is built.
        cursor.moveToFirst();
        int count = ModelCursorTransformer.cursorToTasklist(cursor).getCount();
        cursor.close();
        return count;
    }

    private static int position(StickyListHeadersListView list, String title) {
        // Linear search over the adapter; returns -1 when no row has the title, which keeps the
        // Await above polling.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TaskList) list.getAdapter().getItem(i)).getTitle())) return i;
        }
        return -1;
    }

    private void openNew() {
        manage = Robolectric.buildActivity(ManageTasklistActivity.class,
                new Intent(context, ManageTasklistActivity.class)).setup().get();
        shadowOf(manage).clickMenuItem(R.id.newsmartlist);
        edit = Robolectric.buildActivity(EditSmartListActivity.class,
                shadowOf(manage).getNextStartedActivity()).setup().get();
    }

    private ViewGroup rows() {
        return edit.findViewById(android.R.id.list);
    }

    private void addFilter(int type) {
        click(edit.findViewById(R.id.newfilter));
        // Clicks an item in the latest dialog, which is the one the new-filter click just opened.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(type);
        idle();
    }

    private void select(View row, int spinner, int position) {
        ((Spinner) row.findViewById(spinner)).setSelection(position);
        idle();
    }

    private void click(View v) {
        v.performClick();
        idle();
    }

    private static void idle() {
        // Runs every queued main-thread message, such as click or selection callbacks posted by
        // the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String titles(SmartTaskList list) {
        Cursor cursor = ProviderQueryWrapper.getSmartCursor(context, list.getFilterSQLSelection(), 0, 0, true);
        TreeSet<String> titles = new TreeSet<>();
        // A TreeSet sorts the titles and drops repeats, so the string does not depend on query
        // order, for example "[Pay bill, Phone bill]".
        for (BizTask task : ModelCursorTransformer.cursorToTasks(cursor, null)) titles.add(task.getTitle());
        cursor.close();
        return titles.toString();
    }

    private SmartTaskList smart(String title) {
        Cursor cursor = ProviderQueryWrapper.getAllSmartlistsCursor(context, false);
        SmartTaskList found = null;
        // Keeps the last smart list with a matching title, or null when none matches.
        for (SmartTaskList list : ModelCursorTransformer.cursorToSmartlists(cursor)) {
            if (title.equals(list.getTitle())) found = list;
        }
        cursor.close();
        return found;
    }

    private void add(String title, BizTaskList list, long due, int priority) {
        BizTask task = Fixtures.newTask(title, list);
        task.setDue(due);
        task.setPriority(priority);
        // The week day is taken in UTC, the zone the due timestamps are built in, so a midnight
        // UTC due keeps its calendar day.
        if (due != Long.MAX_VALUE) {
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(due);
            task.setDueWeekDay(utc.get(Calendar.DAY_OF_WEEK));
        }
        ProviderWrapper.insertTask(context, task, null, true);
        // Captured in a final local so the lambda can read it; the wait ends once the provider
        // reports that many titled tasks.
        int expected = ++tasks;
        Await.until(title, () -> {
            Cursor c = ProviderQueryWrapper.getSmartCursor(context, "title IS NOT NULL", 0, 0, true);
            int n = c.getCount();
            c.close();
            return n == expected;
        });
    }

    private static long utc(int year, int dayOfJanuary) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, so the result is midnight UTC of the given January day.
        utc.clear();
        utc.set(year, Calendar.JANUARY, dayOfJanuary);
        return utc.getTimeInMillis();
    }
}
