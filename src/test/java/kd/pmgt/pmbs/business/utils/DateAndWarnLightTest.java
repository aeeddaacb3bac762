/*
 * Exercises the period-based date helpers and the warning-light helpers against fixed timestamps.
 * Dates are compared and counted by calendar month, day or hour, not by elapsed milliseconds. A
 * project's light is derived from its supervision rows, and hidden and deleted rows are skipped.
 */
package kd.pmgt.pmbs.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DataStore;
import kd.pmgt.pmbs.common.utils.DateUtil;

/** DateUtil / DateUtils period rules and ProjectSupervisionHelper warning lights. */
class DateAndWarnLightTest {

    /**
     * Timestamp.valueOf parses the text in the local time zone. Wrapping the millis in a plain
     * Date matters because Date.equals and Timestamp.equals are not symmetric, so assertEquals
     * against a Date result could fail otherwise.
     */
    private static Date d(String text) {
        return new Date(Timestamp.valueOf(text).getTime());
    }

    @Test
    void comparesAndCountsByPeriodNotByElapsedTime() {
        // Two dates in the same month compare as 0 even when 30 days apart, while one hour across
        // a year boundary compares as 1.
        assertEquals(0, DateUtil.compareByMonth(d("2024-03-01 00:00:00"), d("2024-03-31 23:00:00")));
        assertEquals(1, DateUtil.compareByMonth(d("2025-01-01 00:00:00"), d("2024-12-31 23:00:00")));
        assertEquals(0, DateUtil.compareByDay(d("2024-03-05 23:59:00"), d("2024-03-05 00:01:00")));
        assertEquals(-1, DateUtil.compareByDay(d("2024-03-05 23:59:00"), d("2024-03-06 00:01:00")));
        assertEquals(0, DateUtil.compareByHour(d("2024-03-05 10:59:00"), d("2024-03-05 10:00:00")));
        assertEquals(1, DateUtil.compareByHour(d("2024-03-05 11:00:00"), d("2024-03-05 10:59:00")));
        // This counts month steps, not days: (2025 − 2024) × 12 + (2 − 11) = 3.
        assertEquals(3, DateUtil.getDaysBetweenMonth(d("2024-11-30 00:00:00"), d("2025-02-01 00:00:00")));
        // January 31 plus one month is clamped to the last day of February, which is the 29th in
        // leap year 2024.
        assertEquals(d("2024-02-29 00:00:00"), DateUtil.getDateAfterAddMonth(d("2024-01-31 00:00:00"), 1));
        // This counts calendar dates, first minus second: 03-05 − 03-03 = 2, although only 33
        // hours pass. The next line gives −1 for two hours across midnight.
        assertEquals(2L, DateUtil.getDaysBetweenTwoDate(d("2024-03-05 08:00:00"), d("2024-03-03 23:00:00")));
        assertEquals(-1L, DateUtil.getDaysBetweenTwoDate(d("2024-03-02 23:00:00"), d("2024-03-03 01:00:00")));
        Date t = d("2024-03-05 14:07:09");
        assertEquals("2024-03-05|2024-03|2024-03-05 14:07:09",
                DateUtils.dateToString1(t) + "|" + DateUtils.dateToString2(t) + "|" + DateUtils.dateToString3(t));
    }

    @Test
    void itemLightByDayAndProjectLightIsTheWorstVisibleItem() {
        // Open items are judged against the current time, so the plan dates sit one day either
        // side of now to stay clear of the day boundary.
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // Finishing later on the planned day still counts as on time, while finishing the next day
        // is overdue.
        assertEquals("ontimefinish", ProjectSupervisionHelper.getItemWarnLight(d("2024-03-05 08:00:00"), d("2024-03-05 20:00:00")));
        assertEquals("overduefinish", ProjectSupervisionHelper.getItemWarnLight(d("2024-03-05 20:00:00"), d("2024-03-06 01:00:00")));
        assertEquals("overdueunfinish", ProjectSupervisionHelper.getItemWarnLight(new Date(now - day), null));
        assertEquals("unfinish", ProjectSupervisionHelper.getItemWarnLight(new Date(now + day), null));

        DataStore.clear();
        // Row 0 is hidden and row 1 is deleted, so their overdueunfinish lights must not decide
        // the result.
        DataStore.loadJson("{\"pmfs_supervisperform\":[{\"id\":1,\"superentryentity\":[{\"itemwarninglight\":\"overdueunfinish\",\"hiddendata\":true},"
                + "{\"itemwarninglight\":\"overdueunfinish\",\"deleted\":true},{\"itemwarninglight\":\"ontimefinish\"},"
                + "{\"itemwarninglight\":\"unfinish\"},{\"itemwarninglight\":\"overduefinish\"}]}]}");
        DynamicObjectCollection rows = DataStore.get("pmfs_supervisperform", 1L).getDynamicObjectCollection("superentryentity");
        // Among the visible rows, overduefinish outranks unfinish and ontimefinish, and after its
        // removal unfinish outranks ontimefinish.
        assertEquals("overduefinish", ProjectSupervisionHelper.getProjectWarnLight(rows));
        rows.remove(4);
        assertEquals("unfinish", ProjectSupervisionHelper.getProjectWarnLight(rows));
        // This clears indexes 1 to 3 and leaves only the hidden row, so no visible row remains and
        // the light is null.
        rows.subList(1, 4).clear();
        assertNull(ProjectSupervisionHelper.getProjectWarnLight(rows));
    }
}
