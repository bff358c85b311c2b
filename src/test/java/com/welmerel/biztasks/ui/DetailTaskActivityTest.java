/*
 * Drives the task detail screen under Robolectric. A task with one subtask is inserted through the
 * provider, and the detail activity is started with the task as JSON. The test checks the shown
 * fields, then follows the subtask row into the subtask's own detail screen and ticks it there. It
 * then uses the Edit and Delete menu items. Provider writes and screen loading finish
 * asynchronously, so steps wait with Await.until before asserting. The static start and text
 * helpers are also used by EditTaskActivityTest.
 */
package com.welmerel.biztasks.ui;

import static com.welmerel.biztasks.Fixtures.day;
import static com.welmerel.biztasks.Fixtures.newList;
import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.R;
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

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DetailTaskActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the default zone from before the test so tearDown can put it back; the default is
     * process-wide and would otherwise leak into later tests.
     */
    private TimeZone mZone;

    // Due dates are midnight UTC of a local day: a zone far from UTC shows a shifted day.
    @Before
    public void setUp() {
        mZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void showsFieldsParentAndSubtasksThenChecksEditsAndDeletes() {
        BizTaskList list = newList(context, "Work");
        BizTask task = newTask("Call the bank", list);
        task.setDue(day(1));
        // Time is minutes after midnight: 545 = 9 × 60 + 5, which the screen must show as "09:05".
        task.setTime(545);
        task.setReminderDaysBefore(1);
        // The reminder is computed from due date, time and days-before with the edit screen's own
        // helper, so the stored value matches what the editor would save.
        task.setReminder(EditTaskFragment.calculateReminder(task.getDue(), 545, 1));
        task.setPriority(2);
        task.setRepeatField(Calendar.WEEK_OF_YEAR);
        task.setRepeatInterval(2);
        task.setNotes("Bring the papers");
        BizTask sub = newTask("Find the papers", list);
        ProviderWrapper.insertTask(context, task, new BizTask[]{sub}, true);
        // Inserting the subtask completes asynchronously; waiting for it lets the detail screen
        // find one child row.
        Await.until("tasks", () -> ProviderQueryWrapper.getTaskById(context, sub.getId()) != null);

        // The screen is started from the task as read back from the provider, not from the
        // in-memory object.
        Activity detail = start(ProviderQueryWrapper.getTaskById(context, task.getId()));
        ViewGroup childs = detail.findViewById(R.id.detail_childs);
        // The list name and subtask rows are filled in after the screen opens, so both are waited
        // for before any field is read.
        Await.until("list and subtasks", () -> childs.getChildCount() == 1 && "Work".equals(text(detail, R.id.detail_list)));
        assertEquals("Call the bank", text(detail, R.id.detail_title));
        // The test expects day(1) to read as "Tomorrow" in the shifted zone set up above.
        assertEquals("Tomorrow", text(detail, R.id.detail_due));
        assertEquals("09:05", text(detail, R.id.detail_time));
        // The expected reminder text uses the platform's date format for this context rather than
        // a fixed string.
        assertEquals(android.text.format.DateFormat.getDateFormat(context).format(task.getReminder()), text(detail, R.id.detail_reminder));
        assertEquals("High", text(detail, R.id.detail_priority));
        // Repeat field WEEK_OF_YEAR with interval 2 reads as "Every 2 weeks".
        assertEquals("Every 2 weeks", text(detail, R.id.detail_repeat));
        assertEquals("Bring the papers", text(detail, R.id.detail_notes));
        assertEquals("Find the papers", ((TextView) childs.findViewById(R.id.detail_child_title)).getText().toString());

        // a subtask row opens the subtask, which shows its parent and can be ticked
        childs.getChildAt(0).performClick();
        // The click only records an intent; starting it builds the subtask's detail screen.
        Activity child = start(shadowOf(detail).getNextStartedActivity());
        Await.until("parent", () -> "Call the bank".equals(text(child.findViewById(R.id.detail_parent), R.id.detail_child_title)));
        child.findViewById(R.id.detail_status).performClick();
        Await.until("subtask checked", () -> ProviderQueryWrapper.getTaskById(context, sub.getId()).getBoolStatus());

        // Edit opens the editor on the stored task; Delete moves the task to the trash
        shadowOf(child).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(child).getNextStartedActivity();
        assertEquals(EditTaskActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is told which task to load by id, here the subtask that was open.
        assertEquals(sub.getId(), edit.getStringExtra("tasktoedit_id"));
        // A fresh detail screen for the parent, started from the stored task, is used for the
        // Delete action.
        Activity again = start(ProviderQueryWrapper.getTaskById(context, task.getId()));
        shadowOf(again).clickMenuItem(R.id.delete);
        // Delete sets the deleted flag, so the task is still found by id afterwards.
        Await.until("trashed", () -> ProviderQueryWrapper.getTaskById(context, task.getId()).getDeleted());
        // After Delete the detail screen is finishing.
        assertTrue(again.isFinishing());
    }

    /** Starts the detail screen as TaskListActivity.showTask does on a phone */
    static Activity start(BizTask task) {
        // The task travels as JSON under the "tasktoedit" extra.
        Bundle bundle = new Bundle();
        bundle.putString("tasktoedit", GsonSingleton.get().toJson(task));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailTaskActivity.class);
        intent.putExtras(bundle);
        return start(intent);
    }

    static Activity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(DetailTaskActivity.class, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the Activity overload, for reading a view inside a row such as a subtask or contact
     * row.
     */
    static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
