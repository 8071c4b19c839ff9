package com.cyvifen.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.net.InetSocketAddress;

/**
 * Connectivity questions the app asks: is a network up and connected, is it online, and which app
 * owns a connection.
 */
public class NetworkState {
    private static final NetworkState INSTANCE = new NetworkState();

    public static NetworkState getInstance() {
        return INSTANCE;
    }

    private static ConnectivityManager manager() {
        return (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = NetworkMonitor.getInstance().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean hasActiveNetwork() {
        try {
            return manager().getActiveNetwork() != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Connected through a network that offers internet access.
     */
    public static boolean isOnline() {
        try {
            ConnectivityManager cm = manager();
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            if (caps == null) {
                return isConnected();
            }
            return isConnected() && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return isConnected();
        }
    }

    public NetworkInfo getNetworkType() {
        return NetworkMonitor.getInstance().getActiveNetworkInfo();
    }

    /**
     * The uid of the app owning the connection (API 29+), protocol OsConstants.IPPROTO_TCP or
     * IPPROTO_UDP.
     */
    public int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        return manager().getConnectionOwnerUid(protocol, local, remote);
    }
}
