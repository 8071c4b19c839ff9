package com.cyvifen.android.apps;

import android.content.pm.ApplicationInfo;

/**
 * One installed app's filtering state inside an AppsStore: the category the server gave it
 * (packages_data), its time-table flags, its place on a user or group list (replace_index) and
 * when it was last blocked.
 */
public class AppInfo {

    /** Category not yet given by the server; the list's default action decides. */
    public static final int CATEGORY_UNKNOWN = -1;
    /** Blocked by the list. */
    public static final int CATEGORY_BLOCKED = 0;
    /** Allowed, traffic filtered through the VPN. */
    public static final int CATEGORY_ALLOWED = 1;
    /** Allowed, traffic handed to the native firewall pipe. */
    public static final int CATEGORY_DIRECT = 2;
    /** From this category up the app is left out of the VPN. */
    public static final int CATEGORY_EXCLUDED = 4;

    /** replace_index list kinds. */
    public static final int LIST_USER = 1;
    public static final int LIST_GROUP = 2;

    public String packageName;
    public String appName = "";
    public boolean systemApp;

    int category = CATEGORY_UNKNOWN;
    /** Blocked once the list's usage limit is reached. */
    boolean addBlocked;
    /** Blocked while the list's time table is active. */
    boolean selectiveTimeTable;

    /** Position on a user/group list, -1 when on none. */
    int index = -1;
    int indexList = 0;

    public int contentFilterId = -1;
    boolean contentBlocked;

    /** elapsedRealtime in seconds of the last block notification. */
    public long lastBlockTime = -1000000L;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public int getCategory() {
        return category;
    }

    /** 0 when blocked by the list, -1 when not classified, above 0 for allowed apps. */
    public int getAllowLevel() {
        return category;
    }

    public boolean isSystemApp() {
        return systemApp;
    }

    public boolean isContentBlocked() {
        return contentBlocked;
    }

    public void setContentFilter(int filterId, boolean blocked) {
        contentFilterId = filterId;
        contentBlocked = blocked;
    }

    public void setPermissions(int content, boolean addBlocked, boolean selectiveTimeTable) {
        this.category = content;
        this.addBlocked = addBlocked;
        this.selectiveTimeTable = selectiveTimeTable;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Puts the app at position index of list kind list (LIST_USER or LIST_GROUP). */
    public void replaceIndex(int list, int index) {
        this.indexList = list;
        this.index = index;
    }

    /** System when flagged so; an updated system app counts only when countUpdated. */
    public static boolean isSystemApp(int appInfoFlags, boolean countUpdated) {
        if ((appInfoFlags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return false;
        }
        return countUpdated || (appInfoFlags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
    }

    /** The line saveInFile writes: pkg,category,addBlocked,selectiveTT,index,list,system. */
    String toLine() {
        return packageName + "," + category + "," + (addBlocked ? 1 : 0) + "," + (selectiveTimeTable ? 1 : 0)
                + "," + index + "," + indexList + "," + (systemApp ? 1 : 0);
    }

    static AppInfo fromLine(String line) {
        String[] f = line.split(",");
        if (f.length < 7) {
            return null;
        }
        AppInfo app = new AppInfo(f[0]);
        app.setPermissions(Integer.parseInt(f[1]), f[2].equals("1"), f[3].equals("1"));
        app.replaceIndex(Integer.parseInt(f[5]), Integer.parseInt(f[4]));
        app.systemApp = f[6].equals("1");
        return app;
    }
}
