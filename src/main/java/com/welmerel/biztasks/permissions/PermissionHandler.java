/*
 * Runs Android runtime permission requests for one array of permission strings, on behalf of
 * either an Activity or a support Fragment, whichever constructor was used. requestPermission
 * either hands a rationale to the callback or issues the system request;
 * requestPermissionFromRationale and requestPermissionAfterEducation issue the request directly.
 * Each request carries a request code naming the flow that started it. The host must forward its
 * own permission results to onRequestPermissionsResult, which sends the first grant result to the
 * handler for that flow. That handler then reports a grant, a rationale or an app-settings intent
 * through the callback, which setCallback can replace at any time.
 */
package com.welmerel.biztasks.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class PermissionHandler {

    /**
     * Request codes that tag which flow issued a request, so onRequestPermissionsResult can choose
     * the matching result handler.
     */
    private static final int SIMPLE = 0;
    private static final int RATIONALE = 1;
    private static final int EDUCATION = 2;

    private String[] mPermissions;
    private PermissionsHandlerCallback mCallback;
    /**
     * The constructors set exactly one of mActivity and mFragment; every method tries mActivity
     * first, then mFragment.
     */
    protected final Activity mActivity;
    protected final Fragment mFragment;

    public PermissionHandler(Activity activity, String[] permissions, PermissionsHandlerCallback callback) {
        mActivity = activity;
        mFragment = null;
        mPermissions = permissions;
        mCallback = callback;
    }

    public PermissionHandler(Fragment fragment, String[] permissions, PermissionsHandlerCallback callback) {
        mActivity = null;
        mFragment = fragment;
        mPermissions = permissions;
        mCallback = callback;
    }

    /**
     * True only if every permission in the array is granted; a Fragment with no Context yet, or no
     * host at all, yields false.
     */
    public boolean hasPermission() {
        if(mActivity != null) {
            return PermissionHelper.hasPermission(mActivity, mPermissions);
        }

        if(mFragment != null && mFragment.getContext() != null) {
            return PermissionHelper.hasPermission(mFragment.getContext(), mPermissions);
        }

        return false;
    }

    /**
     * Only the first permission of the array is consulted, so a multi-permission group is judged
     * by its first entry; a null or empty array gives false.
     */
    public boolean shouldShowPermissionRationale() {
        if(mActivity != null && mPermissions != null && mPermissions.length > 0) {
            return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0]);
        }

        if(mFragment != null && mPermissions != null && mPermissions.length > 0) {
            return mFragment.shouldShowRequestPermissionRationale(mPermissions[0]);
        }

        return false;
    }

    /**
     * When a rationale is due, no system request is made here: the callback shows it and can later
     * call requestPermissionFromRationale; with a null callback nothing happens.
     */
    public void requestPermission() {
        if(shouldShowPermissionRationale()) {
            if(mCallback != null) {
                mCallback.showRationaleMessage(mPermissions);
            }
        }
        else {
            if(mActivity != null && mPermissions != null && mPermissions.length > 0) {
                ActivityCompat.requestPermissions(mActivity, mPermissions, SIMPLE);
            }
            else if(mFragment != null && mPermissions != null && mPermissions.length > 0) {
                mFragment.requestPermissions(mPermissions, SIMPLE);
            }
        }
    }

    /**
     * Same request as the plain path but without the rationale check, tagged EDUCATION so the
     * result goes to handleRequestPermissionAfterEducationResult.
     */
    public void requestPermissionAfterEducation() {
        if(mActivity != null && mPermissions != null && mPermissions.length > 0) {
            ActivityCompat.requestPermissions(mActivity, mPermissions, EDUCATION);
        } else if(mFragment != null && mPermissions != null && mPermissions.length > 0) {
            mFragment.requestPermissions(mPermissions, EDUCATION);
        }
    }

    /**
     * Tagged RATIONALE, so its result goes to handleRequestPermissionFromRationaleResult, which
     * reports only a grant.
     */
    public void requestPermissionFromRationale() {
        if(mActivity != null && mPermissions != null && mPermissions.length > 0) {
            ActivityCompat.requestPermissions(mActivity, mPermissions, RATIONALE);
        } else if(mFragment != null && mPermissions != null && mPermissions.length > 0) {
            mFragment.requestPermissions(mPermissions, RATIONALE);
        }
    }

    /**
     * Only grantResults[0] decides the outcome; unknown request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // an interrupted request delivers no results
        if(grantResults == null || grantResults.length == 0) {
            return;
        }
        if(requestCode == SIMPLE) {
            handleRequestPermissionResult(grantResults[0]);
        } else if (requestCode == RATIONALE) {
            handleRequestPermissionFromRationaleResult(grantResults[0]);
        } else if (requestCode == EDUCATION) {
            handleRequestPermissionAfterEducationResult(grantResults[0]);
        }
    }

    /**
     * For example, a first denial leaves the rationale flag true and leads to
     * showRationaleMessage, while a later denial with the flag false leads to the settings
     * message.
     */
    private void handleRequestPermissionResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        } else if (shouldShowPermissionRationale()) {
            // permission denied without click on Never Ask Again
            if (mCallback != null) {
                mCallback.showRationaleMessage(mPermissions);
            }
        } else {
            // permission denied and click on Never Ask Again
            if (mCallback != null) {
                mCallback.showSystemSettingsMessage(mPermissions, systemSettingsIntent());
            }
        }
    }

    /**
     * A denial while a rationale is still allowed reports nothing to the callback here.
     */
    private void handleRequestPermissionAfterEducationResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        } else if (!shouldShowPermissionRationale()) {
            // permission denied and click on Never Ask Again
            if (mCallback != null) {
                mCallback.showSystemSettingsMessage(mPermissions, systemSettingsIntent());
            }
        }
    }

    /**
     * A denial after the rationale produces no callback at all.
     */
    private void handleRequestPermissionFromRationaleResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            // permission granted
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        }
    }

    /**
     * Returns null when a Fragment host has no Context, which is why the callback's intent
     * parameter is marked nullable.
     */
    private Intent systemSettingsIntent() {
        if(mActivity != null) {
            return PermissionUtil.getAppSettingsIntent(mActivity);
        }

        if(mFragment != null && mFragment.getContext() != null) {
            return  PermissionUtil.getAppSettingsIntent(mFragment.getContext());
        }

        return null;
    }

    public void setCallback(PermissionsHandlerCallback callback) {
        mCallback = callback;
    }

}
