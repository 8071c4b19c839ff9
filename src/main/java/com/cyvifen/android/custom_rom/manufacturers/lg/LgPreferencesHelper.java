package com.cyvifen.android.custom_rom.manufacturers.lg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cyvifen.android.netsvpn.CyviFenApplication;

import java.util.Map;
import java.util.Set;

/**
 * On LG devices the preferences are copied into device-protected storage, where they can be read
 * before the user first unlocks the device after a boot.
 */
public class LgPreferencesHelper {

    /** With overwrite false, keys already in the copy keep their values. */
    public static void syncPreferences(SharedPreferences prefs, String name, boolean overwrite) {
        if (!Build.MANUFACTURER.equalsIgnoreCase("lge"))
            return;
        final Context storage = CyviFenApplication.instance.createDeviceProtectedStorageContext();
        final SharedPreferences target = storage.getSharedPreferences(name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = target.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (!overwrite && target.contains(key))
                continue;
            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer) value);
            else if (value instanceof Long)
                editor.putLong(key, (Long) value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float) value);
            else if (value instanceof Set)
                editor.putStringSet(key, (Set<String>) value);
            else if (value != null)
                editor.putString(key, value.toString());
        }
        editor.apply();
    }
}
