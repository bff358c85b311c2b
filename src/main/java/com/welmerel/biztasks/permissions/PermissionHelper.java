/*
 * Static checks of whether a Context holds a set of runtime permissions. The abstract class is
 * used only through its static methods. The group wrappers pass the matching PermissionGroup array
 * to the general check.
 */
package com.welmerel.biztasks.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.welmerel.biztasks.permissions.groups.PermissionGroup;

public abstract class PermissionHelper {

    /**
     * Every permission must be granted, and the loop stops at the first one that is not: for {A,
     * B} with B denied it returns false at B. A null Context, a null or empty array, or an
     * exception during the check all give false.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        boolean hasPermission = false;
        if(context != null && permissions != null && permissions.length > 0) {
            try {
                for(String permission : permissions) {
                    hasPermission = ContextCompat.checkSelfPermission(context, permission)
                            == PackageManager.PERMISSION_GRANTED;
                    if(!hasPermission) {
                        return false;
                    }
                }
            } catch (Exception e) {
                // hasPermission=false is returned at the end of the method
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    public static boolean hasCalendarPermission(Context context) {
        return hasPermission(context, PermissionGroup.CALENDAR);
    }

    public static boolean hasContactsPermission(Context context) {
        return hasPermission(context, PermissionGroup.CONTACTS);
    }

    public static boolean hasLocationPermission(Context context) {
        return hasPermission(context, PermissionGroup.LOCATION);
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, PermissionGroup.STORAGE);
    }

}
