package com.cyvifen.android.custom_rom.manufacturers.lg;

import java.util.HashMap;

import app.updater.SettingFlags;
import app.updater.SettingsUpdater;

/**
 * The server's LG setting: "name=1;name=0;..." turns each restriction LgFeatures applies on (1)
 * or off (0). A restriction the setting does not name stays on.
 */
public class LgSettings {
    private static final HashMap<String, Boolean> restrictions = new HashMap<>();

    public static synchronized void apply(SettingFlags.Flag flag) {
        restrictions.clear();
        final String value = SettingsUpdater.getSettings().get(flag);
        if (value == null)
            return;
        for (String entry : value.split(";")) {
            final String[] pair = entry.split("=", 2);
            if (pair.length == 2 && !pair[0].trim().isEmpty())
                restrictions.put(pair[0].trim(), "1".equals(pair[1].trim()));
        }
    }

    public static synchronized boolean isRestricted(String name) {
        final Boolean restrict = restrictions.get(name);
        return restrict == null || restrict;
    }
}
