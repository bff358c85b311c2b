/*
 * Receives the three outcomes PermissionHandler reports: rationale needed, app settings needed
 * with a possibly null intent, or granted.
 */
package com.welmerel.biztasks.permissions;

import android.content.Intent;
import android.support.annotation.Nullable;

public interface PermissionsHandlerCallback {

    void showRationaleMessage(String[] permissions);
    void showSystemSettingsMessage(String[] permissions, @Nullable Intent intent);
    void permissionGranted(String[] permissions);

}
