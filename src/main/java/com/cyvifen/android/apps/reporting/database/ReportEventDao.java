package com.cyvifen.android.apps.reporting.database;

/**
 * Every timeMili argument is bound as seconds since the epoch and matched against the local
 * calendar day of start_time.
 */
public interface ReportEventDao {

    ReportEvent.PackageLastStart[] getLastStartsByPackage(long timeMili, int max);

    long getLastEventTimeOfDay(long timeMili);

    long getEarliestEventTime();

    DailySummary getDailySummary(long timeMili);

    long getFirstEventTimeOfDay(long timeMili);

    ReportEvent.DurationPkgHour[] getDurationByPackageHour(long timeMili);

    ReportEvent.DurationPkgHour[] getDurationByTitleHour(long timeMili);

    ReportEvent.DurationPkg[] getTopPackageDurations(long timeMili, int topCount);

    int hasEventsOnDay(long timeMili);

    void deleteBefore(long timeMili);

    void insert(ReportEvent event);
}
