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

    public static ReportEvent.PackageLastStart[] getLastStartsByPackage(long timeMili, int max) {
        return getInstance().getReportEventDao().getLastStartsByPackage(timeMili, max);
    }

    public static long getFirstEventTimeOfDay(long timeMili) {
        return getInstance().getReportEventDao().getFirstEventTimeOfDay(timeMili);
    }

    /**
     * Events are removed for timeMili's day and every earlier day, but daily totals only from 14
     * days before it, so two weeks of totals outlive their events.
     */
    public static void deleteDay(long timeMili) {
        getInstance().getReportEventDao().deleteBefore(timeMili);
        getInstance().getDailySummaryDao().deleteBefore(timeMili);
    }

    public static ReportEvent.DurationPkg[] getTopPackageDurations(long timeMili, int topCount) {
        return getInstance().getReportEventDao().getTopPackageDurations(timeMili, topCount);
    }

    public static ReportEvent.DurationPkgHour[]  getDurationByPackageHour(long timeMili) {
        return getInstance().getReportEventDao().getDurationByPackageHour(timeMili);
    }

    public static ReportEvent.DurationPkgHour[] getDurationByTitleHour(long timeMili) {
        return getInstance().getReportEventDao().getDurationByTitleHour(timeMili);
    }

    public static void insertEvent(ReportEvent event) {
        getInstance().getReportEventDao().insert(event);
    }

    /**
     * The EXISTS query yields only 0 or 1.
     */
    public static boolean hasEventsOnDay(long timeMili) {
        return getInstance().getReportEventDao().hasEventsOnDay(timeMili) == 1;
    }

    public static long getEarliestEventTime() {
        return getInstance().getReportEventDao().getEarliestEventTime();
    }

    public static long getLastEventTimeOfDay(long timeMili) {
        return getInstance().getReportEventDao().getLastEventTimeOfDay(timeMili);
    }

    /**
     * Recomputes the total for timeMili's day from EVENTS and replaces that day's row, then reads
     * totals from 14 days before onward. The insert comes first so the returned totals include the
     * fresh value.
     */
    public static long[] refreshDailyUsage(long timeMili) {
        DailySummary ds = getInstance().getReportEventDao().getDailySummary(timeMili);
        // A day without events has no summary row to store.
        if (ds != null)
            getInstance().getDailySummaryDao().insert(ds);
        return getInstance().getDailySummaryDao().getDurationsSince(timeMili);
    }
}
