package app.updater;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the server sends (update_settings) under their key. A Flag's value lives in
 * SettingsUpdater.getSettings(); ConfigKeys.Key and ConfigKeys.Entry are the same type.
 */
public class SettingFlags {
    public static class Flag {
        public static final List<Flag> ALL = new ArrayList<>();

        static {
            // the keys register themselves when their holder classes load: load both, so ALL is whole
            try {
                Class.forName("app.updater.ConfigKeys");
                Class.forName("app.updater.SettingFlags");
            } catch (ClassNotFoundException ignored) {
            }
        }

        public final String key;
        public final String defaultValue;

        public Flag(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            synchronized (ALL) {
                ALL.add(this);
            }
        }

        public String getValue() {
            return SettingsUpdater.getSettings().get(this);
        }

        public void setValue(String value) {
            SettingsUpdater.getSettings().set(this, value);
        }

        /** Keeps the current value across restarts. */
        public void apply() {
            SettingsUpdater.getSettings().save(this);
        }
    }

    public static final Flag LAST_PARAM = new ConfigKeys.Entry("LAST_PARAM", "");
    public static final Flag VPN_TUNNEL_ENABLED = new ConfigKeys.Entry("VPN_TUNNEL_ENABLED", "1");
    public static final Flag ACCESSIBILITY_ENABLED = new ConfigKeys.Entry("ACCESSIBILITY_ENABLED", "1");
    public static final Flag HAGANAT_HASARA_CONFIG = new ConfigKeys.Entry("HAGANAT_HASARA_CONFIG", "");
    public static final Flag SUGGEST_INSTALL_PATTERN = new ConfigKeys.Entry("SUGGEST_INSTALL_PATTERN", "^$");
    public static final Flag DEVICE_STATE = new ConfigKeys.Entry("DEVICE_STATE", "0");
    public static final Flag LG_SETTINGS = new ConfigKeys.Entry("LG_SETTINGS", "");
    public static final Flag ALLOW_CONNECT = new ConfigKeys.Entry("ALLOW_CONNECT", "0");
    public static final Flag HTML_UPDATES = new ConfigKeys.Entry("HTML_UPDATES", "");
}
