package com.cyvifen.android.apps.reporting.database;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.cyvifen.android.netsvpn.CyviFenApplication;
import logging.Log2;

/**
 * Single app-wide handle to the "reporting" database; every static helper below goes through
 * getInstance().
 */
public abstract class ReportingDatabase extends RoomDatabase {
    private static ReportingDatabase instance = null;

    public abstract ReportEventDao getReportEventDao();
    public abstract DailySummaryDao getDailySummaryDao();

    /**
     * Builds the database on first use. If building throws, the error is logged, instance stays
     * null and null is returned, so the next call tries again.
     */
    static synchronized ReportingDatabase getInstance()
    {
        if (instance == null) {
            try {
                instance = Room.databaseBuilder(CyviFenApplication.getInstance().getApplicationContext(),
                        ReportingDatabase.class, "reporting")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build();

            }
            catch (Exception e) {
                Log2.logError("ReportingDatabase", "getInstance got error: " + e);
            }
        }
        return instance;
    }

    public static ReportEvent.PackageLastStart[] getLastStartsByPackage(long timeSeconds, int max) {
        return getInstance().getReportEventDao().getLastStartsByPackage(timeSeconds, max);
    }

    public static long getFirstEventTimeOfDay(long timeSeconds) {
        return getInstance().getReportEventDao().getFirstEventTimeOfDay(timeSeconds);
    }

    /**
     * Events are removed for timeSeconds's day and every earlier day, but daily totals only from 14
     * days before it, so two weeks of totals outlive their events.
     */
    public static void deleteDay(long timeSeconds) {
        getInstance().getReportEventDao().deleteBefore(timeSeconds);
        getInstance().getDailySummaryDao().deleteBefore(timeSeconds);
    }

    public static ReportEvent.DurationPkg[] getTopPackageDurations(long timeSeconds, int topCount) {
        return getInstance().getReportEventDao().getTopPackageDurations(timeSeconds, topCount);
    }

    public static ReportEvent.DurationPkgHour[]  getDurationByPackageHour(long timeSeconds) {
        return getInstance().getReportEventDao().getDurationByPackageHour(timeSeconds);
    }

    public static ReportEvent.DurationPkgHour[] getDurationByTitleHour(long timeSeconds) {
        return getInstance().getReportEventDao().getDurationByTitleHour(timeSeconds);
    }

    public static void insertEvent(ReportEvent event) {
        getInstance().getReportEventDao().insert(event);
    }

    /**
     * The EXISTS query yields only 0 or 1.
     */
    public static boolean hasEventsOnDay(long timeSeconds) {
        return getInstance().getReportEventDao().hasEventsOnDay(timeSeconds) == 1;
    }

    public static long getEarliestEventTime() {
        return getInstance().getReportEventDao().getEarliestEventTime();
    }

    public static long getLastEventTimeOfDay(long timeSeconds) {
        return getInstance().getReportEventDao().getLastEventTimeOfDay(timeSeconds);
    }

    /**
     * Recomputes the total for timeSeconds's day from EVENTS and replaces that day's row, then reads
     * totals from 14 days before onward. The insert comes first so the returned totals include the
     * fresh value.
     */
    public static long[] refreshDailyUsage(long timeSeconds) {
        DailySummary ds = getInstance().getReportEventDao().getDailySummary(timeSeconds);
        // A day without events has no summary row to store.
        if (ds != null)
            getInstance().getDailySummaryDao().insert(ds);
        return getInstance().getDailySummaryDao().getDurationsSince(timeSeconds);
    }
}
