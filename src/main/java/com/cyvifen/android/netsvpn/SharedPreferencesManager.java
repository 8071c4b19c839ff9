package com.cyvifen.android.netsvpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgPreferencesHelper;
import com.cyvifen.android.custom_rom.manufacturers.lg.LgRomHelper;
import com.cyvifen.android.utils.Utils;

import java.util.Set;

import logging.Logger;

/**
 * Wraps the private "SharedData" file with a single shared editor. The static getters dereference
 * the instance, so init must run first.
 */
public class SharedPreferencesManager {
    private static SharedPreferencesManager instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private static volatile boolean initialized = false;

    private SharedPreferencesManager(Context context) {
        this.prefs = context.getSharedPreferences("SharedData", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
        // Runs before the version is read. Wiped data therefore yields version 0, which sets the
        // permission flag as on a first install.
        validateData();
        CyviFenApplication.InstallationState.cachedAppVersion = this.prefs.getInt("LastApplicationVersion", 0);
        CyviFenApplication.setPermissionFlag(CyviFenApplication.InstallationState.cachedAppVersion == 0);
    }

    public static boolean contains(String key) {
        return instance.prefs.contains(key);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return instance.prefs.getBoolean(key, defaultValue);
    }

    public static SharedPreferencesManager getInstance() {
        return instance;
    }

    public static int getInt(String key, int defaultValue) {
        return instance.prefs.getInt(key, defaultValue);
    }

    public static long getLong(String key, long defaultValue) {
        return instance.prefs.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return instance.prefs.getString(key, defaultValue);
    }

    public static Set getStringSet(String key, Set defaultValue) {
        return instance.prefs.getStringSet(key, defaultValue);
    }

    /**
     * Double-checked locking. The volatile flag skips the lock once set. It is set only after
     * onPreferencesLoaded, and errors there are logged without stopping init.
     */
    public static void init(Application application) {
        if (initialized)
            return;
        synchronized (SharedPreferencesManager.class) {
            if (initialized) return;
            instance = new SharedPreferencesManager(application);
            try {
                if (!LgRomHelper.shouldSkipInit())
                    ((CyviFenApplication) application).onPreferencesLoaded();
            } catch (Throwable e) {
                Logger.debug("SharedPreferencesManage", "error onCreate: " + e);
            }
            initialized = true;
        }
    }

    public static void migrateSharedData() {
        LgPreferencesHelper.syncPreferences(instance.prefs, "SharedData", false);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void removeKeys(String... keys) {
        if (instance != null) {
            instance.removeAll(keys);
        }
    }

    /**
     * Stores the package's first install time. If the lookup fails, it is estimated as the current
     * time minus the time elapsed since app creation. The settings timestamp is only ever moved
     * forward.
     */
    private void saveFirstInstallTime() {
        long fit;
        try {
            fit = Utils.getPackageInfo(CyviFenApplication.getOwnPackageName()).firstInstallTime;
            putLong("FIRST_INSTALL_TIME", Utils.getPackageInfo(CyviFenApplication.getOwnPackageName()).firstInstallTime);
        } catch (Throwable th) {
            long t = SystemClock.elapsedRealtime() - CyviFenApplication.lastCreateTime;
            fit = TimeUtil.getCurrentTime() - t;
        }
        long setTime = this.prefs.getLong("stringLastUpdateAllSettingsTime", fit);
        if (fit > setTime) {
            editor.putLong("stringLastUpdateAllSettingsTime", fit).apply();
        }
    }

    /**
     * Flags data written before this installation. Result 1 means the stored FIRST_INSTALL_TIME
     * differs from the package's. Result 2 means no install time is stored and the settings time
     * is not later than the install, e.g. install 1000 and settings 900. Either result clears
     * every key.
     */
    private synchronized void validateData() {
        String logText = "setIsValidData ";
        int dataValid = 0;
        try {
            long fit = Utils.getPackageInfo(CyviFenApplication.getOwnPackageName()).firstInstallTime;

            logText = "setIsValidData firstInstallTime: " + fit ;
            if (this.prefs.contains("FIRST_INSTALL_TIME")) {
                long pFit = this.prefs.getLong("FIRST_INSTALL_TIME", Long.MAX_VALUE);
                if (fit != pFit)
                    dataValid = 1;
                logText += " - pFit: " + pFit +  ", tDataIsValid: " + dataValid;
            } else if (this.prefs.contains("stringLastUpdateAllSettingsTime")) {
                long lastUSTime = this.prefs.getLong("stringLastUpdateAllSettingsTime", fit);
                if (fit >= lastUSTime)
                    dataValid = 2;
                logText += " - lastUSTime: " + lastUSTime +  ", tDataIsValid: " + dataValid;
            }
        } catch (Throwable th) {
            Logger.debug("SharedPreferencesManage", "setIsValidData - detect invalid data got error: " + th);
        } finally {
            // Kept in finally so a flag set before an exception still clears the data.
            if (dataValid > 0)
                this.editor.clear().apply();
        }
        // Runs after any clear, so the next start finds a matching install time.
        saveFirstInstallTime();

        if (dataValid != 0)
            Utils.log("SharedPreferencesManage", logText, 3);
    }

    private void removeAll(String... keys) {
        for (String key : keys) {
            this.editor.remove(key);
        }
        // All removals are applied together in one write.
        this.editor.apply();
    }

    public boolean isEditorReady() {
        return (this.editor != null);
    }

    public SharedPreferencesManager putBoolean(String key, boolean value) {
        this.editor.putBoolean(key, value).apply();
        return this;
    }

    /**
     * The commit variants block and report whether the write reached disk. The others apply
     * asynchronously. Because the editor is shared, either call also writes edits left pending by
     * other callers.
     */
    public boolean putBooleanCommit(String key, boolean value) {
        return this.editor.putBoolean(key, value).commit();
    }

    public SharedPreferencesManager putInt(String key, int value) {
        this.editor.putInt(key, value).apply();
        return this;
    }

    public SharedPreferencesManager putLong(String key, long value) {
        this.editor.putLong(key, value).apply();
        return this;
    }

    public SharedPreferencesManager putString(String key, String value) {
        this.editor.putString(key, value).apply();
        return this;
    }

    public boolean putStringCommit(String key, String value) {
        return this.editor.putString(key, value).commit();
    }

    public SharedPreferencesManager putStringSet(String key, Set value) {
        this.editor.putStringSet(key, value).apply();
        return this;
    }

    public boolean putStringSetCommit(String key, Set value) {
        return this.editor.putStringSet(key, value).commit();
    }

    public SharedPreferencesManager remove(String key) {
        this.editor.remove(key).apply();
        return this;
    }
}
