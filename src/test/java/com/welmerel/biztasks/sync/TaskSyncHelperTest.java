/*
 * Checks how TaskSyncHelper.updateDBTasklist stores the server's answer to a list that was sent.
 * The test reads a copy of each row as a sync would send it, sometimes edits the row again
 * afterwards, then hands the helper the server's list together with the sent copy. The server id
 * is always stored, but the server's title, sync state and time are taken only when the row did
 * not change after being sent; otherwise the later edit stays and is still marked to be sent.
 */
package com.welmerel.biztasks.sync;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.TaskList;
import com.welmerel.biztasks.Await;
import com.welmerel.biztasks.database.ModelCursorTransformer;
import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTaskList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class TaskSyncHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The server's answer to a list insert: its id always; its values only when the row was not edited meanwhile */
    @Test
    public void anInsertedListTakesTheServerIdAndKeepsAnEditMadeWhileItWasSent() throws Exception {
        String garden = insert("Garden");
        String shed = insert("Shed");
        // What the sync read and sent
        BizTaskList sentGarden = read(garden);
        BizTaskList sentShed = read(shed);
        BizTaskList renamed = read(shed);
        renamed.setTitle("Tool shed");
        // Sleeps so the rename's update time differs from the sent copy's, and the wait below
        // confirms it is later.
        Thread.sleep(2);
        ProviderWrapper.updateTasklist(context, renamed, false, true);
        Await.until("rename", () -> read(shed).getUpdated() > sentShed.getUpdated());

        TaskSyncHelper helper = new TaskSyncHelper(context);
        // Garden did not change after being sent, so it takes the server's id, the SYNCED state
        // and the server's time of 1000.
        helper.updateDBTasklist(new TaskList().setId("g1").setTitle("Garden").setUpdated(new DateTime(1000)), sentGarden);
        helper.updateDBTasklist(new TaskList().setId("g2").setTitle("Shed").setUpdated(new DateTime(1000)), sentShed);

        BizTaskList stored = read(garden);
        assertEquals("g1", stored.getGoogleId());
        assertEquals(SyncState.SYNCED, stored.getSyncStatus());
        assertEquals(1000, stored.getUpdated());
        stored = read(shed);
        assertEquals("g2", stored.getGoogleId());
        // The edit is still to be sent, as an update: the list is not inserted a second time.
        assertEquals(SyncState.MODIFIED, stored.getSyncStatus());
        // The edited row keeps its new title, is marked MODIFIED rather than new, and its time is
        // set one past the server's 1000.
        assertEquals(1001, stored.getUpdated());
        assertEquals("Tool shed", stored.getTitle());

        // A list the server already knows, renamed while the server's answer was on its way
        BizTaskList sent = read(garden);
        BizTaskList herbs = read(garden);
        herbs.setTitle("Herb garden");
        Thread.sleep(2);
        ProviderWrapper.updateTasklist(context, herbs, false, true);
        Await.until("rename", () -> read(garden).getTitle().equals("Herb garden"));
        // Here the list already had its server id when sent; a rename that lands before the answer
        // is applied must survive it, with the row left MODIFIED.
        helper.updateDBTasklist(new TaskList().setId("g1").setTitle("Garden").setUpdated(new DateTime(1000)), sent);
        stored = read(garden);
        assertEquals("Herb garden", stored.getTitle());
        assertEquals(SyncState.MODIFIED, stored.getSyncStatus());
    }

    private String insert(String title) {
        BizTaskList list = new BizTaskList();
        list.setId(UUID.randomUUID().toString());
        list.setTitle(title);
        list.setOwnerAccount("ann@example.com");
        ProviderWrapper.insertTasklist(context, list);
        // Polls until the inserted row can be read, so later reads never see it missing.
        Await.until(title, () -> read(list.getId()) != null);
        return list.getId();
    }

    private BizTaskList read(String id) {
        Cursor cursor = ProviderQueryWrapper.getTasklistCursor(context, id);
        // Returns null when no row has the id.
        BizTaskList list = cursor.moveToFirst() ? ModelCursorTransformer.cursorToTasklist(cursor) : null;
        cursor.close();
        return list;
    }
}
