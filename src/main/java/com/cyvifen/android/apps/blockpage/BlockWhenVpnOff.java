package com.cyvifen.android.apps.blockpage;

import android.os.SystemClock;

import logging.Log2;

/**
 * Tracks whether the VPN interface is down after it was up: while it is, the foreground
 * detector blocks the non-system apps whose traffic the VPN filters, since it no longer is.
 */
public abstract class BlockWhenVpnOff {

    private static volatile long vpnClosedTime = 0;

    public static void onVpnClosed() {
        vpnClosedTime = SystemClock.elapsedRealtime();
        Log2.info("BlockWhenVpnOff", "vpn closed, blocking unfiltered apps");
    }

    public static void onVpnEstablished() {
        vpnClosedTime = 0;
    }

    public static boolean isVpnOff() {
        return vpnClosedTime != 0;
    }
}
