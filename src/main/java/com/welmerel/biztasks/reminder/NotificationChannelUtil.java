/*
 * Registers the reminder notification channel from the user's sound, vibration and light settings
 * on API 26 and later, and does nothing on older versions. createNotificationChannel checks the
 * platform version and then hands off to createChannel, which configures the channel and registers
 * it under CHANNEL_REMINDERS_ID. ReminderUtil calls this before each post, so the channel exists
 * when a notification is posted.
 */
package com.welmerel.biztasks.reminder;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.welmerel.biztasks.R;

public class NotificationChannelUtil {

    /**
     * The same id is passed to NotificationCompat.Builder in ReminderUtil, so on API 26+ this
     * channel's sound, vibration and lights apply to the reminder notification.
     */
    public static final String CHANNEL_REMINDERS_ID = "channel_reminders";

    /**
     * Create the reminder {@link NotificationChannel} on API 26+ and set the sound,
     * vibration and lights pattern for the channel
     */
    public static void createNotificationChannel(Context context, NotificationManager notificationManager,
                                                 String ringtoneUri, boolean hasVibration, boolean hasLight) {
        // NotificationChannel only exists from API 26, so older versions must stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        createChannel(context, notificationManager, ringtoneUri, hasVibration, hasLight);
    }

    /**
     * Create a new {@link NotificationChannel} and set the desired importance, vibration and lights.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, NotificationManager notificationManager, String ringtoneUri,
                                      boolean hasVibration, boolean hasLight) {
        // Audio attributes are built only for a non-null ringtone. With a null uri the channel
        // gets setSound(null, null) and stays silent.
        AudioAttributes attributes = null;

        if (ringtoneUri != null) {
            attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .build();
        }

        String channelName = context.getString(R.string.reminder);
        NotificationChannel channel = new NotificationChannel(CHANNEL_REMINDERS_ID, channelName, NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription(channel.getDescription());
        channel.setShowBadge(false);
        channel.enableVibration(hasVibration);
        if (hasVibration) {
            // 0 ms delay, 500 ms on, 250 ms off, 500 ms on, the same pattern ReminderUtil gives
            // the builder on older versions.
            channel.setVibrationPattern(new long[]{0, 500, 250, 500});
        }
        channel.setSound(ringtoneUri != null ? Uri.parse(ringtoneUri) : null, attributes);

        channel.enableLights(hasLight);
        channel.setLightColor(context.getResources().getColor(R.color.holo_blue));

        notificationManager.createNotificationChannel(channel);
    }
}
