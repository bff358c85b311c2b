/*
 * Robolectric tests of SmartTaskList filters, built from selection-builder strings. One test saves
 * a smart list, reads it back and checks both the parsed filter entries and the combined SQL
 * selection. The other inserts five tasks through add() and compares the titles that each filter
 * selects, using getSmartCursor. add() waits after each insert until an unfiltered smart list sees
 * one more task.
 */
package com.welmerel.biztasks.model;

import static com.welmerel.biztasks.Fixtures.day;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.biztasks.Fixtures;
import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.filter.FilterUtils.MethodDueDate;
import com.welmerel.biztasks.filter.FilterUtils.MethodTitle;
import com.welmerel.biztasks.filter.FilterUtils.Operand;
import com.welmerel.biztasks.filter.SelectionBuilderDueDate;
import com.welmerel.biztasks.filter.SelectionBuilderTasklist;
import com.welmerel.biztasks.filter.SelectionBuilderTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SmartTaskListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void filtersSurviveTheDatabaseAndDueOffsetsBecomeDates() {
        SmartTaskList list = new SmartTaskList();
        list.setId(UUID.randomUUID().toString());
        list.setTitle("Soon");
        list.setOwnerAccount("smart");
        list.setFilterTitle(new SelectionBuilderTitle("title", MethodTitle.CONTAINS, "pay bill")
                .append(Operand.OR, MethodTitle.STARTS, "x").getSelection());
        // The due filter is written with day offsets 0 and 7, not dates.
        list.setFilterDueDate(new SelectionBuilderDueDate("due", MethodDueDate.GREATER_THAN_OR_EQUAL, 0)
                .append(Operand.AND, MethodDueDate.LESS_THAN, 7).getSelection());
        ProviderWrapper.insertSmartlist(context, list);
        Await.until("smart list", () -> {
            Cursor c = ProviderQueryWrapper.getSmartListById(context, list.getId());
            int n = c.getCount();
            c.close();
            return n == 1;
        });

        Cursor cursor = ProviderQueryWrapper.getSmartListById(context, list.getId());
        cursor.moveToFirst();
        SmartTaskList read = ModelCursorTransformer.cursorToSmartlist(cursor);
        cursor.close();

        // After reading back, getFilterDueDateDB still holds the offsets, while
        // getFilterSQLSelection turns them into dates. Offset 0 becomes day(0), and offset 7
        // becomes that plus 7 × 24 × 3600 × 1000 ms.
        long today = day(0);
        long week = today + 7 * 24 * 3600 * 1000L;
        // Each part is wrapped in parentheses and joined with AND. There is a leading title IS NOT
        // NULL and a due != Long.MAX_VALUE part besides the one inside the due filter itself.
        assertEquals("((title IS NOT NULL) AND (due != " + Long.MAX_VALUE + ") AND (due != " + Long.MAX_VALUE + " AND due >= " + today
                + " AND due < " + week + ") AND (title LIKE '%pay bill%' OR title LIKE 'x%'))",
                read.getFilterSQLSelection());
        assertEquals("due != " + Long.MAX_VALUE + " AND due >= 0 AND due < 7", read.getFilterDueDateDB());
        // The stored strings are parsed back into entries with value, method and operand, so both
        // due conditions and both title conditions are recovered.
        assertEquals(2, read.filterDueDates.size());
        assertEquals(7, read.filterDueDates.get(1).getValue());
        assertEquals(MethodDueDate.LESS_THAN, read.filterDueDates.get(1).getMethod());
        assertEquals("pay bill", read.filterTitles.get(0).getValue());
        assertEquals(MethodTitle.STARTS, read.filterTitles.get(1).getMethod());
        assertEquals(Operand.OR, read.filterTitles.get(1).getOperand());
    }

    @Test
    public void notesStateReminderAndListFiltersSelectTheirTasks() {
        BizTaskList a = new BizTaskList();
        a.setId("list-a");
        a.setOwnerAccount("account");
        BizTaskList b = new BizTaskList();
        b.setId("list-b");
        b.setOwnerAccount("account");
        // Each task after the first differs from "Match" in one way: completed, no reminder,
        // another list, or other notes.
        add(a, "Match", "call the bank", false, 1000);
        add(a, "Done", "call the bank", true, 1000);
        add(a, "No reminder", "call the bank", false, 0);
        add(b, "Other list", "call the bank", false, 1000);
        add(a, "Other notes", "call them", false, 1000);

        SmartTaskList list = new SmartTaskList();
        // The notes filter is parsed into filterNotes as soon as it is set, as the next assertion
        // shows.
        list.setFilterNote(new SelectionBuilderTitle("notes", MethodTitle.CONTAINS, "the bank").getSelection());
        list.setFilterStateValue("needsAction");
        list.setFilterReminderValue(1);
        // list-c holds no tasks. ORing it with list-a keeps only list-a's tasks.
        list.setFilterTasklist(new SelectionBuilderTasklist("ownerList", "list-a").append("list-c").getSelection());
        assertEquals("the bank", list.filterNotes.get(0).getValue());
        assertEquals("list-c", list.filterTasklists.get(1).getValue());
        assertEquals("[Match]", titles(list).toString());
        // Reminder value 0 selects tasks whose reminder is 0, while the notes, state and list
        // filters still apply.
        list.setFilterReminderValue(0);
        assertEquals("[No reminder]", titles(list).toString());

        // due before today or after today: no task without a due date
        SmartTaskList due = new SmartTaskList();
        due.setFilterDueDate(new SelectionBuilderDueDate("due", MethodDueDate.LESS_THAN, 0)
                .append(Operand.OR, MethodDueDate.GREATER_THAN, 0).getSelection());
        assertEquals("[]", titles(due).toString());
    }

    /**
     * Counts the tasks inserted so far in this test. add() waits until an unfiltered smart list
     * returns that many.
     */
    private int tasks;

    private void add(BizTaskList list, String title, String notes, boolean done, long reminder) {
        BizTask task = Fixtures.newTask(title, list);
        task.setNotes(notes);
        task.setStatus(done ? BizTask.STATUS_COMPLETED : BizTask.STATUS_NEEDSACTION);
        task.setReminder(reminder);
        ProviderWrapper.insertTask(context, task, null, true);
        int expected = ++tasks;
        // expected is copied into an effectively final local so the lambda can capture it. An
        // empty SmartTaskList counts every inserted task.
        Await.until(title, () -> titles(new SmartTaskList()).size() == expected);
    }

    private List<String> titles(SmartTaskList list) {
        // Runs the list's combined selection with the arguments 0, 0 and true, and collects the
        // titles in cursor order.
        Cursor cursor = ProviderQueryWrapper.getSmartCursor(context, list.getFilterSQLSelection(), 0, 0, true);
        List<String> titles = new ArrayList<>();
        for (BizTask task : ModelCursorTransformer.cursorToTasks(cursor, null)) titles.add(task.getTitle());
        cursor.close();
        return titles;
    }
}
