package com.android.permissions;

import android.content.Intent;

/**
 * Every method receives the handler's full permission array. settingsIntent may be null when a
 * Fragment handler has no Context.
 */
public interface PermissionsHandlerCallback {

    /**
     * should show a rationale message
     * @param permissions displayed permissions
     */
    void showRationaleMessage(String[] permissions);

    /**
     * should show a message that the user has to grant the permissions in system settings
     * @param permissions displayed permissions
     * @param settingsIntent intent to the system settings if the user wants to jump there on their own
     */
    void showSystemSettingsMessage(String[] permissions, Intent settingsIntent);

    /**
     * is called when the permissions are granted
     * @param permissions displayed permissions
     */
    void permissionGranted(String[] permissions);
}
