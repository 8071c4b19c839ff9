package com.cyvifen.android.screens;

import android.app.Activity;
import android.os.Bundle;

import com.cyvifen.android.installation_flow.InstallationAutomator;

import foreground.ForegroundState;

/**
 * The blank screen the installation's automation opens the system screens from.
 */
public class BackgroundForAutoInstallation extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InstallationAutomator.getInstance(null).setBackgroundActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ForegroundState.currentActivity = getClass().getName();
    }
}
