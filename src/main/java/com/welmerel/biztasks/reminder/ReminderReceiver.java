package com.welmerel.biztasks.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

//received from API 26 on and from the AlarmManager
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (intent == null || context == null) {
            return;
        }

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        // From API 26 the action runs on a new thread inside the receiver. Below that, only the
        // action string is handed to the job service, not the extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // handle the action on a background thread and keep the broadcast alive until it is done
            final PendingResult pendingResult = goAsync();
            Thread thread = new Thread() {
                @Override
                public void run() {
                    ReminderService.handleIntentAction(applicationContext, intent);
                    // Must come after handling ends, because the system keeps this broadcast alive
                    // only until finish is called.
                    pendingResult.finish();
                }
            };
            thread.start();
        } else {
            ReminderService.enqueueWork(applicationContext, action);
        }
    }
}
