package com.cyvifen.android.special_apps.whatsapp;

import android.content.pm.PackageInfo;

import com.cyvifen.android.utils.Utils;

/** Tracks whether WhatsApp is installed, and which version. */
public class WhatsAppManager {

    public static final String PACKAGE = "com.whatsapp";
    private static WhatsAppManager instance;

    public boolean installed;
    public long versionCode = -1;

    public static synchronized WhatsAppManager getInstance() {
        if (instance == null) {
            instance = new WhatsAppManager();
        }
        return instance;
    }

    public void refresh() {
        try {
            PackageInfo info = Utils.getPackageManager().getPackageInfo(PACKAGE, 0);
            installed = true;
            versionCode = info.getLongVersionCode();
        } catch (Exception e) {
            installed = false;
            versionCode = -1;
        }
    }
}
