package com.cyvifen.android.apps;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;

import com.cyvifen.android.MyClassesHelper.MyService;
import com.cyvifen.android.apps.blockpage.BlockWhenVpnOff;
import com.cyvifen.android.apps.reporting.AppsReport;
import com.cyvifen.android.design.FloatIcon;
import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.NsVpnService;
import com.cyvifen.android.netsvpn.SharedPreferencesManager;
import com.cyvifen.android.netsvpn.UserNotification;
import com.cyvifen.android.screens.SuggestInstallApp;
import com.cyvifen.android.utils.Utils;

import java.util.HashSet;

import filtering.FilterLevel;
import foreground.ForegroundState;
import logging.Log2;
import popups.PopScreens;

/**
 * Service that watches which app is in front (usage events, or the activity manager before
 * Marshmallow), hands each change to the VPN, the usage monitor and the float icon, and blocks
 * the app in front by the current app list's rules: block page, block notification.
 */
public class AppsDetector extends MyService {

    public static AppsDetector instance;
    public static Thread detectorThread;

    /** The active app list; null until the detector loaded it. */
    public static AppsStore currentAppsStore;
    public static final WhiteList whiteList = new WhiteList();

    public static volatile boolean screenOn = true;
    public static volatile boolean keyguardLocked = false;
    private static volatile boolean monitoringEnabled = true;

    public static final ForegroundInfo foregroundState = new ForegroundInfo();
    /** The VPN's name for foregroundState: the same object. */
    public static final ForegroundInfo foregroundApp = foregroundState;
    public static final ForegroundInfo previousForegroundState = new ForegroundInfo();

    public static final PollBackoff pollBackoff = new PollBackoff();
    /** elapsedRealtime of the last time the usage-access settings were opened. */
    public static long lastUsageAccessPrompt = 0;

    static long lastEventTime = 0;
    private static KeyguardManager keyguardManager;

    public static class ForegroundInfo {
        public volatile String packageName = "";
        public volatile String className = "";
        public volatile String activityName = "";

        void set(String pkg, String cls) {
            packageName = pkg;
            className = cls;
            activityName = cls;
        }
    }

    /** Packages the list allows (allow level 1 and up). */
    public static class WhiteList {
        private HashSet packages = new HashSet();

        public synchronized void update(java.util.HashMap apps) {
            HashSet allowed = new HashSet();
            for (Object value : apps.values()) {
                AppInfo app = (AppInfo) value;
                if (app.getAllowLevel() >= 1) {
                    allowed.add(app.packageName);
                }
            }
            packages = allowed;
        }

        public synchronized boolean contains(String pkg) {
            return packages.contains(pkg);
        }
    }

    /** Poll interval of the detector loop: longer while the VPN sees the traffic itself. */
    public static class PollBackoff {
        private volatile int level = 0;

        public void setLevel(int level) {
            this.level = level;
        }

        public long intervalMillis() {
            return 300 + level * 100L;
        }
    }

    /**
     * One block decision for one package. The VPN fills packageName through reset, then decide
     * sets blocked and cause ("list", "content", "default", "user_list", "group_list",
     * "time_table").
     */
    public static class BlockDecision {
        public String packageName = "";
        public Boolean blocked = Boolean.FALSE;
        public String cause = "";

        public BlockDecision() {
        }

        public void reset(String pkg) {
            packageName = pkg == null ? "" : pkg;
            blocked = Boolean.FALSE;
            cause = "";
        }

        /**
         * timeTable and usageLimit tell whether the list's time table / usage limit is in force
         * for this app now; defaultAction applies to an app the server has not classified.
         */
        public void decide(AppInfo app, boolean timeTable, boolean usageLimit, int defaultAction, boolean fromDetector) {
            blocked = Boolean.FALSE;
            cause = "";
            if (FilterLevel.get() == 2) {
                block("default");
            } else if (app.contentFilterId != -1 && app.isContentBlocked()) {
                block("content");
            } else if (app.index >= 0 && app.indexList == AppInfo.LIST_USER) {
                block("user_list");
            } else if (app.index >= 0 && app.indexList == AppInfo.LIST_GROUP) {
                block("group_list");
            } else if (app.getCategory() == AppInfo.CATEGORY_BLOCKED) {
                block("list");
            } else if (app.getCategory() == AppInfo.CATEGORY_UNKNOWN) {
                if (defaultAction == AppsStore.ACTION_BLOCK) {
                    block("default");
                }
            } else if ((timeTable && app.selectiveTimeTable) || (usageLimit && app.addBlocked)) {
                block("time_table");
            }
            if (fromDetector && blocked) {
                Log2.info("AppsDetector", packageName + " blocked: " + cause);
            }
        }

