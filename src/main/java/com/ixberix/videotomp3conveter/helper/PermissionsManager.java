package com.ixberix.videotomp3conveter.helper;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.ixberix.videotomp3conveter.R;

/**
 * Checks the permissions a screen needs and answers the user's reply to the request for them.
 */
public class PermissionsManager {

    private Activity activity;
    private String[] permissions;

    public PermissionsManager(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * True when every permission is granted.
     */
    public boolean checkPermission() {
        // This stops at the first permission that is not granted. An empty array counts as all
        // granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells the user why storage access is needed when the request is denied.
     */
    public void handlePermissionResult(int requestCode, int[] grantResults) {
        // requestCode is not checked. One denied entry shows the toast once and stops. An empty
        // result, as from a cancelled request, shows nothing.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity, R.string.storage_permission_needed, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
