package com.cyvifen.android.netsvpn;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.view.View;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.utils.ThreadPool;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import app.updater.ConfigKeys;
import app.updater.SettingsUpdater;
import manufacturer.features.ManufacturerFeaturesManager;
import logging.Logger;

/**
 * The application: it loads the preferences, keeps the app-wide state (installation, protection,
 * purchase gate) and starts what the app runs by itself.
 */
public class CyviFenApplication extends Application {
    public static CyviFenApplication instance;
    public static Context appContext;
    public static volatile boolean appRunning = false;
    public static boolean otherCyviFenInstalled = false;
    public static int appUid;
    public static long lastCreateTime;
    public static long lastResetTime;
    public static boolean needsModelCheck = false;
    public static boolean usageCheckDisabled = false;
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    public static final Storage storage = new Storage();
    private static boolean permissionFlag;
    private static Activity currentActivity;

    public enum StartReason { WORKER_WAIT_PERMISSION }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        lastCreateTime = SystemClock.elapsedRealtime();
        appUid = getApplicationInfo().uid;
        SharedPreferencesManager.init(this);
        // The app runs for the device's main user only: read from the UserNotPermitted screen's
        // name and the multi-user care of DeviceInfo.supportsMultipleUsers and Samsung's answer.
        appRunning = !otherCyviFenInstalled && ((UserManager) getSystemService(USER_SERVICE)).isSystemUser();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { currentActivity = a; }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { if (currentActivity == a) currentActivity = null; }
        });
        // nothing runs by itself before the user has accepted the disclosures
        if (appRunning && (DisclosureManager.checked || !DisclosureManager.enabled)) runTask("MainInit", this::runMainInit);
    }

    public static CyviFenApplication getInstance() {
        return instance;
    }

    public static String getOwnPackageName() {
        return instance.getPackageName();
    }

    public static String getAppPackageName() {
        return getOwnPackageName();
    }

    /** Runs work off the calling thread, logging what fails. */
    public void runTask(final String name, final Runnable task) {
        ThreadPool.getExecutor().execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Logger.error("CyviFenApplication", "task " + name + " failed", t, 3);
            }
        });
    }

    /** The start's heavy part: the maker's features, the services, registration and the settings. */
    public void runMainInit() {
        TimeUtil.load();
        ManufacturerFeaturesManager.initInstance();
        startServices();
        FcmRegistrar.getInstance();
        SettingsUpdater.startUpdate(false);
    }

    /** Starts the services the app keeps running (VPN, center, app detector) and keeps them alive. */
    public void startServices() {
        Survive.setFlags(true, true, true);
        new Survive().startAll();
    }

    /** After the disclosure is accepted, the start that waited for it runs. */
    public void startDisclaimerRetry() {
        if (appRunning) runTask("MainInit", this::runMainInit);
    }

    void onPreferencesLoaded() {
        TimeUtil.load();
        DisclosureManager.checked = SharedPreferencesManager.getBoolean("DisclosureChecked", false);
    }

    public void onVpnRevoked() {
        int count = SharedPreferencesManager.getInt("VpnRevokeCount", 0) + 1;
        SharedPreferencesManager.getInstance().putInt("VpnRevokeCount", count);
        Logger.warn("CyviFenApplication", "vpn revoked, count: " + count);
    }

    public void launchHomeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(home);
        } catch (Exception e) {
            Logger.warn("CyviFenApplication", "launchHomeIntent: " + e);
        }
    }

    public static Activity getCurrentActivity(StartReason reason, int requestCode) {
        return currentActivity;
    }

    /** Set on a first install (no stored application version). */
    static void setPermissionFlag(boolean value) {
        permissionFlag = value;
    }

    public static boolean isOtherCyviFenRunning() {
        return otherCyviFenInstalled;
    }

    /** The purchase gate: true when the server asked for a subscription. */
    public static boolean isBuySubsNeeded() {
        return SharedPreferencesManager.isInitialized() && SharedPreferencesManager.getBoolean("BuySubsNeeded", false);
    }

    public static void setBuySubsNeeded(boolean needed, boolean save) {
        if (save) SharedPreferencesManager.getInstance().putBooleanCommit("BuySubsNeeded", needed);
        else SharedPreferencesManager.getInstance().putBoolean("BuySubsNeeded", needed);
    }

    /** This build is not installed from the Play Store. */
    public static boolean isPlayStoreBuild() {
        return false;
    }

    /** True while this app may not run by itself (another install runs the device): only the plain features start. */
    public static boolean startIfNeeded() {
        return !appRunning;
    }

    /** The issuer of the certificate that signed a package. */
    public static String getIssuerName(Signature signature, String defaultValue) {
        try {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            return cert.getIssuerX500Principal().getName();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /** Commands the VPN server sends ("cmds ..."), kept for the parts that read them. */
    public static class Storage {
        public void handleCommands(String commands) {
            SharedPreferencesManager.getInstance().putString("ServerCommands", commands);
            Logger.info("CyviFenApplication", "server commands: " + commands);
        }
    }

    public static class InstallationState {
        public static int cachedAppVersion;

        public static boolean adminInstalled() {
            DevicePolicyManager dpm = (DevicePolicyManager) instance.getSystemService(Context.DEVICE_POLICY_SERVICE);
            return dpm != null && dpm.isAdminActive(new ComponentName(instance, "com.cyvifen.android.netsvpn.SetAdmin$MyAdmin"));
        }

        /** The installation flow has finished. */
        public static boolean isInstalled() {
            return SharedPreferencesManager.getBoolean("InstallationDone", false);
        }

        public static void setInstalled(boolean done) {
            SharedPreferencesManager.getInstance().putBoolean("InstallationDone", done)
                    .putLong("InstallationTime", TimeUtil.now());
        }

        public static boolean isReady() {
            return isInstalled() && adminInstalled();
        }

        public static int getLastAppVersion() {
            return cachedAppVersion;
        }

        public static long getInstallationTime() {
            return SharedPreferencesManager.getLong("InstallationTime", 0);
        }
    }

    public static class ProtectionState {
        public static volatile boolean deviceLocked = false;
        public static boolean profileSet = false;
        private static boolean lastActive;

        /** Filtering runs: the installation is done and the protection has not expired. */
        public static boolean isProtectionActive() {
            return InstallationState.isInstalled() && !isExpired();
        }

        /** The protection's paid period ended (ExpirationTime, 0 = no end). */
        public static boolean isExpired() {
            long end = SharedPreferencesManager.getLong("ExpirationTime", 0);
            return end > 0 && end < TimeUtil.getCurrentTime();
        }

        /** An expired protection asks for a subscription. */
        public static void checkExpiredState() {
            if (isExpired() && !isBuySubsNeeded()) setBuySubsNeeded(true, true);
        }

        public static boolean isParentApp() {
            return SharedPreferencesManager.getBoolean("ParentApp", false);
        }

        public static boolean isProtectionLevelHigh() {
            try {
                return Integer.parseInt(ConfigKeys.get(ConfigKeys.STORED_LEVEL_KEY)) >= 2;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        public static void onKeyguardUnlocked() {
            deviceLocked = false;
        }

        public static void refresh() {
            checkExpiredState();
            boolean active = isProtectionActive();
            if (active != lastActive) notifyProtectionStatusChanged(active);
        }

        public static void apply() {
            refresh();
        }

        public static void reapplyProfile() {
            profileSet = isProtectionActive();
        }

        public static void notifyProtectionStatusChanged(boolean active) {
            lastActive = active;
            Logger.info("ProtectionState", "protection active: " + active);
        }
    }

    public static class ProfileManager {
        public static boolean isProtectionOn() {
            return ProtectionState.isProtectionActive();
        }

        public static void reload() {
            ProtectionState.reapplyProfile();
        }
    }

    public static class AppBranding {
        public static String getAppName() {
            return instance.getString(R.string.app_name);
        }

        public static void setHeaderImage(View header) {
            if (header != null) header.setVisibility(View.VISIBLE);
        }

        public static void update() {
        }
    }
}
