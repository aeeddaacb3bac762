/*
 * Two plan time kinds, day and hour, each holding the string code that getValue returns.
 */
package kd.pmgt.pmfs.common.enums;

/** 计划时间类型. */
public enum TimeTypeEnum {
    /** 按日 */
    FORMAT2DAY("day"),
    /** 按小时 */
    FORMAT2HOUR("hour");

    private final String value;

    TimeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
