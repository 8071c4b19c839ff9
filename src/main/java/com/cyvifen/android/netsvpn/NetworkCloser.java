package com.cyvifen.android.netsvpn;

import logging.Logger;

/**
 * Cuts the device's network after the VPN was revoked too often: Wi-Fi is turned off.
 */
public abstract class NetworkCloser {

    public static void closeNetwork() {
        Logger.warn("NetworkCloser", "closing network after repeated vpn revokes");
        NetworkModeServices.turnOffWifi();
    }
}
