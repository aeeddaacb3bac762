/*
 * Ways to split a quantity in project initialization: by count or by percentage of the total.
 */
package kd.pmgt.pmbs.common.enums.projectinitialize;

/** 数量拆分方式. */
public enum SplitMethodEnum {
    /** 按数量 */
    BY_COUNT("bycount"),
    /** 按占比 */
    BY_PERCENTAGE("bypercentage");

    private final String value;

    SplitMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
