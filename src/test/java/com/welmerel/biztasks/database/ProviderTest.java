/*
 * Robolectric tests of the app's task database through its content provider. Writes go through
 * ProviderWrapper and reads through ProviderQueryWrapper, and ModelCursorTransformer turns each
 * cursor into model objects before the cursor is closed. The tests check the rows a fresh database
 * starts with and write a list, a task and a subtask and read them back. They also run the
 * helper's upgrade on a bare database shaped like version 12. After each write the tests poll with
 * Await.until until the rows can be read.
 */
package com.welmerel.biztasks.database;

import static com.welmerel.biztasks.Fixtures.count;
import static com.welmerel.biztasks.Fixtures.newTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.R;
import com.welmerel.biztasks.model.BizAccount;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;
import com.welmerel.biztasks.model.SmartTaskList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void databaseStartsWithLocalAccountListAndSmartLists() {
        // With null as the second argument, every account is read. A fresh database must hold
        // exactly one account, and its id must be the value stored under "selectedaccount".
        Cursor accounts = ProviderQueryWrapper.getAccounts(context, null);
        BizAccount[] all = ModelCursorTransformer.cursorToAccounts(accounts);
        accounts.close();
        assertEquals(1, all.length);
        assertEquals(2, all[0].getType());
        assertEquals(context.getString(R.string.local), all[0].getTitle());
        assertEquals(all[0].getId(), PreferenceManager.getDefaultSharedPreferences(context).getString("selectedaccount", null));

        // The single starting list must belong to that one account and be flagged as the default
        // list.
        Cursor lists = ProviderQueryWrapper.getAllTasklistsCursor(context);
        BizTaskList[] tasklists = ModelCursorTransformer.cursorToTasklists(lists);
        lists.close();
        assertEquals(1, tasklists.length);
        assertEquals(context.getString(R.string.local_list), tasklists[0].getTitle());
        assertEquals(all[0].getId(), tasklists[0].getOwnerAccount());
        assertTrue(tasklists[0].isDefaultTasklist());

        // With false as the second argument, the fresh database must return three smart lists.
        Cursor smart = ProviderQueryWrapper.getAllSmartlistsCursor(context, false);
        SmartTaskList[] smartlists = ModelCursorTransformer.cursorToSmartlists(smart);
        smart.close();
        assertEquals(3, smartlists.length);
    }

    @Test
    public void listsAndTasksWrittenByTheWrapperReadBack() {
        // The color set here is checked on the tasks at the end of the test.
        BizTaskList list = new BizTaskList();
        list.setId(UUID.randomUUID().toString());
        list.setTitle("Work");
        list.setOwnerAccount("account");
        list.setColor(0xff33b5e5);
        // The test does not read straight after the insert. It waits until the count reaches 2:
        // the starting local list plus this one.
        ProviderWrapper.insertTasklist(context, list);
        Await.until("list", () -> count(ProviderQueryWrapper.getAllTasklistsCursor(context)) == 2);

        BizTask task = newTask("Call the bank", list);
        BizTask sub = newTask("Find the papers", list);
        // The parent and its subtask are written in one call. The reads below expect two rows in
        // this list, with the subtask pointing at the parent's id.
        ProviderWrapper.insertTask(context, task, new BizTask[]{sub}, true);
        Await.until("tasks", () -> count(ProviderQueryWrapper.getTasksByListCursor(context, list.getId(), false)) == 2);

        Cursor cursor = ProviderQueryWrapper.getTasksByListCursor(context, list.getId(), false);
        List<BizTask> tasks = ModelCursorTransformer.cursorToTasks(cursor, null);
        cursor.close();
        assertEquals("Call the bank", tasks.get(0).getTitle());
        assertNull(tasks.get(0).getParentId());
        assertEquals("Find the papers", tasks.get(1).getTitle());
        assertEquals(task.getId(), tasks.get(1).getParentId());
        // The subtask's position must be exactly 1000 above its parent's. For example, a parent at
        // 5000 gives the subtask 5000 + 1000 = 6000.
        assertEquals(tasks.get(0).getBizPosition() + 1000, tasks.get(1).getBizPosition());
        // New rows carry the created flag for the next sync.
        assertEquals(4, tasks.get(0).getSyncStatus());
        // The subtask read back carries the color given to its list above.
        assertEquals(0xff33b5e5, tasks.get(1).getListColor());
    }

    @Test
    public void anUpgradeFromVersion12ClearsTheLocalIdOfATaskNotYetSent() {
        // the tables of version 12, with the columns the later steps read
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // SQLiteDatabase.create(null) gives an in-memory database, so the upgrade runs on these
        // hand-made tables only.
        db.execSQL("create table accounts(id text, type integer)");
        db.execSQL("create table tasklists(tl_id text, created_flag integer, deleted_flag integer)");
        db.execSQL("create table smartlists(tl_id text)");
        db.execSQL("create table tasks(t_id text, google_id text, created_flag integer, ownerList text,"
                + " biz_position integer, due integer, reminder integer)");
        // Row 'new' has created_flag 1 and a random google_id, while row 'sent' has flag 0 and a
        // remote id. After the upgrade, only the first may lose its google_id.
        db.execSQL("insert into tasks values ('new', ?, 1, 'list', 0, 0, 0)", new Object[]{UUID.randomUUID().toString()});
        db.execSQL("insert into tasks values ('sent', 'remote-1', 0, 'list', 0, 0, 0)");

        // onUpgrade is called directly with old version 12 and new version 30.
        new TaskDatabaseHelper(context).onUpgrade(db, 12, 30);
        // Ordering by t_id returns 'new' before 'sent', so the first row read is the task not yet
        // sent.
        Cursor cursor = db.query("tasks", new String[]{"google_id"}, null, null, null, null, "t_id");
        cursor.moveToFirst();
        assertNull(cursor.getString(0));
        cursor.moveToNext();
        assertEquals("remote-1", cursor.getString(0));
        cursor.close();
        db.close();
    }
}
