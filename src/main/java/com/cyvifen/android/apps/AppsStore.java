package com.cyvifen.android.apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import com.cyvifen.android.netsvpn.UserNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import logging.Log2;

/**
 * One app list: every installed app's AppInfo keyed by package name, the list's time table and
 * usage limit, kept in the private file apps_&lt;name&gt;.
 */
public class AppsStore {

    public static final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    /** Never left out of the VPN, whatever its category. */
    public static final String EXEMPT_PACKAGE = "com.cyvifen.android.netsvpn";

    public static final int ACTION_ALLOW = 0;
    public static final int ACTION_BLOCK = 1;
    /** What an app the server has not classified yet gets. */
    public static int DEFAULT_ACTION = ACTION_ALLOW;

    /** The package lines of the last "apps" request (AppsUpdateTask), sent as packages_names. */
    public static String sentPackagesData = "";

    public String name;
    public HashMap apps = new HashMap();
    public long lastUpdateTime = 0;
    public Filter filter = new Filter();

    public AppsStore(String name) {
        this.name = name;
    }

    /**
     * The list's time table and usage limit, and whether each is in force now (checkTimeLimits).
     */
    public static class Filter {
        /** 7 days x 288 five-minute slots from Sunday 00:00; '1' marks a blocked slot. */
        public String timeTable = "";
        /** Minutes a day, -1 for no limit. */
        public int usageLimitMinutes = -1;
        public boolean enabled = true;
        public boolean timeTableActive;
        public boolean usageLimitActive;

        public boolean isActive() {
            return enabled;
        }
    }

    public AppInfo get(String packageName) {
        return (AppInfo) apps.get(packageName);
    }

    /** Adds installed apps missing from the list and drops those no longer installed. */
    public synchronized int scanInstalled(PackageManager pm) {
        List<ApplicationInfo> installed = pm.getInstalledApplications(0);
        HashMap fresh = new HashMap();
        for (ApplicationInfo info : installed) {
            AppInfo app = (AppInfo) apps.get(info.packageName);
            if (app == null) {
                app = new AppInfo(info.packageName);
            }
            app.systemApp = AppInfo.isSystemApp(info.flags, false);
            try {
                app.appName = String.valueOf(pm.getApplicationLabel(info));
            } catch (Exception ignored) {
            }
            fresh.put(info.packageName, app);
        }
        apps = fresh;
        return apps.size();
    }

    /**
     * Sets timeTableActive from the current five-minute slot of the week and usageLimitActive
     * from today's usage; force also logs the result.
     */
    public synchronized void checkTimeLimits(boolean force) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(TimeUtil.now());
        int slot = (now.get(Calendar.DAY_OF_WEEK) - 1) * 288
                + now.get(Calendar.HOUR_OF_DAY) * 12 + now.get(Calendar.MINUTE) / 5;
        boolean wasActive = filter.timeTableActive;
        filter.timeTableActive = filter.timeTable.length() == 2016 && filter.timeTable.charAt(slot) == '1';
        if (wasActive && !filter.timeTableActive) {
            // The time table's blocks are over: drop their notifications.
            UserNotification.getInstance().removeTimeTableEntries();
        }
        filter.usageLimitActive = filter.usageLimitMinutes >= 0
                && AppMonitor.getTodayUsageMillis() >= filter.usageLimitMinutes * 60000L;
        if (force) {
            Log2.info("AppsStore", name + " time table " + filter.timeTableActive + ", usage limit " + filter.usageLimitActive);
        }
    }

    private static File listFile(String name, String suffix) {
        return new File(CyviFenApplication.instance.getFilesDir(), "apps_" + name + suffix);
    }

    /**
     * Writes the list to apps_&lt;name&gt;&lt;suffix&gt;: the time table, the usage limit, then one
     * AppInfo line per app. Without force an empty list is not written.
     */
    public synchronized void saveInFile(boolean force, String suffix) throws Exception {
        if (!force && apps.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(filter.timeTable).append('\n').append(filter.usageLimitMinutes).append('\n');
        for (Object app : apps.values()) {
            sb.append(((AppInfo) app).toLine()).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(listFile(name, suffix))) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The list saved under name, or an empty list when there is no readable file. */
    public static AppsStore load(String name) {
        AppsStore store = new AppsStore(name);
        try {
            File file = listFile(name, "");
            if (!file.exists()) {
                return store;
            }
            List<String> lines = new ArrayList(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            store.filter.timeTable = lines.get(0);
            store.filter.usageLimitMinutes = Integer.parseInt(lines.get(1));
            for (String line : lines.subList(2, lines.size())) {
                AppInfo app = AppInfo.fromLine(line);
                if (app != null) {
                    store.apps.put(app.packageName, app);
                }
            }
        } catch (Exception e) {
            Log2.warn("AppsStore", "load " + name + ": " + e);
        }
        return store;
    }
}
