/*
 * Connects Java to the native "direct_tcp" library: it loads the library once, starts the native
 * main loop with a fresh Skap callback and TcpDomainDecide, and switches the native side between
 * status 1 (mobile) and 0 (router). setVpnStatus is the synchronized entry point for mode changes.
 * It records the previous status and pushes the new one. Only on a change from 1 to 0 does it wait
 * 3.5 s, clear the native sessions and stop the relay timer. Failures from the native calls are
 * caught and logged, so callers never see them.
 */
package com.cyvifen.android.tcp_direct;

import android.os.SystemClock;

import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.utils.Utils;

import logging.Log2;

public abstract class FirewallNativeService {

    /**
     * Null until a mode is applied with setBooleanFlag true, and getRimonMode hands that null to
     * callers unchanged.
     */
    private static Boolean rimonMode = null;
    /**
     * Starts at -1, so a stop requested before any start is not a 1-to-0 change and skips the
     * session cleanup.
     */
    private static int vpnRunningStatus = -1;

    static {

        // Runs in the static initializer, so a missing library makes the first use of this class
        // fail with UnsatisfiedLinkError.
        System.loadLibrary("direct_tcp");

    }

    // native

    public static native int cleanAllSessions();

    public static native int mobiwallStatus(int status);

    public static native int startMainLoop(Object mainActivity, int tunFd, int pipeFd, Skap skap, TcpDomainDecide tcpDomainDecide, boolean netsActive);

    private static void cleanAllSessionsSafely() {

        try {

            cleanAllSessions();

        } catch (Throwable e) {

            Log2.log("FirewallNativeService", "On 'CleanAllSessions' " + e);

        }
    }

    /**
     * The flag is persisted under "isRimon3" only when setBooleanFlag is true. vpnRunningStatus is
     * updated before the native call, so it reflects the request even if mobiwallStatus throws.
     */
    private static void applyMobiwallStatus(boolean isOnMobileMode, boolean setBooleanFlag) {

        try {

            if (setBooleanFlag) {

                setRimonMode(isOnMobileMode);

            }

            int mobileStatus = 1;
            int routerStatus = 0;
            int status = isOnMobileMode ? mobileStatus : routerStatus;

            vpnRunningStatus = status;

            mobiwallStatus(status);

        } catch (Throwable e) {

            Log2.log("FirewallNativeService", "On 'MobiwolStatus' " + e);

        }
    }

    public static void startMainNdkLoop(Object mainActivity, int tunFd, int pipeFd, boolean netsActive) {

        try {

            // Starting the timer is a no-op if it already runs. Building TcpDomainDecide here
            // reloads the saved rule, IP and decision files.
            Skap.startSkapTcpClientTimerIfNeeded();
            FirewallNativeService.startMainLoop(mainActivity, tunFd, pipeFd, new Skap(), new TcpDomainDecide(), netsActive);

        } catch (Throwable e) {

            Log2.log("FirewallNativeService", "On 'StartMainNdkLoop' " + e);

        }
    }

    public static Boolean getRimonMode() {

        return rimonMode;

    }

    private static void setRimonMode(boolean isRimonMode) {

        SharedPreferencesManager.getInstance().putBoolean("isRimon3", isRimonMode);
        FirewallNativeService.rimonMode = isRimonMode;

    }

    public synchronized static void setVpnStatus(boolean isMobileMode, boolean setBooleanFlag) {

        try {

            Log2.log("FirewallNativeService", "setStatusOfNativeVpn " + (isMobileMode ? "starting" : "stopping") + " tcp direct");

            // Read before applyMobiwallStatus overwrites it, because the cleanup below depends on
            // the old value being 1.
            int lastVpnStatus = vpnRunningStatus;

            applyMobiwallStatus(isMobileMode, setBooleanFlag);

            if (!isMobileMode && lastVpnStatus == 1) {

                // the status was 1 and is now 0: wait, then clean the native sessions
                Log2.log("FirewallNativeService", "setStatusOfNativeVpn waiting before clean");
                // The sleep happens while the class lock is held, so other setVpnStatus calls wait
                // the full 3.5 s.
                SystemClock.sleep(3500);

                cleanAllSessionsSafely();
                Skap.stopSkapTcpClientTimer();
            }

        } catch (Throwable e) {

            Log2.log("FirewallNativeService", "On 'setStatusOfNativeVpn' " + e);

        }
    }

}
