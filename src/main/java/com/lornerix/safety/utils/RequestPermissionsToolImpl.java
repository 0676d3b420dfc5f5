/*
 * Checks runtime permissions, asks an activity for them with request code 1, and shows a long
 * toast when told of a refusal. requestPermissions must run before onPermissionDenied, because the
 * toast uses the activity that call stored.
 */
package com.lornerix.safety.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

/**
 * Asks the activity for the permissions, so its onRequestPermissionsResult gets the answer.
 */
public class RequestPermissionsToolImpl implements RequestPermissionsTool {

    private Activity mActivity;

    @Override
    public boolean isPermissionsGranted(Context context, String[] permissions) {
        // An empty array never enters the loop, so it counts as granted.
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(Activity object, String[] permissions) {
        mActivity = object;
        ActivityCompat.requestPermissions(object, permissions, 1);
    }

    @Override
    public void onPermissionDenied() {
        Toast.makeText(mActivity, "The app needs these permissions to work.", Toast.LENGTH_LONG).show();
    }
}
