package com.cyvifen.android.netsvpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.SystemClock;

import java.net.Inet6Address;
import java.net.InetAddress;

import logging.Logger;

/**
 * Tells whether the device's current network gives it a global IPv6 address, and keeps the stage
 * the tunnel manager reported last (2 addresses received, 3 tunnel starting, 4 awaiting answer).
 */
public class IpVersionTester {

    public enum Result { IPV4, IPV6, DUAL }

    private static final long MAX_AGE_MS = 60_000L;
    private static final IpVersionTester INSTANCE = new IpVersionTester();

    private static volatile Result lastResult = null;
    private static volatile long lastCheckTime = 0;
    private volatile int status = 0;

    public static IpVersionTester getInstance() {
        return INSTANCE;
    }

    /**
     * With useCache, a result younger than a minute is returned as it is.
     */
    public static synchronized Result detect(boolean useCache) {
        if (useCache && lastResult != null && SystemClock.elapsedRealtime() - lastCheckTime < MAX_AGE_MS) {
            return lastResult;
        }
        boolean has4 = false, has6 = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            if (properties != null) {
                for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                    InetAddress address = linkAddress.getAddress();
                    if (address instanceof Inet6Address) {
                        has6 |= !(address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isLoopbackAddress());
                    } else {
                        has4 = true;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.debug("IpVersionTester", "detect got error: " + t);
        }
        lastResult = !has6 ? Result.IPV4 : (has4 ? Result.DUAL : Result.IPV6);
        lastCheckTime = SystemClock.elapsedRealtime();
        return lastResult;
    }

    public static boolean isIpv6() {
        return detect(true) != Result.IPV4;
    }

    /**
     * The last result and stage as text; with refresh the network is checked again first.
     */
    public static String getLastCheckResult(boolean refresh) {
        if (refresh) {
            detect(false);
        }
        return lastResult + ", status " + INSTANCE.status;
    }

    /**
     * Checks the network again off the calling thread.
     */
    public void startCheck() {
        new Thread("IpVersionTester") {
            @Override
            public void run() {
                detect(false);
            }
        }.start();
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
