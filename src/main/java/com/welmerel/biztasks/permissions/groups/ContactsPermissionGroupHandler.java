/*
 * Fixes PermissionHandler to the PermissionGroup.CONTACTS array, so callers supply only the host
 * and the callback; every request and result path is inherited unchanged.
 */
package com.welmerel.biztasks.permissions.groups;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.welmerel.biztasks.permissions.PermissionHandler;
import com.welmerel.biztasks.permissions.PermissionHelper;
import com.welmerel.biztasks.permissions.PermissionsHandlerCallback;

public class ContactsPermissionGroupHandler extends PermissionHandler {

    public ContactsPermissionGroupHandler(Activity activity, PermissionsHandlerCallback callback) {
        super(activity, PermissionGroup.CONTACTS, callback);
    }

    public ContactsPermissionGroupHandler(Fragment fragment, PermissionsHandlerCallback callback) {
        super(fragment, PermissionGroup.CONTACTS, callback);
    }

    /**
     * Checks the same array through PermissionHelper.hasContactsPermission; the Activity wins, and
     * a Fragment without Context reports false.
     */
    @Override
    public boolean hasPermission() {
        if(mActivity != null) {
            return PermissionHelper.hasContactsPermission(mActivity);
        } else if(mFragment != null && mFragment.getContext() != null) {
            return PermissionHelper.hasContactsPermission(mFragment.getContext());
        }
        return false;
    }
}