        private void block(String cause) {
            this.blocked = Boolean.TRUE;
            this.cause = cause;
        }

        /**
         * The purchase gate: a subscription counts only with a purchase token that the billing
         * check confirmed within the last 24 hours.
         */
        public static boolean isSubscriptionValid() {
            String token = SharedPreferencesManager.getString("Token", "");
            long updateTime = SharedPreferencesManager.getLong("UpdateTime", 0);
            return token.length() > 0 && updateTime + 24 * 3600000L > System.currentTimeMillis();
        }
    }

    public static KeyguardManager getKeyguardManager() {
        if (keyguardManager == null) {
            keyguardManager = (KeyguardManager) CyviFenApplication.instance.getSystemService(Context.KEYGUARD_SERVICE);
        }
        return keyguardManager;
    }

    public static void setMonitoringEnabled(Boolean enabled) {
        monitoringEnabled = enabled == null || enabled;
    }

    /**
     * True while the system's restricted-setting dialog is in front, null when nothing in front
     * is known yet.
     */
    public static Boolean checkRestrictedSetting() {
        String cls = foregroundState.className;
        if (cls == null || cls.isEmpty()) {
            return null;
        }
        return cls.contains("RestrictedSetting");
    }

    /** Loads the app list when needed, adds and drops installed apps, saves it. */
    public static synchronized void rescan() {
        try {
            AppsStore store = currentAppsStore == null ? AppsStore.load("self") : currentAppsStore;
            store.scanInstalled(Utils.getPackageManager());
            currentAppsStore = store;
            whiteList.update(currentAppsStore.apps);
            currentAppsStore.saveInFile(false, "");
        } catch (Exception e) {
            Log2.warn("AppsDetector", "rescan: " + e);
        }
    }

    /** Re-reads the time limits and decides again for the app in front. */
    public static void refresh() {
        if (currentAppsStore == null) {
            rescan();
        }
        currentAppsStore.checkTimeLimits(false);
        checkBlock(foregroundState.packageName, foregroundState.className);
    }

    /**
     * One change of the app in front, from the poll loop or the accessibility service. Unchanged
     * package and class are ignored.
     */
    public static synchronized void onForegroundChanged(String pkg, String cls) {
        if (pkg == null || pkg.isEmpty()) {
            return;
        }
        cls = cls == null ? "" : cls;
        if (pkg.equals(foregroundState.packageName) && cls.equals(foregroundState.className)) {
            return;
        }
        previousForegroundState.set(foregroundState.packageName, foregroundState.className);
        foregroundState.set(pkg, cls);
        ForegroundState.currentActivity = cls;

        try {
            NsVpnService.screenChanged(pkg, cls);
        } catch (Throwable t) {
            Log2.warn("AppsDetector", "screenChanged: " + t);
        }
        AppMonitor.onForegroundChanged(previousForegroundState.packageName, previousForegroundState.className, pkg, cls);
        try {
            AppMonitor.Usage usage = AppMonitor.getUsage(pkg);
            AppsReport.onForegroundChanged(pkg, usage == null ? pkg : usage.appName);
        } catch (Throwable t) {
            Log2.warn("AppsDetector", "usage report: " + t);
        }
        FloatIcon.refreshIconState();

        if (!DealGoogleSettings.check("detector") && !checkBlock(pkg, cls)) {
            suggestInstallIfMatches(pkg);
        }
    }

