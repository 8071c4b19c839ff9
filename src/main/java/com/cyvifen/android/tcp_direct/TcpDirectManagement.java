package com.cyvifen.android.tcp_direct;

import com.cyvifen.android.netsvpn.NetServiceHelper;

import logging.Log2;

public abstract class TcpDirectManagement {

    public static boolean vpnModeChanging = false;

    /**
     * The change runs on a new thread because setVpnStatus can sleep 3.5 s. A null native mode
     * means no mode was applied yet, so it always triggers.
     */
    public synchronized static void changeModeFromHomeRouterToMobileOrOppositeIfNeeded() {

        try {

            Boolean currentNativeMode = FirewallNativeService.getRimonMode();
            boolean mobile = TcpDirectManagement.isMobileMode();

            if (currentNativeMode == null || mobile != currentNativeMode) {

                new Thread() {
                    @Override
                    public synchronized void run() {

                        setMobileMode(mobile);
                    }
                }.start();

            } else {
                Log2.log("TcpDirectManagement", "changeModeFromHomeRouterToMobileOrOppositeIfNeeded no need to change VPN mode");
            }

        } catch (Throwable ex) {

            Log2.log("TcpDirectManagement", "On 'changeModeFromHomeRouterToMobileOrOppositeIfNeeded' " + ex);

        }
    }

    public static boolean isMobileMode() {

        vpnModeChanging = false;

        return false;

    }

    public static boolean isProxyOrMobileMode() {

        return TcpDomainDecide.proxyIsEnabled() || isMobileMode();

    }

    /**
     * The native loop filters connections while the proxy or mobile mode is on.
     */
    public static boolean isEnabled() {

        return isProxyOrMobileMode();

    }

    /**
     * The VPN hands packets to the native loop through a pipe whenever that loop filters.
     */
    public static boolean isPipeMode() {

        return isEnabled();

    }

    /**
     * Applies the current mode to the native loop after the settings changed.
     */
    public static void start() {

        if (isEnabled()) {

            changeModeFromHomeRouterToMobileOrOppositeIfNeeded();

        }
    }

    /**
     * Keeps the relay client's timer running in mobile mode.
     */
    public static void update() {

        if (isMobileMode()) {

            Skap.startSkapTcpClientTimerIfNeeded();

        }
    }

    /**
     * Applies and persists the mobile flag, then the VPN thread restarts.
     */
    private synchronized static void setMobileMode(boolean mobile) {

        try {

            FirewallNativeService.setVpnStatus(mobile, true);

            NetServiceHelper.requestRestart(1);

        } catch (Throwable ex) {

            Log2.log("TcpDirectManagement", "On 'setOnHomeMode' " + ex);

        }
    }

}
