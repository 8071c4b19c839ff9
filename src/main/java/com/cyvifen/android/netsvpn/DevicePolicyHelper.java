package com.cyvifen.android.netsvpn;

import logging.Logger;

public abstract class DevicePolicyHelper {
    // calling this loads the class, which runs the static initializer
    public static void prepare() {
    }

    /**
     * Locks only while device admin is active. Every throwable, errors included, is swallowed.
     */
    public static void lockScreen() {
        try {
            if (AdminActivity.AdminPolicy.isAdminActive()) {
                AdminActivity.AdminPolicy.getDevicePolicyManager().lockNow();
            }
        } catch (Throwable e) {
            // Ignore all
        }
    }

    static {
        Logger.log("MyDevicePolicyManager", "static initializer A");
    }
}
