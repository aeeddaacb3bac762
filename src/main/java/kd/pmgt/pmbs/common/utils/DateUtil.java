package kd.pmgt.pmbs.common.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/** Date comparisons and arithmetic at month, day and hour precision. A null date sorts first. */
public final class DateUtil {

    private DateUtil() {
    }

    /** Compares the year-month of two dates: negative, 0 or positive. */
    public static int compareByMonth(Date a, Date b) {
        return compare(a, b, ChronoUnit.MONTHS);
    }

    /** Compares the calendar day of two dates. */
    public static int compareByDay(Date a, Date b) {
        return compare(a, b, ChronoUnit.DAYS);
    }

    /** Compares two dates to the hour. */
    public static int compareByHour(Date a, Date b) {
        return compare(a, b, ChronoUnit.HOURS);
    }

    /** Whole calendar months from the month of start to the month of end (end earlier gives a negative number). */
    public static int getDaysBetweenMonth(Date start, Date end) {
        LocalDate s = toLocal(start).toLocalDate();
        LocalDate e = toLocal(end).toLocalDate();
        return (e.getYear() - s.getYear()) * 12 + e.getMonthValue() - s.getMonthValue();
    }

    /** The date moved by the given number of months. */
    public static Date getDateAfterAddMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** Calendar days from second to first (first later gives a positive number); 0 when a date is missing. */
    public static long getDaysBetweenTwoDate(Date first, Date second) {
        if (first == null || second == null) {
            return 0L;
        }
        return ChronoUnit.DAYS.between(toLocal(second).toLocalDate(), toLocal(first).toLocalDate());
    }

    private static int compare(Date a, Date b, ChronoUnit unit) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return Integer.signum(truncate(toLocal(a), unit).compareTo(truncate(toLocal(b), unit)));
    }

    private static LocalDateTime truncate(LocalDateTime t, ChronoUnit unit) {
        if (unit == ChronoUnit.MONTHS) {
            return t.toLocalDate().withDayOfMonth(1).atStartOfDay();
        }
        return t.truncatedTo(unit);
    }

    private static LocalDateTime toLocal(Date d) {
        return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
    }
}
