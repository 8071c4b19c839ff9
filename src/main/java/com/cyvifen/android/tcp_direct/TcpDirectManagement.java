package com.cyvifen.android.tcp_direct;

import com.cyvifen.android.netsvpn.VpnThreadHolder;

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

                        setOnHomeMode(mobile);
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
     * Despite the name, load is passed as the mobile flag and is persisted, then the VPN thread
     * restarts.
     */
    private synchronized static void setOnHomeMode(boolean load) {

        try {

            FirewallNativeService.setVpnStatus(load, true);

            VpnThreadHolder.requestRestart(1);

        } catch (Throwable ex) {

            Log2.log("TcpDirectManagement", "On 'setOnHomeMode' " + ex);

        }
    }

}
