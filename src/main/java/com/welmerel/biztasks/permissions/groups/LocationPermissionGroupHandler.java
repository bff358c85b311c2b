/*
 * Fixes PermissionHandler to the PermissionGroup.LOCATION array, so callers supply only the host
 * and the callback; every request and result path is inherited unchanged.
 */
package com.welmerel.biztasks.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.permissions.PermissionsHandlerCallback;

public class LocationPermissionGroupHandler extends PermissionHandler {

    public LocationPermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.LOCATION, callback);
    }

    public LocationPermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.LOCATION, callback);
    }

    /**
     * Checks the same array through PermissionHelper.hasLocationPermission; the Activity wins, and
     * a Fragment without Context reports false.
     */
    @Override
    public boolean hasPermission() {
        if(mActivity != null) {
            return PermissionHelper.hasLocationPermission(mActivity);
        } else if(mFragment != null && mFragment.getContext() != null) {
            return PermissionHelper.hasLocationPermission(mFragment.getContext());
        }
        return false;
    }
}
