package com.cyvifen.android.netsvpn;

import android.app.ActivityManager;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.apps.ForegroundPackageDetector;

public abstract class ForegroundAppHelper {

    private static ActivityManager activityManager;

    /**
     * Returns the package name of the foreground app, or an empty string on error.
     */
    static synchronized String getForegroundPackage() {
        try {
            // On Marshmallow or later, or while the accessibility service runs, the tracked state
            // is read. Otherwise the activity manager is queried.
            if (CyviFenApplication.isMarshmallowOrLater || MyAccessibilityService.isRunning()) {
                return AppsDetector.foregroundState.packageName;
            } else {
                if (activityManager == null) {
                    activityManager = (ActivityManager) CyviFenApplication.instance.getSystemService(android.content.Context.ACTIVITY_SERVICE);
                }
                return ForegroundPackageDetector.getInstance().getForegroundPackage(activityManager);
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the name of the foreground activity when it is tracked, otherwise an empty string.
     */
    static synchronized String getForegroundActivity() {
        try {
            // No activity name is tracked on the other path, so empty is returned there.
            if(CyviFenApplication.isMarshmallowOrLater || MyAccessibilityService.isRunning()) {
                return AppsDetector.foregroundState.activityName;
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * True only for an activity name in the settings package ending in ".DeviceAdminAdd". Null
     * gives false.
     */
    public static boolean isDeviceAdminAddScreen(String topActivity) {
        if(topActivity == null) {
            return false;
        }
        return topActivity.startsWith("com.android.settings")
                && topActivity.endsWith(".DeviceAdminAdd");
    }
}
