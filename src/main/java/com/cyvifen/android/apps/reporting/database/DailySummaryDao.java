/*
 * Contract for storing, pruning and reading per-day usage totals.
 */
package com.cyvifen.android.apps.reporting.database;

interface DailySummaryDao {

    void deleteBefore(long lastEnd);

    void insert(DailySummary dailySummary);

    long[] getDurationsSince(long timeSeconds);
}
