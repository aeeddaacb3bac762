// Stand-in for the form platform (kd.bos), which no registry serves.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
}
