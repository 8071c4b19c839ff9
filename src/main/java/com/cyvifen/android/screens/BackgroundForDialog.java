package com.cyvifen.android.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.utils.Utils;

/**
 * A blank screen that asks the system for runtime permissions from outside any screen of the app
 * and closes once the user answered.
 */
public class BackgroundForDialog extends Activity {
    static final String EXTRA_PERMISSIONS = "permissions";
    static final int REQUEST_PERMISSIONS = 4101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        requestPermissions(permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        finish();
    }

    public static class Permissions {
        public static void requestPermissions(String[] permissions) {
            Intent intent = new Intent(CyviFenApplication.instance, BackgroundForDialog.class)
                    .putExtra(EXTRA_PERMISSIONS, permissions)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Utils.startActivitySafe(CyviFenApplication.instance, intent);
        }
    }
}
