package com.cyvifen.android.apps;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * An invisible activity that brings the app to the front for a moment (so a dialog can be
 * started from the background) and closes itself.
 */
public class TransparentScreen extends Activity {

    /** elapsedRealtime when a pop-up screen last started. */
    public static long popUpStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        popUpStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}
