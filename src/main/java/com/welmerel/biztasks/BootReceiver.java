package com.welmerel.biztasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welmerel.biztasks.appwidget.ListWidgetProvider;
import com.welmerel.biztasks.database.CountService;
import com.welmerel.biztasks.database.PositionService;
import com.welmerel.biztasks.reminder.ReminderService;

import java.util.Calendar;

/**
 * Reacts to boot, date and time changes and its own midnight alarm. Each action refreshes only the
 * parts it can affect.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String ACTION_DAY_CHANGED = "com.welmerel.biztasks.daychanged";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean bootAction = action.equals(Intent.ACTION_BOOT_COMPLETED);
        boolean dayChangeAction = (action.equals(ACTION_DAY_CHANGED) || action.equals(Intent.ACTION_DATE_CHANGED));
        boolean timeChangeAction = action.equals(Intent.ACTION_TIME_CHANGED);

        // Counts are refreshed for every action this receiver gets.
        CountService.enqueueWork(context, null);

        if (bootAction || dayChangeAction)
            PositionService.enqueueWork(context);

        if (bootAction || timeChangeAction)
            ReminderService.startServiceToSchedule(context);

        if (dayChangeAction || timeChangeAction)
            ListWidgetProvider.updateWidgets(context);

        // The midnight broadcast arrives here with ACTION_DAY_CHANGED, so each firing schedules
        // the next one and the chain repeats daily. Boot clears alarms, so it starts the chain again.
        if (bootAction || dayChangeAction)
            startDayChangeAlarm(context);
    }

    // Schedules the day-change broadcast for the coming midnight
    private void startDayChangeAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        // Add a day, then zero the time fields. For example, 22:15 on the 3rd becomes 00:00:00.000
        // on the 4th, and Calendar carries over month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Names this receiver: Android 8 and later deliver no implicit broadcast to a manifest receiver.
        Intent bootIntent = new Intent(ACTION_DAY_CHANGED).setClass(context, BootReceiver.class);
        // A fixed request code and the same intent give the same PendingIntent, so setting it
        // again replaces the pending alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 19424, bootIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so a sleeping device gets the broadcast when it next
        // wakes.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
    }

}
