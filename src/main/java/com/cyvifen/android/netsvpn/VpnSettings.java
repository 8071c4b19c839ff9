package com.cyvifen.android.netsvpn;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

import logging.Log2;

/**
 * The settings the VPN interface is built from. reload asks the VPN loop to rebuild the
 * interface when one of them changed since the last reload.
 */
public class VpnSettings {

    private static String lastValues;

    public static synchronized void reload() {
        StringBuilder values = new StringBuilder();
        for (ConfigKeys.Key key : new ConfigKeys.Key[]{ConfigKeys.DNS_SERVERS, ConfigKeys.DNS_SERVERS_IPV6,
                ConfigKeys.ROUTES, ConfigKeys.ADD_EXTRA_ROUTES, ConfigKeys.ENABLE_IPV6, ConfigKeys.ALLOW_BYPASS}) {
            values.append(SettingsUpdater.getSettings().get(key)).append('\n');
        }
        String current = values.toString();
        if (lastValues != null && !lastValues.equals(current)) {
            Log2.info("VpnSettings", "VPN settings changed, rebuilding the interface");
            NetServiceHelper.requestRestart(21);
        }
        lastValues = current;
    }
}
