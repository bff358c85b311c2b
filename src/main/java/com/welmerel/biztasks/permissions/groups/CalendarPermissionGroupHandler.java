/*
 * Fixes PermissionHandler to the PermissionGroup.CALENDAR array, so callers supply only the host
 * and the callback; every request and result path is inherited unchanged.
 */
package com.welmerel.biztasks.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.permissions.PermissionsHandlerCallback;

public class CalendarPermissionGroupHandler extends PermissionHandler {

    public CalendarPermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.CALENDAR, callback);
    }

    public CalendarPermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.CALENDAR, callback);
    }

    /**
     * Checks the same array through PermissionHelper.hasCalendarPermission; the Activity wins, and
     * a Fragment without Context reports false.
     */
    @Override
    public boolean hasPermission() {
        if(mActivity != null) {
            return PermissionHelper.hasCalendarPermission(mActivity);
        } else if(mFragment != null && mFragment.getContext() != null) {
            return PermissionHelper.hasCalendarPermission(mFragment.getContext());
        }
        return false;
    }
}
