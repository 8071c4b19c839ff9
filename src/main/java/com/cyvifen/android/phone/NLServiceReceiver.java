package com.cyvifen.android.phone;

import android.provider.Settings;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import logging.Log2;

/** Whether the user gave the app notification access (the enabled notification listeners). */
public class NLServiceReceiver {

    public static volatile boolean accessGranted;

    public static void update(boolean log) {
        String listeners = Settings.Secure.getString(CyviFenApplication.instance.getContentResolver(), "enabled_notification_listeners");
        accessGranted = listeners != null && listeners.contains(CyviFenApplication.getOwnPackageName() + "/");
        if (log) {
            Log2.info("NLServiceReceiver", "notification access: " + accessGranted);
        }
    }
}
