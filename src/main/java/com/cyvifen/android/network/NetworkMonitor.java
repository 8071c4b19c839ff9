package com.cyvifen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;

/**
 * The active network as ConnectivityManager reports it, and a key naming each network.
 */
public class NetworkMonitor {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public NetworkInfo getActiveNetworkInfo() {
        try {
            ConnectivityManager cm = (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The network's type and, where known, its name (the Wi-Fi SSID or the carrier's APN).
     */
    public static String getNetworkKey(NetworkInfo network) {
        if (network == null) {
            return "none";
        }
        return network.getType() + ":" + (network.getExtraInfo() == null ? "" : network.getExtraInfo());
    }
}
