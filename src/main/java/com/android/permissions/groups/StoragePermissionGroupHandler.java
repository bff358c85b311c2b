/*
 * Permission handler fixed to the PermissionGroup.STORAGE array. It inherits all request and
 * result routing from the base class. Only the grant check is replaced, with the storage shortcut
 * of PermissionHelper, which checks that same array.
 */
package com.android.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.permissions.PermissionHandler;
import com.android.permissions.PermissionHelper;
import com.android.permissions.PermissionsHandlerCallback;
import com.welmerel.biztasks.permissions.groups.PermissionGroup;

public class StoragePermissionGroupHandler extends PermissionHandler {

    public StoragePermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.STORAGE, callback);
    }

    public StoragePermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.STORAGE, callback);
    }

    /**
     * Gives false when the host is a fragment that is not attached to a context.
     */
    @Override
    public boolean hasPermission() {
        if (mActivity != null) {
            return PermissionHelper.hasStoragePermission(mActivity);
        } else if(mFragment != null
                && mFragment.getContext() != null) {
            return PermissionHelper.hasStoragePermission(mFragment.getContext());
        }
        return false;
    }
}
