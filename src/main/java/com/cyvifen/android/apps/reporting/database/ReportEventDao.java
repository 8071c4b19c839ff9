package com.cyvifen.android.apps.reporting.database;

/**
 * Every timeSeconds argument is bound as seconds since the epoch and matched against the local
 * calendar day of start_time.
 */
public interface ReportEventDao {

    ReportEvent.PackageLastStart[] getLastStartsByPackage(long timeSeconds, int max);

    long getLastEventTimeOfDay(long timeSeconds);

    long getEarliestEventTime();

    DailySummary getDailySummary(long timeSeconds);

    long getFirstEventTimeOfDay(long timeSeconds);

    ReportEvent.DurationPkgHour[] getDurationByPackageHour(long timeSeconds);

    ReportEvent.DurationPkgHour[] getDurationByTitleHour(long timeSeconds);

    ReportEvent.DurationPkg[] getTopPackageDurations(long timeSeconds, int topCount);

    int hasEventsOnDay(long timeSeconds);

    void deleteBefore(long timeSeconds);

    void insert(ReportEvent event);
}
