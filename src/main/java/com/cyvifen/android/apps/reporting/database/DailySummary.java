/*
 * Holds one day's usage total, with day as local date text and duration as its summed length.
 */
package com.cyvifen.android.apps.reporting.database;

public class DailySummary {
    String day = "";
    long duration;

    @Override
    public String toString() {
        return "DailySummary{" +
                "day=" + day +
                ", duration=" + duration +
                '}';
    }
}
