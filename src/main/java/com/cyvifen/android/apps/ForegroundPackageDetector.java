package com.cyvifen.android.apps;

import android.app.ActivityManager;

import java.util.List;

/**
 * Before Marshmallow: the app in front is the first process of foreground importance.
 */
public class ForegroundPackageDetector {

    private static ForegroundPackageDetector instance;

    public static synchronized ForegroundPackageDetector getInstance() {
        if (instance == null) {
            instance = new ForegroundPackageDetector();
        }
        return instance;
    }

    /** The package in front, or "" when none is known. */
    public String getForegroundPackage(ActivityManager activityManager) {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null && process.pkgList.length > 0) {
                    return process.pkgList[0];
                }
            }
        }
        return "";
    }
}
