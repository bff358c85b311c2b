/*
 * Permission handler fixed to the PermissionGroup.CALENDAR array. It inherits all request and
 * result routing from the base class. Only the grant check is replaced, with the calendar shortcut
 * of PermissionHelper, which in turn checks that same array.
 */
package com.android.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.permissions.PermissionHandler;
import com.android.permissions.PermissionHelper;
import com.android.permissions.PermissionsHandlerCallback;
import com.welmerel.biztasks.permissions.groups.PermissionGroup;

public class CalendarPermissionGroupHandler extends PermissionHandler {

    public CalendarPermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.CALENDAR, callback);
    }

    public CalendarPermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.CALENDAR, callback);
    }

    /**
     * Gives false when the host is a fragment that is not attached to a context.
     */
    @Override
    public boolean hasPermission() {
        if (mActivity != null) {
            return PermissionHelper.hasCalendarPermission(mActivity);
        } else if(mFragment != null
                && mFragment.getContext() != null) {
            return PermissionHelper.hasCalendarPermission(mFragment.getContext());
        }
        return false;
    }
}
