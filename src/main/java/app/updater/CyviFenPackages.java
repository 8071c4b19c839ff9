package app.updater;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The current value of every setting. Values set here are kept in memory until the flag's
 * apply() saves them in the "Settings" preferences; a setting never set has its default.
 */
public class CyviFenPackages {
    private final SharedPreferences prefs;
    private final ConcurrentHashMap<String, String> values = new ConcurrentHashMap<>();

    public CyviFenPackages(Context context) {
        prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
    }

    public String get(SettingFlags.Flag flag) {
        String value = values.get(flag.key);
        if (value == null) value = prefs.getString(flag.key, flag.defaultValue);
        return value;
    }

    public String getValue(SettingFlags.Flag flag) {
        return get(flag);
    }

    public String getSettingValue(SettingFlags.Flag flag) {
        return get(flag);
    }

    public String getString(SettingFlags.Flag flag) {
        return get(flag);
    }

    public void set(SettingFlags.Flag flag, String value) {
        if (value == null) values.remove(flag.key);
        else values.put(flag.key, value);
    }

    /** Drops the values not saved: each setting reads its saved value (or default) again. */
    public void reload() {
        values.clear();
    }

    void save(SettingFlags.Flag flag) {
        prefs.edit().putString(flag.key, get(flag)).apply();
    }
}
