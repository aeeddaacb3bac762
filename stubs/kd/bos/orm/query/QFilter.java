// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.ObjectConverter;
import kd.bos.exception.KDException;

/**
 * A filter "property cp value" with AND/OR nested filters. and/or add to this filter and return it.
 * Evaluated in memory by test(DynamicObject): dotted paths walk basedata, a path through entry or
 * mulbasedata rows matches when any row matches; "x_id" and "x.id" are the referenced pk.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"AND", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[] {"OR", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stub-only: whether the object satisfies this filter (AND binds before OR, nested filters in brackets). */
    public boolean test(DynamicObject o) {
        // AND binds tighter than OR: for a.and(b).or(c).and(d) the group runs a, then a&&b, then
        // OR moves it into result and starts c, then c&&d, giving (a&&b)||(c&&d); each nest is
        // tested whole, with its own nests.
        boolean result = false;
        boolean group = testSelf(o);
        for (Object[] n : nests) {
            boolean b = ((QFilter) n[1]).test(o);
            if ("AND".equals(n[0])) {
                group = group && b;
            } else {
                result = result || group;
                group = b;
            }
        }
        return result || group;
    }

    /** Stub-only: true when every non-null filter of the array is satisfied. */
    public static boolean testAll(QFilter[] filters, DynamicObject o) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject o) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        List<Object[]> found = new ArrayList<>();
        // Each row an entry or mulbasedata segment reaches gives one found pair, and every
        // operator below holds when any pair satisfies it, so not in and != pass when one row
        // differs, and no rows at all fail every operator, is null included.
        collect(o, property.trim().split("\\."), 0, found);
        switch (op) {
            case "is null":
                return found.stream().anyMatch(f -> isNull(f[1]));
            case "is not null":
                return found.stream().anyMatch(f -> !isNull(f[1]));
            case "not in":
                return found.stream().anyMatch(f -> !in(f));
            case "in":
                return found.stream().anyMatch(this::in);
            case "like":
            case "not like":
                Pattern pat = likePattern(ObjectConverter.getString(value));
                boolean want = "like".equals(op);
                return found.stream().anyMatch(f -> pat.matcher(String.valueOf(plain(f))).matches() == want);
            default:
                return found.stream().anyMatch(f -> compareOp(op, compare(plain(f), value)));
        }
    }

    private static boolean compareOp(String op, Integer c) {
        if (c == null) {
            return false;
        }
        switch (op) {
            case "=":
            case "==":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new KDException("不支持的比较符: " + op);
        }
    }

    private boolean in(Object[] f) {
        Object v = plain(f);
        for (Object x : flatten(value)) {
            Integer c = compare(v, x);
            if (c != null && c == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> flatten(Object v) {
        List<Object> out = new ArrayList<>();
        if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static Pattern likePattern(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (like == null ? "" : like).toCharArray()) {
            // % becomes any run and _ one character, all else quoted; matches() needs the whole
            // text, so ab% fits abc but b% does not.
            sb.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    private static boolean isNull(Object v) {
        return v == null || v instanceof String && ((String) v).trim().isEmpty()
                || v instanceof ILocaleString && isNull(((ILocaleString) v).getLocaleValue());
    }

    /** The value of a found (property, raw value) pair, nulls read as the database stores them. */
    private static Object plain(Object[] f) {
        DynamicProperty p = (DynamicProperty) f[0];
        Object v = ObjectConverter.plain(f[1]);
        if (v != null || p == null) {
            return v;
        }
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "localetext":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "date":
                return null;
            default:
                return 0L;
        }
    }

    /** Compares two plain values (ids, numbers, strings, dates, booleans); null when not comparable. */
    public static Integer compare(Object a, Object b) {
        a = ObjectConverter.plain(a);
        b = ObjectConverter.plain(b);
        if (a == null || b == null) {
            // Null equals only null; null against a value gives null, which compareOp and in read
            // as no match.
            return a == b ? Integer.valueOf(0) : null;
        }
        try {
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(ObjectConverter.getBoolean(a), ObjectConverter.getBoolean(b));
            }
            if (a instanceof Date || b instanceof Date) {
                return ObjectConverter.getDate(a).compareTo(ObjectConverter.getDate(b));
            }
            if ((a instanceof Number || b instanceof Number) && ObjectConverter.isNumeric(a)
                    && ObjectConverter.isNumeric(b)) {
                BigDecimal x = ObjectConverter.getBigDecimal(a);
                return x.compareTo(ObjectConverter.getBigDecimal(b));
            }
        } catch (RuntimeException e) {
            return null;
        }
        // Values that are not numbers, dates or booleans fall back to string order, so the strings
        // 10 and 9 give -1.
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    /** Stub-only: the values a dotted path reaches in an object (one per matching row), ids for references. */
    public static List<Object> values(DynamicObject o, String path) {
        List<Object[]> found = new ArrayList<>();
        collect(o, path.trim().split("\\."), 0, found);
        List<Object> out = new ArrayList<>();
        found.forEach(f -> out.add(plain(f)));
        return out;
    }

    private static void collect(DynamicObject o, String[] segs, int i, List<Object[]> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        DynamicProperty p = o.getDynamicObjectType().getProperty(seg);
        if (p == null) {
            if (last) {
                out.add(new Object[] {null, o.get(seg)});
                return;
            }
            throw new KDException("实体类型" + o.getDynamicObjectType().getName() + "中不存在名为" + seg + "的属性");
        }
        Object v = o.get(p.getName());
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (!last) {
                    collect(row, segs, i + 1, out);
                } else if ("mulbasedata".equals(p.getKind())) {
                    out.add(new Object[] {row.getDynamicObjectType().getProperty("fbasedataid"), row.get("fbasedataid")});
                }
            }
        } else if (last) {
            out.add(new Object[] {p, v});
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, segs, i + 1, out);
        } else if (v == null && p.isReference()) {
            out.add(new Object[] {null, null});
        } else {
            throw new KDException(seg + "不是基础资料字段: " + String.join(".", segs));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + (value == null ? "" : flatten(value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }
}
