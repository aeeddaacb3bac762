/*
 * Period types of the image progress report: month, day or hour, each stored as a lower-case code.
 */
package kd.pmgt.pmbs.common.enums.imageProgressreport;

/** 期间类型. */
public enum PeriodTypeEnum {
    /** 月 */
    MONTH("month"),
    /** 日 */
    DAY("day"),
    /** 小时 */
    HOUR("hour");

    private final String value;

    PeriodTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
