package com.cyvifen.android.netsvpn;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;

/**
 * Where the app's web server is: its base URL comes from the WEB_SITE_URL setting, read when the
 * class loads.
 */
public abstract class WebConfig {

    public static class Server {
        public static String baseUrl = SettingsUpdater.getSettings().getValue(ConfigKeys.WEB_SITE_URL);
    }
}
