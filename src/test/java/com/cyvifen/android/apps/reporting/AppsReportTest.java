package com.cyvifen.android.apps.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvifen.android.apps.reporting.database.ReportEvent;
import com.cyvifen.android.apps.reporting.database.ReportingDatabase;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsReportTest {
    private static final long MIN = 60, HOUR = 3600, DAY = 86400;

    /**
     * Local 00:00 of yesterday, in epoch seconds (SQLite reads 'localtime' the same way): the
     * hourly job of a settings update still running from another test prunes only older days.
     */
    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1, 0, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void recordsUsageOfTwoAppsAcrossTwoHoursAndAnswersPerDayHourAndPackage() {
        long day = midnight(), ten = day + 10 * HOUR;
        // In front: a 10:00-10:30 (title "video"), b 10:30-11:15, a 11:15-11:20, then the launcher.
        AppsReport.onForegroundChanged("com.a", "video", ten);
        AppsReport.onForegroundChanged("com.b", null, ten + 30 * MIN);
        AppsReport.onForegroundChanged("com.a", "video", ten + 75 * MIN);
        AppsReport.onForegroundChanged("launcher", null, ten + 80 * MIN);

        ReportEvent.DurationPkg[] top = ReportingDatabase.getTopPackageDurations(day + 12 * HOUR, 5);
        assertEquals(2, top.length);
        assertEquals("com.b", top[0].packageName);
        assertEquals(45 * MIN, top[0].duration);
        assertEquals("com.a", top[1].packageName);
        assertEquals(35 * MIN, top[1].duration);
        assertEquals(1, ReportingDatabase.getTopPackageDurations(day, 1).length);

        ReportEvent.DurationPkgHour[] byHour = ReportingDatabase.getDurationByPackageHour(day);
        assertEquals(3, byHour.length);
        assertEquals("11 com.a 300", byHour[0].hour + " " + byHour[0].packageName + " " + byHour[0].duration);
        assertEquals("10 com.b 2700", byHour[1].hour + " " + byHour[1].packageName + " " + byHour[1].duration);
        assertEquals("10 com.a 1800", byHour[2].hour + " " + byHour[2].packageName + " " + byHour[2].duration);

        ReportEvent.DurationPkgHour[] byTitle = ReportingDatabase.getDurationByTitleHour(day);
        assertEquals(2, byTitle.length);
        assertEquals("11 video 300", byTitle[0].hour + " " + byTitle[0].title + " " + byTitle[0].duration);
        assertEquals("10 video 1800", byTitle[1].hour + " " + byTitle[1].title + " " + byTitle[1].duration);

        ReportEvent.PackageLastStart[] last = ReportingDatabase.getLastStartsByPackage(day, 10);
        assertEquals("com.a", last[0].packageName);
        assertEquals(ten + 75 * MIN, last[0].startTime);
        assertEquals(5 * MIN, last[0].duration);
        assertEquals("com.b", last[1].packageName);

        assertEquals(ten, ReportingDatabase.getFirstEventTimeOfDay(day));
        assertEquals(ten + 75 * MIN, ReportingDatabase.getLastEventTimeOfDay(day));
        assertEquals(ten, ReportingDatabase.getEarliestEventTime());
        assertTrue(ReportingDatabase.hasEventsOnDay(day + 23 * HOUR));

        // The hourly job stores the day's total; a week later the day's events are pruned, while
        // its total stays.
        assertArrayEquals(new long[]{80 * MIN}, AppsReport.update(day + 12 * HOUR));
        assertArrayEquals(new long[]{80 * MIN}, AppsReport.update(day + 7 * DAY + HOUR));
        assertFalse(ReportingDatabase.hasEventsOnDay(day));

        // A day with no events gives empty answers, and no total is stored for it.
        long empty = day + 30 * DAY;
        assertEquals(0, ReportingDatabase.getTopPackageDurations(empty, 5).length);
        assertEquals(0, ReportingDatabase.getDurationByPackageHour(empty).length);
        assertEquals(0, ReportingDatabase.getFirstEventTimeOfDay(empty));
        assertEquals(0, ReportingDatabase.getLastEventTimeOfDay(empty));
        assertEquals(0, ReportingDatabase.refreshDailyUsage(empty).length);
    }
}
