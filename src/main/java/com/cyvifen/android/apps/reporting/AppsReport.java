package com.cyvifen.android.apps.reporting;

import com.cyvifen.android.apps.TimeUtil;
import com.cyvifen.android.apps.reporting.database.ReportEvent;
import com.cyvifen.android.apps.reporting.database.ReportingDatabase;

import java.util.Timer;
import java.util.TimerTask;

import logging.Log2;

/**
 * Records which app is in front as usage intervals in the reporting database, keeps that
 * database's daily totals and prunes old events. All times here are epoch seconds, as the
 * database's SQL reads them.
 */
public class AppsReport {
    private static final String TAG = "AppsReport";
    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;
    /** Events older than this many days are deleted; their daily totals stay two weeks longer. */
    static final int KEEP_EVENT_DAYS = 7;

    private static String currentPackage;
    private static String currentTitle;
    private static long currentStart;
    private static Timer timer;

    /**
     * Called by the foreground detector on each change of the app in front: stores the interval of
     * the app that was in front until now.
     */
    public static void onForegroundChanged(String packageName, String title) {
        onForegroundChanged(packageName, title, TimeUtil.now() / 1000);
    }

    static synchronized void onForegroundChanged(String packageName, String title, long nowSeconds) {
        try {
            if (currentPackage != null && nowSeconds > currentStart)
                ReportingDatabase.insertEvent(new ReportEvent(currentPackage, currentTitle, currentStart, nowSeconds - currentStart));
        } catch (Throwable t) {
            Log2.logError(TAG, "cannot record usage of " + currentPackage + ": " + t);
        }
        currentPackage = packageName;
        currentTitle = title;
        currentStart = nowSeconds;
    }

    /**
     * (Re)arms the hourly job that refreshes the daily totals and prunes old events; the first run
     * is at once.
     */
    public static synchronized void schedule() {
        if (timer != null)
            timer.cancel();
        timer = new Timer("AppsReport", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    update(TimeUtil.now() / 1000);
                } catch (Throwable t) {
                    Log2.logError(TAG, "update got error: " + t);
                }
            }
        }, 0, HOUR * 1000);
    }

    /**
     * Refreshes the totals of the current day and of the day an hour ago (so the last hour of a
     * finished day is counted), deletes events from KEEP_EVENT_DAYS days back and earlier, and
     * returns the totals of the last two weeks.
     */
    static long[] update(long nowSeconds) {
        ReportingDatabase.refreshDailyUsage(nowSeconds - HOUR);
        long[] totals = ReportingDatabase.refreshDailyUsage(nowSeconds);
        ReportingDatabase.deleteDay(nowSeconds - KEEP_EVENT_DAYS * DAY);
        return totals;
    }
}
