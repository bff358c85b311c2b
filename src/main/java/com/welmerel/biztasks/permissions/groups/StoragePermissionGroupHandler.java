/*
 * Fixes PermissionHandler to the PermissionGroup.STORAGE array, so callers supply only the host
 * and the callback; every request and result path is inherited unchanged.
 */
package com.welmerel.biztasks.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.permissions.PermissionsHandlerCallback;

public class StoragePermissionGroupHandler extends PermissionHandler {

    public StoragePermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.STORAGE, callback);
    }

    public StoragePermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.STORAGE, callback);
    }

    /**
     * Checks the same array through PermissionHelper.hasStoragePermission; the Activity wins, and
     * a Fragment without Context reports false.
     */
    @Override
    public boolean hasPermission() {
        if(mActivity != null) {
            return PermissionHelper.hasStoragePermission(mActivity);
        } else if(mFragment != null && mFragment.getContext() != null) {
            return PermissionHelper.hasStoragePermission(mFragment.getContext());
        }
        return false;
    }
}
