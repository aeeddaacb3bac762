/*
 * Dimensions for splitting a quantity in project initialization: by month, by day or by hour.
 */
package kd.pmgt.pmbs.common.enums.projectinitialize;

/** 数量拆分维度. */
public enum SplitDimensionEnum {
    /** 按月 */
    BY_MONTH("bymonth"),
    /** 按日 */
    BY_DAY("byday"),
    /** 按小时 */
    BY_HOUR("byhour");

    private final String value;

    SplitDimensionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
