package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cyvifen.android.MyClassesHelper.HiddenActivity;
import com.cyvifen.android.custom_rom.activate_owner.DeviceOwnerManager;
import com.cyvifen.android.utils.Utils;

import logging.Log2;

import manufacturer.features.ManufacturerFeaturesManager;

/**
 * The screen that asks the user to make the app a device admin: it opens the system's add-admin
 * screen with SetAdmin's intent and closes when that returns, or when MyAdmin.onEnabled closes
 * it. Also holds the admin policy state, the permanent block and the safe-mode prevention state.
 */
public class AdminActivity extends HiddenActivity {

    private static final int REQUEST_ADD_ADMIN = 1;
    private static Activity currentActivity;

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        if (AdminPolicy.isAdminActive()) {
            Utils.showMessage(this, SetAdmin.getAlreadyAdminMessageId());
            finish();
            return;
        }
        Intent adminIntent = SetAdmin.getAdminIntent();
        if (adminIntent == null) {
            finish();
            return;
        }
        startActivityForResult(adminIntent, REQUEST_ADD_ADMIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_ADMIN) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    public static class AdminPolicy {

        public static DevicePolicyManager getDevicePolicyManager() {
            return (DevicePolicyManager) CyviFenApplication.instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
        }

        /** Asks the system whether the app's admin component is active. */
        public static boolean isAdminActive() {
            try {
                return getDevicePolicyManager().isAdminActive(SetAdmin.getAdminComponent());
            } catch (Throwable t) {
                return false;
            }
        }

        /** Records the state MyAdmin was told of. */
        public static void setAdminEnabled(boolean enabled) {
            Log2.info("AdminPolicy", "admin enabled: " + enabled);
            SharedPreferencesManager.getInstance().putBoolean("AdminEnabled", enabled);
        }
    }

    /**
     * The block applied when the user asks to remove the admin while protection is active: it is
     * recorded with its cause, and the screen can be locked so the removal cannot be confirmed.
     */
    public static class PermanentBlock {

        public static boolean isBlockEligible() {
            return CyviFenApplication.ProtectionState.isProtectionActive() && AdminPolicy.isAdminActive();
        }

        public static void applyPermanentBlock(boolean block, boolean save, boolean launchHome, boolean lockScreen,
                                               boolean notifyProtection, String cause) {
            Log2.info("PermanentBlock", "apply block=" + block + " cause=" + cause);
            if (save) {
                SharedPreferencesManager.getInstance().putBoolean("PermanentBlock", block);
                SharedPreferencesManager.getInstance().putString("PermanentBlockCause", cause == null ? "" : cause);
            }
            if (launchHome) {
                CyviFenApplication.instance.launchHomeIntent();
            }
            if (lockScreen) {
                DevicePolicyHelper.lockScreen();
            }
            if (notifyProtection) {
                CyviFenApplication.ProtectionState.notifyProtectionStatusChanged(false);
            }
        }
    }

    public static class SafeMode {
        /** Whether safe boot is known to be prevented; null until first learned. */
        public static Boolean safeModePreventionSet = null;

        /** Takes the safe-mode state the manufacturer manager last reported. */
        public static void refreshSafeMode() {
            safeModePreventionSet = ManufacturerFeaturesManager.safeModeFlag.isEnabled();
        }

        /** Applies the prevention again where the app itself sets it, then reads the state. */
        public static void updateSafeModePrevention() {
            DeviceOwnerManager.applyDeviceOwnerSettings();
            refreshSafeMode();
        }
    }
}
