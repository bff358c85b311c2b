package com.welmerel.biztasks;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.welmerel.biztasks.database.ProviderQueryWrapper;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.model.BizTaskList;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Lists and tasks made as the app makes them, and row counts read back, for the tests.
 */
public final class Fixtures {

    private Fixtures() {
    }

    /** The cursor's row count; closes it */
    public static int count(Cursor cursor) {
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** A list of the selected account, stored through the app's wrapper */
    public static BizTaskList newList(Context context, String title) {
        BizTaskList list = new BizTaskList();
        list.setId(UUID.randomUUID().toString());
        list.setTitle(title);
        list.setOwnerAccount(PreferenceManager.getDefaultSharedPreferences(context).getString("selectedaccount", ""));
        list.setColor(0xff99cc00);
        ProviderWrapper.insertTasklist(context, list);
        Await.until("list " + title, () -> count(ProviderQueryWrapper.getTasklistCursor(context, list.getId())) == 1);
        return list;
    }

    /** A task of the list, not yet stored */
    public static BizTask newTask(String title, BizTaskList list) {
        BizTask task = new BizTask();
        task.setId(UUID.randomUUID().toString());
        task.setTitle(title);
        task.setTaskListId(list.getId());
        task.setAccountId(list.getOwnerAccount());
        task.setListColor(list.getColor());
        return task;
    }

    /** Midnight UTC of the local date some days from today, as the app stores due dates */
    public static long day(int days) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        day.add(Calendar.DAY_OF_YEAR, days);
        return day.getTimeInMillis();
    }
}
