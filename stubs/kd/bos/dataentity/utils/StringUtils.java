// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.dataentity.utils;

import java.util.Objects;

/** String helpers of the platform. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String join(Object[] parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; parts != null && i < parts.length; i++) {
            sb.append(i > 0 ? sep : "").append(parts[i] == null ? "" : parts[i]);
        }
        return sb.toString();
    }

    public static String join(Iterable<?> parts, String sep) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(sb.length() > 0 ? sep : "").append(p == null ? "" : p);
        }
        return sb.toString();
    }
}
