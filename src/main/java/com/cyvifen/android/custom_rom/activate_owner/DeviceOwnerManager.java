package com.cyvifen.android.custom_rom.activate_owner;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.SetAdmin;

import logging.Log2;

/**
 * Device-owner state of this app, and the restrictions it sets while it is the device owner:
 * while protection is active, safe boot, factory reset, new users and removing the app are
 * blocked; otherwise they are allowed again.
 */
public abstract class DeviceOwnerManager {

    static final String[] OWNER_RESTRICTIONS = {
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_ADD_USER
    };

    private static DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) CyviFenApplication.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isDeviceOwner() {
        try {
            return getDevicePolicyManager().isDeviceOwnerApp(CyviFenApplication.instance.getPackageName());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Does nothing unless the app is the device owner. Called when the admin is enabled and when
     * provisioning completes.
     */
    public static void applyDeviceOwnerSettings() {
        if (!isDeviceOwner()) {
            return;
        }
        DevicePolicyManager dpm = getDevicePolicyManager();
        ComponentName admin = SetAdmin.getAdminComponent();
        boolean protect = CyviFenApplication.ProtectionState.isProtectionActive();
        for (String restriction : OWNER_RESTRICTIONS) {
            if (protect) {
                dpm.addUserRestriction(admin, restriction);
            } else {
                dpm.clearUserRestriction(admin, restriction);
            }
        }
        dpm.setUninstallBlocked(admin, CyviFenApplication.instance.getPackageName(), protect);
        Log2.info("DeviceOwnerManager", "device owner settings applied, protect=" + protect);
    }
}
