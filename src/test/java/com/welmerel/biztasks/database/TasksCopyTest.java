/*
 * Tests the provider's "tasks_copy" path, which other apps use. The test inserts a copy of a saved
 * task with a new due date and time, and waits for a change notice on the task URI. It then checks
 * the copied row and completes the original through an update on the same path.
 */
package com.welmerel.biztasks.database;

import static com.welmerel.biztasks.reminder.ReminderTest.saveDueTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.ui.EditTaskFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksCopyTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void otherAppsCopyAndCheckTasks() {
        // Other apps can reach the provider only if it is exported.
        assertTrue(app.getPackageManager().resolveContentProvider(TaskContentProvider.AUTHORITY, 0).exported);
        BizTask task = saveDueTask(app, "Pay the rent");
        Uri copyUri = Uri.withAppendedPath(TaskContentProvider.BASE_URI, "tasks_copy");
        // The copy is due seven days later; 86400000 ms is one day.
        long due = task.getDue() + 7 * 86400000L;
        ContentValues copy = new ContentValues();
        copy.put("t_id", task.getId());
        copy.put("due", due);
        // The copy's reminder must equal what EditTaskFragment.calculateReminder gives for the new
        // due date, 600 and 0.
        copy.put("time", 600);
        // A one-element array lets the anonymous observer set a flag that the Await lambda can
        // read.
        boolean[] told = new boolean[1];
        app.getContentResolver().registerContentObserver(TaskContentProvider.TASK_CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                told[0] = true;
            }
        });
        app.getContentResolver().insert(copyUri, copy);
        // the app's open task lists are told of the copy
        Await.until("change told", () -> told[0]);

        Cursor cursor = ProviderQueryWrapper.getTasksByListCursor(app, task.getTaskListId(), false);
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor, null);
        cursor.close();
        assertEquals(2, tasks.size());
        // The test does not rely on row order: the copy is whichever row's id differs from the
        // original's.
        BizTask copied = tasks.get(0).getId().equals(task.getId()) ? tasks.get(1) : tasks.get(0);
        assertEquals("Pay the rent", copied.getTitle());
        assertEquals(due, copied.getDue());
        assertEquals(EditTaskFragment.calculateReminder(due, 600, 0), copied.getReminder());
        // The copy is treated as a new row: sync status 4 and no google_id.
        assertEquals(4, copied.getSyncStatus());
        assertNull(copied.getGoogleId());

        ContentValues check = new ContentValues();
        check.put("status", true);
        // An update of "status" on the copy path, with the original's id in the selection,
        // completes that original task.
        app.getContentResolver().update(copyUri, check, "t_id= ?", new String[]{task.getId()});
        Await.until("completed", () -> ProviderQueryWrapper.getTaskById(app, task.getId()).getStatus().equals(BizTask.STATUS_COMPLETED));
    }
}
