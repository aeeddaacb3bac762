/*
 * Three index warning lights, excellent, up to standard and below standard, as stored codes; RISK
 * means up to standard.
 */
package kd.pmgt.pmbs.common.enums;

/** 指标预警灯. */
public enum IndexWarnLightEnum {
    /** 达优 */
    PASS("pass"),
    /** 达标 */
    RISK("risk"),
    /** 未达标 */
    NO_PASS("nopass");

    private final String value;

    IndexWarnLightEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
