/*
 * How a supervision completion record was determined: by audit or by unaudit of the bill.
 */
package kd.pmgt.pmbs.common.enums;

/** 监管完成记录认定类型. */
public enum SupervisionIdentTypeEnum {
    /** 审核 */
    AUDIT("audit"),
    /** 反审核 */
    UNAUDIT("unaudit");

    private final String value;

    SupervisionIdentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
