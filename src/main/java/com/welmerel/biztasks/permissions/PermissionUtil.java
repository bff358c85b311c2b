package com.welmerel.biztasks.permissions;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Static helpers only; the class is never instantiated.
 */
public abstract class PermissionUtil {

    /**
     * Opens the system settings page of this app, where the user can grant denied permissions.
     */
    public static Intent getAppSettingsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
    }

}
