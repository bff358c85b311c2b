/*
 * Each intent is handled on the IntentService worker thread, one at a time. A task extra is parsed
 * from JSON and handed to ProviderWrapper.checkTask. Any other intent is sent back out as a
 * one-shot pending intent aimed at the task list activity.
 */
package com.welmerel.biztasks.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.welmerel.biztasks.GsonSingleton;
import com.welmerel.biztasks.database.ProviderWrapper;
import com.welmerel.biztasks.model.BizTask;
import com.welmerel.biztasks.ui.TaskListActivity;

/**
 * IntentService started from the list widget:
 * if the intent carries a task, the task's checked state is toggled,
 * otherwise the intent is forwarded to the TaskListActivity.
 */
public class ListWidgetIntentService extends IntentService {
    public static final String EXTRA_TASK = "task";

    public ListWidgetIntentService() {
        super(ListWidgetIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.hasExtra(EXTRA_TASK)) {
            String taskJson = intent.getStringExtra(EXTRA_TASK);
            // The task arrives as JSON text and is rebuilt with the shared Gson instance.
            BizTask task = GsonSingleton.get().fromJson(taskJson, BizTask.class);

            // The third argument is true only when the status string equals "needsAction"; the
            // last two flags are fixed values.
            ProviderWrapper.checkTask(this, task, task.getStatus().equals("needsAction"), false, true);
        }
        else {
            // intent2 is the same object as intent, so the received intent itself is retargeted
            // and keeps its action and extras.
            Intent intent2 = intent;
            intent2.setClass(this, TaskListActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_IMMUTABLE is added only from API 23 up, where it exists; FLAG_ONE_SHOT lets
            // this pending intent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 74129, intent2,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
            // If the pending intent was cancelled, the exception is only logged and the activity
            // does not open.
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }
}
