// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/** Value conversions shared by the data entities, the loader and the filters. */
public final class ObjectConverter {
    /** A reference as its pk, a multi-language text as its current text, others as they are. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    public static String getString(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static BigDecimal getBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static long getLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).longValue() : ((Number) v).longValue();
        }
        return getBigDecimal(v).longValue();
    }

    public static int getInt(Object v) {
        return (int) getLong(v);
    }

    public static boolean getBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** Dates as Date, epoch millis, "yyyy-MM-dd", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd HH:mm:ss". */
    public static Date getDate(Object v) {
        if (v == null || v instanceof Date) {
            return v == null ? null : (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String p = s.length() > 16 ? "yyyy-MM-dd HH:mm:ss" : s.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(p).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** True for numbers and strings that read as numbers. */
    public static boolean isNumeric(Object v) {
        v = plain(v);
        if (v instanceof Number) {
            return true;
        }
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /** A key for a primary key value: longs and numeric strings give the same key. */
    public static String pkKey(Object pk) {
        pk = plain(pk);
        if (pk == null) {
            return null;
        }
        if (isNumeric(pk)) {
            return getBigDecimal(pk).stripTrailingZeros().toPlainString();
        }
        return pk.toString();
    }

    /** True when the pk is missing (null, 0 or blank). */
    public static boolean isEmptyPk(Object pk) {
        return pk == null || "0".equals(pkKey(pk)) || pk.toString().trim().isEmpty();
    }
}
