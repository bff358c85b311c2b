package com.welmerel.biztasks.permissions.groups;

import android.Manifest;

/**
 * The runtime permissions each group handler asks for together.
 */
public interface PermissionGroup {

    String[] CALENDAR = { Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR };
    String[] CONTACTS = { Manifest.permission.READ_CONTACTS };
    String[] LOCATION = { Manifest.permission.ACCESS_FINE_LOCATION };
    String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

}
