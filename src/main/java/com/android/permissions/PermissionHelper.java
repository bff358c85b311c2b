/*
 * Static checks of whether runtime permissions are granted for a context. The calendar, contacts,
 * location and storage shortcuts each pass a fixed array from PermissionGroup into the one array
 * check. That check is the only place that queries the system.
 */
package com.android.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.welmerel.biztasks.permissions.groups.PermissionGroup;

public abstract class PermissionHelper {

    /**
     * Stops at the first permission that is not granted, so true means all were granted. For
     * example, {granted, denied, granted} returns false after the second entry. A null context, a
     * null or empty array, or an exception thrown during the checks gives false.
     */
    public static boolean hasPermission(final Context context, final String[] permissions) {
        if(context != null
                && permissions != null
                && permissions.length > 0) {
            try {
                boolean hasPermission = false;
                for (String permission : permissions) {
                    hasPermission = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;

                    if (!hasPermission) {
                        break;
                    }
                }

                return hasPermission;
            } catch (Exception ignored) {}
        }

        return false;
    }

    public static boolean hasCalendarPermission(final Context context) {
        return hasPermission(context, PermissionGroup.CALENDAR);
    }

    public static boolean hasContactsPermission(final Context context) {
        return hasPermission(context, PermissionGroup.CONTACTS);
    }

    public static boolean hasLocationPermission(final Context context) {
        return hasPermission(context, PermissionGroup.LOCATION);
    }

    public static boolean hasStoragePermission(final Context context) {
        return hasPermission(context, PermissionGroup.STORAGE);
    }
}
