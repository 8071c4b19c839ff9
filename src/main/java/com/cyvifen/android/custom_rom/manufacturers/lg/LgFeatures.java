package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.content.ComponentName;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SetAdmin;
import com.lge.mdm.LGMDMManager;

import java.util.List;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import logging.Log2;
import manufacturer.features.ManufacturerFeaturesManager;

/**
 * LG devices: this app, as device admin, sets the restrictions itself through LG's
 * device-management API. While the VPN consent dialog may be showing (until the VPN interface is
 * built, and again after the VPN loop stops), the restrictions wait and are applied once it is
 * gone.
 */
public class LgFeatures extends ManufacturerFeaturesManager {

    private static boolean vpnDialogPending = true;
    private static boolean restrictionsPending = false;

    public LgFeatures() {
        super(ConfigKeys.LG_ENABLED_KEY, ConfigKeys.LG_PACKAGE_KEY, ConfigKeys.LG_PLUGIN_NAME_KEY, ConfigKeys.LG_URL_KEY);
    }

    public static boolean isLgSupported() {
        return SettingsUpdater.isSettingEnabled(ConfigKeys.LG_ENABLED_KEY);
    }

    public static void setVpnDialogPending(boolean pending) {
        final boolean applyNow;
        synchronized (LgFeatures.class) {
            vpnDialogPending = pending;
            applyNow = !pending && restrictionsPending;
        }
        if (applyNow && instance instanceof LgFeatures)
            ((LgFeatures) instance).applyRestrictions();
    }

    /** A stopped VPN asks for consent again when it is rebuilt. */
    public static void setServiceRunning(boolean running) {
        setVpnDialogPending(!running);
    }

    public void applyRestrictions() {
        synchronized (LgFeatures.class) {
            restrictionsPending = vpnDialogPending;
            if (vpnDialogPending)
                return;
        }
        if (!CyviFenApplication.InstallationState.adminInstalled())
            return;
        try {
            final boolean protect = isEnabledFor(ConfigKeys.LG_ENABLED_KEY, null);
            final ComponentName admin = SetAdmin.getAdminComponent();
            final LGMDMManager mdm = LGMDMManager.getInstance();
            boolean allow = !(protect && LgSettings.isRestricted("safe_mode"));
            mdm.setAllowSafeMode(admin, allow);
            safeModeFlag.setEnabledFlag(allow);
            allow = !(protect && LgSettings.isRestricted("developer_mode"));
            mdm.setAllowDeveloperMode(admin, allow);
            developerOptionsFlag.setEnabledFlag(allow);
            allow = !(protect && LgSettings.isRestricted("usb_debugging"));
            mdm.setAllowUsbDebugging(admin, allow);
            adbDebuggingFlag.setEnabledFlag(allow);
            allow = !(protect && LgSettings.isRestricted("multi_user"));
            mdm.setAllowMultiUser(admin, allow);
            multiUserFlag.setEnabledFlag(allow);
            allow = !(protect && LgSettings.isRestricted("admin_removal"));
            mdm.setAllowRemoveDeviceAdmin(admin, allow);
            adminRemovalFlag.setEnabledFlag(allow);
        } catch (Throwable th) {
            Log2.error("LgFeatures", "applyRestrictions " + th);
        }
    }

    @Override
    public void applySecurityFeatures() {
        applyRestrictions();
    }

    @Override
    public boolean isManagerSupported() {
        return isLgSupported();
    }

    @Override
    public boolean isActiveMode(ActiveMode mode) {
        return mode != ActiveMode.ACTIVE_ON_PLUGIN && isLgSupported() && CyviFenApplication.InstallationState.adminInstalled();
    }

    @Override
    protected void stopAppsInternal(List list) {
        final ComponentName admin = SetAdmin.getAdminComponent();
        for (Object pkg : list)
            LGMDMManager.getInstance().forceStopApplication(admin, (String) pkg);
    }
}
