package com.welmerel.biztasks.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.JobIntentService;

/**
 * Spreads the user positions of the tasks of every task list evenly again, in the background.
 */
public class PositionService extends JobIntentService {

    /**
     * The job id 1002 must stay the same for every enqueue of this service.
     */
    public static void enqueueWork(Context pContext) {
        enqueueWork(pContext, PositionService.class, 1002, new Intent());
    }

    @Override
    protected void onHandleWork(Intent pIntent) {
        ContentResolver resolver = getContentResolver();
        Cursor lists = ProviderQueryWrapper.getAllTasklistsCursor(resolver, new String[]{"tl_id"}, "deleted_flag= 0", null);
        if (lists != null) {
            lists.moveToFirst();
            while (!lists.isAfterLast()) {
                ProviderWrapper.recalculateBizPositionOfTasks(resolver, lists.getString(0));
                lists.moveToNext();
            }
            lists.close();
        }
    }

}