    /**
     * Decides for pkg by the current list; a blocked app gets the block page and (at most every
     * 15 minutes per app) a block notification. Returns whether it was blocked.
     */
    static boolean checkBlock(String pkg, String cls) {
        if (currentAppsStore == null || pkg.isEmpty() || pkg.equals(CyviFenApplication.getOwnPackageName())
                || !CyviFenApplication.ProtectionState.isProtectionActive()) {
            return false;
        }
        AppInfo app = currentAppsStore.get(pkg);
        if (app == null) {
            return false;
        }
        AppsStore.Filter filter = currentAppsStore.filter;
        BlockDecision decision = new BlockDecision();
        decision.reset(pkg);
        decision.decide(app, filter.timeTableActive && !app.isSystemApp() && filter.isActive(),
                filter.usageLimitActive && !app.isSystemApp() && filter.isActive(), AppsStore.DEFAULT_ACTION, true);
        if (!decision.blocked && BlockWhenVpnOff.isVpnOff() && !app.isSystemApp() && app.getCategory() < AppInfo.CATEGORY_EXCLUDED) {
            decision.blocked = Boolean.TRUE;
            decision.cause = "default";
        }
        if (!decision.blocked) {
            return false;
        }

        Context context = CyviFenApplication.instance;
        Intent page = BlockerPopup.createIntent(context, pkg, decision.cause, "");
        Utils.startActivity(context, page);
        if (!isNotificationRateLimited(app)) {
            UserNotification.getInstance().addOrUpdateEntry(context, app, pkg,
                    NsVpnService.blockCauseText(context, decision.cause), decision.cause, null, page);
        }
        return true;
    }

    /** The VPN's rule: one block notification per app every 15 minutes. */
    static boolean isNotificationRateLimited(AppInfo app) {
        return app.lastBlockTime + 15 * 60L > SystemClock.elapsedRealtime() / 1000;
    }

    private static void suggestInstallIfMatches(String pkg) {
        if (SuggestInstallApp.installPattern != null && SuggestInstallApp.installPattern.matcher(pkg).matches()
                && PopScreens.canShowPopup(PopScreens.ScreenId.suggestApp)) {
            PopScreens.showScreen(PopScreens.ScreenId.suggestApp);
        }
    }

    /** Reads the usage events since the last poll and reports the last app moved to the front. */
    static void poll(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenOn = pm == null || pm.isInteractive();
        keyguardLocked = getKeyguardManager() != null && getKeyguardManager().isKeyguardLocked();
        if (!screenOn) {
            return;
        }
        String pkg = null;
        String cls = null;
        if (CyviFenApplication.isMarshmallowOrLater) {
            if (!hasUsageAccess(context)) {
                promptUsageAccess(context);
                return;
            }
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(lastEventTime == 0 ? now - 60000 : lastEventTime, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    pkg = event.getPackageName();
                    cls = event.getClassName();
                    lastEventTime = event.getTimeStamp() + 1;
                }
            }
        } else {
            pkg = ForegroundPackageDetector.getInstance().getForegroundPackage(
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        }
        if (pkg != null) {
            onForegroundChanged(pkg, cls);
        }
    }

    static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps == null || appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** Opens the usage-access settings, at most once a minute and when no other pop-up is due. */
    private static void promptUsageAccess(Context context) {
        if (!CyviFenApplication.ProtectionState.isProtectionActive()
                || SystemClock.elapsedRealtime() - lastUsageAccessPrompt < 60000
                || !PopScreens.canShowPopup(PopScreens.ScreenId.appsDetector)) {
            return;
        }
        lastUsageAccessPrompt = SystemClock.elapsedRealtime();
        Utils.startActivity(context, new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        rescan();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (detectorThread == null || !detectorThread.isAlive()) {
            detectorThread = new Thread("apps detector") {
                @Override
                public void run() {
                    while (instance != null && !isInterrupted()) {
                        try {
                            poll(CyviFenApplication.instance);
                        } catch (Throwable t) {
                            Log2.warn("AppsDetector", "poll: " + t);
                        }
                        SystemClock.sleep(pollBackoff.intervalMillis());
                    }
                }
            };
            detectorThread.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        if (detectorThread != null) {
            detectorThread.interrupt();
        }
        super.onDestroy();
    }
}
