package com.cyvifen.android.netsvpn;

import app.updater.SettingFlags;
import app.updater.SettingsUpdater;

/**
 * The uninstall-protection settings (HAGANAT_HASARA_CONFIG): "mode[,...]", where the mode picks
 * how the protection screen is first shown.
 */
public class HaganatHasara {

    private static Integer screenMode;

    public static synchronized void setConfig(String config) {
        int mode = 0;
        try {
            mode = Integer.parseInt(config.split(",")[0].trim());
        } catch (Exception ignored) {
        }
        screenMode = mode;
    }

    /** An odd mode preselects the agree option on the protection screen. */
    public static synchronized boolean isScreenModeOdd() {
        if (screenMode == null) {
            setConfig(SettingsUpdater.getSettings().get(SettingFlags.HAGANAT_HASARA_CONFIG));
        }
        return screenMode % 2 == 1;
    }
}
