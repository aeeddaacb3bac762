package kd.pmgt.pmbs.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Date to text in the product's three period formats; null gives null. */
public final class DateUtils {

    private DateUtils() {
    }

    /** yyyy-MM-dd */
    public static String dateToString1(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    /** yyyy-MM */
    public static String dateToString2(Date date) {
        return format(date, "yyyy-MM");
    }

    /** yyyy-MM-dd HH:mm:ss */
    public static String dateToString3(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
