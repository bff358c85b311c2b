package com.welmerel.biztasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.welmerel.biztasks.toodledo.ToodleDoAuthenticatorActivity;

import java.util.Calendar;

/**
 * Small helpers shared across the app.
 */
public class Utils {

    private Utils() {
        // Utility class
    }

    /**
     * Clears the time of day of the given calendar and returns it.
     */
    public static Calendar setToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Sets the calendar to the given time, then to midnight of that day.
     */
    public static Calendar setToMidnight(Calendar calendar, long time) {
        calendar.setTimeInMillis(time);
        return setToMidnight(calendar);
    }

    /**
     * True on Huawei's EMUI ROM, which reports its version in a system property.
     */
    @SuppressLint("PrivateApi")
    public static boolean deviceHasEmuiRom() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            String emui = (String) properties.getMethod("get", String.class).invoke(null, "ro.build.version.emui");
            return !TextUtils.isEmpty(emui);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Intent of the ToodleDo login screen; its result carries the account name and "USER_ID".
     */
    public static Intent getAddToodleDoAccountIntent(Activity activity) {
        return new Intent(activity, ToodleDoAuthenticatorActivity.class);
    }
}
