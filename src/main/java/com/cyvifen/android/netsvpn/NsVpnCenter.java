package com.cyvifen.android.netsvpn;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.cyvifen.android.MyClassesHelper.ForegroundServiceHelper;
import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.design.WallpaperChangedReceiver;

import java.util.TimeZone;

import logging.Log2;

/**
 * The second watched service. Its "Center" thread runs while Survive's center flag is set and,
 * every 10 s: checks the time zone (hourly, or at once after setNextCheckReliableTz(0)), checks the
 * VPN still has a server-given address, reports a missing device admin, and runs Survive's
 * periodic check.
 */
public class NsVpnCenter extends MyService {

    public static NsVpnCenter instance;
    public static Thread centerThread;

    /** elapsedRealtime of the center's last vpn-connect screen; PopScreens holds other screens back after it. */
    public static long lastPoll = 0;
    /** elapsedRealtime of the center's last vpn-disconnect screen. */
    public static long lastActivityTime = 0;
    public static long lastRouteRestartTime = 0;
    public static long lastAdminNotify = 0;

    static final long LOOP_MS = 10_000L;
    static final long TZ_CHECK_INTERVAL_MS = 3_600_000L;
    static final long ROUTE_CHECK_INTERVAL_MS = 300_000L;
    static final long ADMIN_NOTIFY_INTERVAL_MS = 120_000L;

    private static volatile long nextCheckReliableTz = 0;
    private static String lastTimeZone = null;
    /** USER_PRESENT and WALLPAPER_CHANGED reach only receivers registered at run time (Android 8+). */
    private final BroadcastReceiver userPresentReceiver = new VpnReceiver(), wallpaperReceiver = new WallpaperChangedReceiver();

    public static void setNextCheckReliableTz(long time) {
        nextCheckReliableTz = time;
        interruptCenter();
    }

    public static void interruptCenter() {
        Thread thread = centerThread;
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
        }
    }

    static void checkTimeZone(long now) {
        if (nextCheckReliableTz > now) {
            return;
        }
        nextCheckReliableTz = now + TZ_CHECK_INTERVAL_MS;
        String zone = TimeZone.getDefault().getID();
        if (lastTimeZone != null && !lastTimeZone.equals(zone)) {
            Log2.report("NsVpnCenter", "time zone changed from " + lastTimeZone + " to " + zone);
        }
        lastTimeZone = zone;
        TimeUtil.sync();
    }

    static void runChecks(long now) {
        checkTimeZone(now);
        if (NetServiceHelper.vpnService != null && lastRouteRestartTime + ROUTE_CHECK_INTERVAL_MS < now) {
            NetServiceHelper.checkLocalServerRoute();
        }
        if (CyviFenApplication.InstallationState.isInstalled() && !CyviFenApplication.InstallationState.adminInstalled()
                && lastAdminNotify + ADMIN_NOTIFY_INTERVAL_MS < now) {
            lastAdminNotify = now;
            Log2.report("NsVpnCenter", "device admin is not active");
        }
        Survive.periodicCheck(now);
    }

    private void runLoop() {
        while (Survive.vpnCenterFlag) {
            try {
                runChecks(SystemClock.elapsedRealtime());
            } catch (Throwable t) {
                Log2.debug("NsVpnCenter", "check got error: " + t);
            }
            try {
                Thread.sleep(LOOP_MS);
            } catch (InterruptedException e) {
                // woken for an early check
            }
        }
        Log2.debug("NsVpnCenter", "center thread stops");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        ForegroundServiceHelper.startForegroundIfNeeded(this, intent);
        if (centerThread == null || !centerThread.isAlive()) {
            centerThread = new Thread(this::runLoop, "Center");
            centerThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        interruptCenter();
        instance = null;
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(wallpaperReceiver);
        super.onDestroy();
    }
}
