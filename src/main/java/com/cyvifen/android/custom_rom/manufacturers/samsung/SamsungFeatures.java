package com.cyvifen.android.custom_rom.manufacturers.samsung;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.ArrayList;
import java.util.List;

import app.updater.ConfigKeys;
import logging.Log2;
import manufacturer.features.ManufacturerFeaturesManager;

/**
 * Samsung devices: the manager plugin app, which holds Samsung's device-management licence (ELM),
 * sets the restrictions. Commands go to it through SendCommands; its answers come back there and
 * update the feature flags and the licence state.
 */
public class SamsungFeatures extends ManufacturerFeaturesManager {

    /** null until the plugin answers the licence query. */
    private static volatile Boolean elmLicenceActive = null;

    public SamsungFeatures() {
        super(ConfigKeys.SAMSUNG_ENABLED_KEY, ConfigKeys.SAMSUNG_PACKAGE_KEY, ConfigKeys.SAMSUNG_PLUGIN_NAME_KEY, ConfigKeys.SAMSUNG_URL_KEY);
    }

    public static boolean isManagerMatch(ManufacturerFeaturesManager mfm) {
        return mfm instanceof SamsungFeatures;
    }

    /** A licence that turns active on the plugin's answer has every feature applied again. */
    public static void onElmLicenceStatus(Boolean active, boolean fromPlugin) {
        final Boolean before = elmLicenceActive;
        elmLicenceActive = active;
        Log2.info("SamsungFeatures", "ELM licence active: " + active);
        if (fromPlugin && Boolean.TRUE.equals(active) && !Boolean.TRUE.equals(before) && instance instanceof SamsungFeatures)
            instance.applyAllFeatures();
    }

    /** The plugin answers the safe-mode query after a while; the caller waits for it. */
    public static boolean needsSafeModeDelay() {
        final ManufacturerFeaturesManager current = instance;
        return current instanceof SamsungFeatures && current.isManagerActive();
    }

    /** null when unknown; otherwise whether the system holds a VPN network. */
    public Boolean isVpnWorking() {
        if (!isManagerActive())
            return null;
        try {
            final ConnectivityManager cm = (ConnectivityManager) CyviFenApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                final NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true;
            }
            return false;
        } catch (Throwable th) {
            return null;
        }
    }

    /** Supported unless the plugin reported the licence inactive. */
    @Override
    public boolean isManagerSupported() {
        return !Boolean.FALSE.equals(elmLicenceActive);
    }

    @Override
    public boolean isActiveMode(ActiveMode mode) {
        return mode != ActiveMode.ACTIVE_ON_APP && Boolean.TRUE.equals(elmLicenceActive) && isManagerInstalled();
    }

    @Override
    public ArrayList getStatusCommands() {
        final ArrayList commands = new ArrayList();
        SendCommands.addCommandToList(commands, "isElmStandardLicenceActive");
        SendCommands.addCommandToList(commands, "isSafeModeAllowed");
        SendCommands.addCommandToList(commands, "multipleUsersAllowed");
        SendCommands.addCommandToList(commands, "multipleUsersSupported");
        SendCommands.addCommandToList(commands, "isDeveloperModeAllowed");
        SendCommands.addCommandToList(commands, "isUsbDebuggingEnabled");
        SendCommands.addCommandToList(commands, "getAdminRemovable");
        return commands;
    }

    /** Sets the restrictions on the plugin, then reads back what it holds. */
    @Override
    public void applySecurityFeatures() {
        final boolean allow = !isEnabledFor(ConfigKeys.SAMSUNG_ENABLED_KEY, null);
        final ArrayList commands = new ArrayList();
        SendCommands.addCommandToList(commands, "allowSafeMode", allow);
        SendCommands.addCommandToList(commands, "allowDeveloperMode", allow);
        SendCommands.addCommandToList(commands, "setUsbDebuggingEnabled", allow);
        SendCommands.addCommandToList(commands, "allowMultipleUsers", allow);
        SendCommands.addCommandToList(commands, "setAdminRemovable", allow);
        commands.addAll(getStatusCommands());
        SendCommands.sendCommandsToPlugin(commands, null);
    }

    /**
     * Protected packages cannot be uninstalled; packages left to unprotect are allowed again, and
     * the plugin's answer for each one takes it off that list.
     */
    @Override
    public void applyAppFeatures() {
        final ArrayList commands = new ArrayList();
        for (Object pkg : getProtectedRemovalPackages())
            SendCommands.addCommandToList(commands, "setApplicationUninstallationDisabled", pkg);
        for (Object pkg : new ArrayList(getPackagesToUnprotect())) {
            SendCommands.addCommandToList(commands, "setApplicationUninstallationEnabled", pkg);
            SendCommands.addCommandToList(commands, "getApplicationUninstallationEnabled", pkg);
        }
        SendCommands.sendCommandsToPlugin(commands, null);
    }

    @Override
    protected void stopAppsInternal(List list) {
        final ArrayList commands = new ArrayList();
        for (Object pkg : list)
            SendCommands.addCommandToList(commands, "stopApp", pkg);
        SendCommands.sendCommandsToPlugin(commands, null);
    }
}
