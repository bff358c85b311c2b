package com.welmerel.biztasks.reminder;

import android.app.IntentService;
import android.content.Intent;

// handles the notification actions, and the alarm below API 26
public class ReminderActionService extends IntentService {
    public ReminderActionService() {
        super(ReminderActionService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which keeps the synchronous database work off
        // the main thread.
        ReminderService.handleIntentAction(this, intent);
    }
}
