package com.cyvifen.android.netsvpn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.cyvifen.android.network.NetworkState;

import logging.Logger;
import model.NetworkStatus;

public abstract class NetworkModeServices {
    /**
     * Turns wifi on, waits 500 ms, then polls every 500 ms until connected or 5 s have passed
     * since start. That is about 5.5 s at most, plus the 1 s wait inside setWifi.
     */
    synchronized static void waitForNetwork() {
        try {
            beginChange();
            setWifi(true);
            endChange();

            long time = SystemClock.elapsedRealtime();

            Thread.sleep(500);
            // poll connectivity every 500 ms for up to 5 seconds
            while (time + 5000 > SystemClock.elapsedRealtime()) {
                Thread.sleep(500);
                if (NetworkState.isConnected()) break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the wifi flag is applied; airplane and mobile are just logged.
     */
    public synchronized static void applyNetworkStatus(NetworkStatus status) {
        try {
            beginChange();

            setWifi(status.wifi);

            endChange();

            Logger.info("NetworkModeServices", "setting network status: airplane=" + status.airplane + ", wifi=" + status.wifi + ", mobile=" + status.mobile);
        } catch (Exception ignored) {
        }
    }

    private static void beginChange() {
    }

    private static void endChange() {
    }

    synchronized static public void turnOffWifi() {
        try {
            beginChange();
            setWifi(false);
            endChange();
        } catch (Throwable ignored) {
        }
    }


    private static void setWifi(boolean on) {
        setWifiAndWait(on, true);
    }

    /**
     * Does nothing when wifi is already in the requested state. Otherwise it toggles wifi and, if
     * doSleep is set, waits 1 s for the change to settle.
     */
    private static void setWifiAndWait(boolean on, boolean doSleep) {
        try {
            if (isWifiEnabled() == on) {
                return;
            }
            WifiManager wifiManager = (WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(on);
            if (doSleep) Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
    }

    public static NetworkStatus getNetworkStatus() {
        NetworkStatus result = new NetworkStatus();
        result.set(isWifiEnabled(), isMobileDataOn(), isAirplaneModeOn());
        return result;
    }

    public static boolean isAirplaneModeOn() {
        return false;
    }

    private static boolean isMobileDataOn() {
        return false;
    }

    private static boolean isWifiEnabled() {
        try {
            return ((WifiManager) CyviFenApplication.instance.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
        } catch (Exception e) {
            return false;
        }
    }


}
