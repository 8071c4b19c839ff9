/*
 * Measures manual clock jumps so the wall clock can be corrected when no reliable time is known.
 * On each time-change broadcast it compares how far elapsed-since-boot time and wall-clock time
 * each moved since the previous change. Their difference is the jump, which goes to
 * TimeUtil.applyDrift when it exceeds 900 ms. The new pair of times is kept in static fields. A
 * background thread also stores it with the boot count in shared preferences, so a later process
 * in the same boot can reload it. A time-zone change only resets NsVpnCenter's next reliable-zone
 * check.
 */
package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyvifen.android.apps.TimeUtil;

public class TimeChangeReceiver extends BroadcastReceiver {
    /**
     * Elapsed-since-boot time of the last change seen.
     */
    static long lastChangeTimeSystemClock;
    /**
     * Wall-clock time of that change; 0 means no base has been loaded or recorded yet.
     */
    static long lastChangeTimeSystem;

    public static void saveLastChangeTimes() {
        try {
            // The boot count is stored so loadLastChangeTimes can reject values saved during an
            // earlier boot.
            SharedPreferencesManager.getInstance().putLong("lastChangeTimeSystemClock", lastChangeTimeSystemClock).putLong("lastChangeTimeSystem", lastChangeTimeSystem)
                    .putInt("lastChangeBootCount", bootCount());
        }
        catch (Throwable e) {
        }
    }

    static int bootCount() {
        // Settings.Global.BOOT_COUNT, or 0 when the setting is absent.
        return Settings.Global.getInt(CyviFenApplication.instance.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }

    static void loadLastChangeTimes() {
        // the boot clock of another boot is no base
        if (SharedPreferencesManager.getInt("lastChangeBootCount", -1) != bootCount()) return;
        lastChangeTimeSystemClock = SharedPreferencesManager.getLong("lastChangeTimeSystemClock", 0);
        lastChangeTimeSystem = SharedPreferencesManager.getLong("lastChangeTimeSystem", 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (!CyviFenApplication.appRunning)
                return;
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                long nowSys = SystemClock.elapsedRealtime(); //time passed from last boot
                long timeSystem = System.currentTimeMillis(); //actual system time
                // When a reliable time is known, it is re-anchored to the new system time instead
                // of computing a drift.
                if (TimeUtil.hasReliableTime()) {
                    TimeUtil.setReliableTime(TimeUtil.getReliableTime(), timeSystem);
                } else {
                    // Loads the saved pair only when the statics are still empty, as after a
                    // process restart.
                    if (lastChangeTimeSystem == 0) {
                        loadLastChangeTimes();
                    }
                    long driftSystemClock = nowSys - lastChangeTimeSystemClock;
                    long driftCurrentTime = timeSystem - lastChangeTimeSystem;
                    // Example: 60,000 ms elapsed but the wall clock advanced 3,660,000 ms, so
                    // drift = 60,000 - 3,660,000 = -3,600,000; the clock was moved one hour
                    // forward.
                    long drift = (driftSystemClock - driftCurrentTime);
                    // Without saved times of this boot there is no base yet: this change becomes it.
                    boolean hasBase = lastChangeTimeSystem != 0 && lastChangeTimeSystemClock <= nowSys;
                    // A saved elapsed time later than now cannot be a base on this boot's clock,
                    // so it is not used.
                    if (hasBase && Math.abs(drift) > 900)
                        TimeUtil.applyDrift(drift);
                }
                // Updated in every case, so each change is measured against the one before it.
                lastChangeTimeSystemClock = nowSys;
                lastChangeTimeSystem = timeSystem;

                // Waits up to about 10 s for the preferences editor, then saves whether or not it
                // became ready.
                new Thread() {
                    @Override
                    public void run() {
                        // wait until the editor is ready
                        for (int i = 0; i < 10; i++) {
                            if (SharedPreferencesManager.getInstance().isEditorReady()) break;
                            SystemClock.sleep(1000);
                        }
                        saveLastChangeTimes();
                    }
                }.start();
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                // Passing 0 resets the time of the next reliable time-zone check.
                NsVpnCenter.setNextCheckReliableTz(0L);
            }
        } catch (Throwable e) {
        }
    }
}
