/*
 * Carries one recorded usage event (an app package with an optional title, a start time and a
 * duration), plus three nested row shapes that per-day queries fill with package totals, a
 * package's latest start, or totals per hour.
 */
package com.cyvifen.android.apps.reporting.database;

import android.text.TextUtils;

public class ReportEvent {
    public static class DurationPkg {
        public String packageName;
        public long duration;
    }

    public static class PackageLastStart {
        public String packageName;
        public long startTime;
        public long duration;
    }

    public static class DurationPkgHour {
        public String packageName;
        public String title;
        public String hour;
        public long duration;

        @Override
        public String toString() {
            // Each query fills only one of packageName and title, so the empty one is left out of
            // the text rather than printed as null.
            return "DurationPkgHour{" +
                    (TextUtils.isEmpty(packageName) ? "" : "pkg='" + packageName + "', ") +
                    (TextUtils.isEmpty(title) ? "" : "title='" + title + "', ") +
                    "hour='" + hour + '\'' +
                    ", duration=" + duration +
                    '}';
        }
    }

    /**
     * Left at 0 by the constructor; on insert, 0 is turned into NULL so the database assigns the
     * next id.
     */
    int id;
    String packageName;
    String title;
    long startTime;
    long duration;

    public ReportEvent(String pkg, String title, long startTime, long duration) {
        this.packageName = pkg;
        this.title = title;
        this.startTime = startTime;
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public String toString() {
        return "ReportEvent{" +
                "pkg='" + packageName + '\'' +
                ", title='" + title + '\'' +
                ", startTime=" + startTime +
                ", duration=" + duration +
                '}';
    }
}
