package com.cyvifen.android.apps;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.UserNotification;

import logging.Log2;

/**
 * Keeps Google's settings screens (where protection could be turned off) closed while
 * protection is active.
 */
public abstract class DealGoogleSettings {

    public static final String GOOGLE_SETTINGS_PACKAGE = "com.google.android.gms";

    /** Sends the user home when a Google settings screen is in front; returns whether it did. */
    public static boolean check(String source) {
        String pkg = AppsDetector.foregroundState.packageName;
        String cls = AppsDetector.foregroundState.className;
        if (GOOGLE_SETTINGS_PACKAGE.equals(pkg) && cls != null && cls.toLowerCase().contains("settings")
                && CyviFenApplication.ProtectionState.isProtectionActive()) {
            Log2.info("DealGoogleSettings", source + ": closing " + cls);
            CyviFenApplication.instance.launchHomeIntent();
            return true;
        }
        return false;
    }

    public abstract static class NotificationTreater {
        /** Drops the block notifications of apps the current list now allows. */
        public static void treat() {
            if (AppsDetector.currentAppsStore != null) {
                UserNotification.getInstance().removeAllowedEntries(AppsDetector.currentAppsStore.apps);
            }
        }
    }
}
