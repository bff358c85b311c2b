/*
 * Drives Android runtime permission requests for a permission array on behalf of either an
 * Activity or a support Fragment, and reports each outcome through a callback. Each request goes
 * out with one of three request codes, and the host must forward its own
 * onRequestPermissionsResult here so the result reaches the matching handler. requestPermission is
 * the usual entry point. It either asks the callback to show a rationale or sends a system
 * request. After a rationale, requestPermissionFromRationale or requestPermissionAfterEducation
 * sends the follow-up request. Rationale checks and result handling look only at the first
 * permission of the array.
 */
package com.android.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

import com.welmerel.biztasks.permissions.PermissionUtil;

public class PermissionHandler {

    // Request codes
    private static final int SIMPLE = 0;
    /**
     * A denial on this code triggers no callback at all; only a grant is reported.
     */
    private static final int RATIONALE = 1;
    /**
     * After a denial on this code, the callback hears about system settings only when the system
     * would no longer show a rationale.
     */
    private static final int EDUCATION = 2;

    private String[] mPermissions;
    private PermissionsHandlerCallback mCallback;

    /**
     * Exactly one of these two hosts is non-null, chosen by the constructor, and every request and
     * check branches on which one is set.
     */
    protected final Activity mActivity;
    protected final Fragment mFragment;

    public PermissionHandler(Activity activity, String[] permissions, PermissionsHandlerCallback callback) {
        mActivity = activity;
        mFragment = null;
        this.mPermissions = permissions;
        this.mCallback = callback;
    }

    public PermissionHandler(Fragment fragment, String[] permissions, PermissionsHandlerCallback callback) {
        mActivity = null;
        mFragment = fragment;

        this.mPermissions = permissions;
        this.mCallback = callback;
    }

    /**
     * Asks only about the first permission, so for a group the answer stands for the whole array;
     * returns false when there is no host or the array is null or empty.
     */
    public boolean shouldShowPermissionRationale() {
        if (mActivity != null
                && mPermissions != null
                && mPermissions.length > 0) {
            return ActivityCompat.shouldShowRequestPermissionRationale(mActivity, mPermissions[0]);
        } else if (mFragment != null
                && mPermissions != null
                && mPermissions.length > 0) {
            return mFragment.shouldShowRequestPermissionRationale(mPermissions[0]);
        }

        return false;
    }

    /**
     * When a rationale is due, no system request is sent and the UI is expected to call
     * requestPermissionFromRationale later; otherwise the request uses SIMPLE. With no host or no
     * permissions nothing happens.
     */
    public void requestPermission() {
        if (shouldShowPermissionRationale()) {
            if (mCallback != null) {
                mCallback.showRationaleMessage(mPermissions);
            }
        } else {
            if (mActivity != null
                    && mPermissions != null
                    && mPermissions.length > 0) {
                ActivityCompat.requestPermissions(mActivity, mPermissions, SIMPLE);
            } else if (mFragment != null
                    && mPermissions != null
                    && mPermissions.length > 0) {
                mFragment.requestPermissions(mPermissions, SIMPLE);
            }
        }
    }

    /**
     * Sends the request with EDUCATION so its result goes to
     * handleRequestPermissionAfterEducationResult.
     */
    public void requestPermissionAfterEducation() {
        if (mActivity != null
                && mPermissions != null
                && mPermissions.length > 0) {
            ActivityCompat.requestPermissions(mActivity, mPermissions, EDUCATION);
        } else if (mFragment != null
                && mPermissions != null
                && mPermissions.length > 0) {
            mFragment.requestPermissions(mPermissions, EDUCATION);
        }
    }

    /**
     * Sends the request with RATIONALE, whose result reports only a grant.
     */
    public void requestPermissionFromRationale() {
        if (mActivity != null
                && mPermissions != null
                && mPermissions.length > 0) {
            ActivityCompat.requestPermissions(mActivity, mPermissions, RATIONALE);
        } else if (mFragment != null
                && mPermissions != null
                && mPermissions.length > 0) {
            mFragment.requestPermissions(mPermissions, RATIONALE);
        }
    }

    /**
     * Only grantResults[0] is read, so the grant state of the first permission decides for the
     * whole array; unknown request codes are ignored.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SIMPLE) {
            handleRequestPermissionResult(grantResults[0]);
        } else if (requestCode == RATIONALE) {
            handleRequestPermissionFromRationaleResult(grantResults[0]);
        } else if (requestCode == EDUCATION) {
            handleRequestPermissionAfterEducationResult(grantResults[0]);
        }
    }

    /**
     * Example: denied while the system still offers a rationale leads to the rationale callback
     * again; denied with no rationale left leads to the settings message with an app settings
     * intent.
     */
    private void handleRequestPermissionResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        } else if (shouldShowPermissionRationale()) {
            if (mCallback != null) {
                mCallback.showRationaleMessage(mPermissions);
            }
        } else {
            if (mCallback != null) {
                mCallback.showSystemSettingsMessage(mPermissions, systemSettingsIntent());
            }
        }
    }

    private void handleRequestPermissionAfterEducationResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        } else if (!shouldShowPermissionRationale()) {
            if (mCallback != null) {
                mCallback.showSystemSettingsMessage(mPermissions, systemSettingsIntent());
            }
        }
    }

    private void handleRequestPermissionFromRationaleResult(int grantResult) {
        if (grantResult == PackageManager.PERMISSION_GRANTED) {
            if (mCallback != null) {
                mCallback.permissionGranted(mPermissions);
            }
        }
    }

    /**
     * Returns null when a fragment host has no context, and that null is passed on to
     * showSystemSettingsMessage.
     */
    private Intent systemSettingsIntent() {
        if (mActivity != null) {
            return PermissionUtil.getAppSettingsIntent(mActivity);
        } else if (mFragment != null
                && mFragment.getContext() != null) {
            return PermissionUtil.getAppSettingsIntent(mFragment.getContext());
        }

        return null;
    }

    public void setCallback(PermissionsHandlerCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Unlike the rationale check, this needs every permission in the array to be granted.
     */
    public boolean hasPermission() {
        if (mActivity != null) {
            return PermissionHelper.hasPermission(mActivity, mPermissions);
        } else if (mFragment != null
                && mFragment.getContext() != null) {
            return PermissionHelper.hasPermission(mFragment.getContext(), mPermissions);
        }
        return false;
    }
}
