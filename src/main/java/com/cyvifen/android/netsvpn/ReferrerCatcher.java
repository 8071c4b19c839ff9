package com.cyvifen.android.netsvpn;

import logging.Logger;

/** Keeps the install referrer the plugin hands on, for the server requests that report it. */
public class ReferrerCatcher {
    public static void handleReferrer(String data) {
        if (data == null) return;
        SharedPreferencesManager.getInstance().putString("referrer", data);
        Logger.info("ReferrerCatcher", "referrer: " + data);
    }
}
