package com.cyvifen.android.custom_rom.activate_owner;

import manufacturer.features.ManufacturerFeaturesManager;

/**
 * Manufacturer features for a device where this app is the device owner: the app itself applies
 * the restrictions, so there is no manager plugin to install.
 */
public class ActivateOwnerFeatures extends ManufacturerFeaturesManager {

    public ActivateOwnerFeatures() {
        super(null, null, null, null);
    }

    public static boolean isActivateOwnerEnabled() {
        return DeviceOwnerManager.isDeviceOwner();
    }

    @Override
    public boolean isManagerSupported() {
        return isActivateOwnerEnabled();
    }

    @Override
    public boolean isActiveMode(ActiveMode mode) {
        return isActivateOwnerEnabled();
    }

    @Override
    public void installManagerIfNeeded() {
    }

    @Override
    public void applySecurityFeatures() {
        DeviceOwnerManager.applyDeviceOwnerSettings();
    }
}
