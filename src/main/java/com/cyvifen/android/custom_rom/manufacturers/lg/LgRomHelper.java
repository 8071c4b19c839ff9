package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.app.Application;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * LG's ROM may start this app in a process of its own besides the main one; the app's start-up
 * work belongs to the main process only.
 */
public class LgRomHelper {

    public static boolean shouldSkipInit() {
        if (!Build.MANUFACTURER.equalsIgnoreCase("lge") || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return false;
        final String process = Application.getProcessName();
        return process != null && !process.equals(CyviFenApplication.getOwnPackageName());
    }
}
