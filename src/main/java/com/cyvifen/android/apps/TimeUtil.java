package com.cyvifen.android.apps;

import android.os.SystemClock;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;

/**
 * The app's clock. A reliable time, once set, is anchored to the boot clock so that changes of the
 * wall clock do not move it. Without one, the wall clock is corrected by the drift collected from
 * clock changes.
 */
public class TimeUtil {
    private static long reliableAnchor = 0;
    private static long elapsedAnchor = 0;
    private static boolean reliable = false;
    private static long drift = 0;

    public static long now() {
        return getCurrentTime();
    }

    public static long getCurrentTime() {
        if (reliable) return getReliableTime();
        return System.currentTimeMillis() + drift;
    }

    public static boolean hasReliableTime() {
        return reliable;
    }

    public static long getReliableTime() {
        return reliableAnchor + (SystemClock.elapsedRealtime() - elapsedAnchor);
    }

    /** Anchors the reliable time to the boot clock; systemTime is the wall clock at that moment. */
    public static synchronized void setReliableTime(long reliableTime, long systemTime) {
        reliableAnchor = reliableTime;
        elapsedAnchor = SystemClock.elapsedRealtime();
        drift = reliableTime - systemTime;
        reliable = true;
    }

    /** Moves the wall-clock correction by the drift measured at a clock change. */
    public static synchronized void applyDrift(long ms) {
        drift += ms;
    }

    /** Keeps the current correction, so the next start begins from it. */
    public static void sync() {
        if (SharedPreferencesManager.isInitialized())
            SharedPreferencesManager.getInstance().putLong("TimeDrift", getCurrentTime() - System.currentTimeMillis());
    }

    /** Loads the correction that sync stored. */
    public static void load() {
        drift = SharedPreferencesManager.getLong("TimeDrift", drift);
    }
}
