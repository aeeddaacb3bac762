/*
 * Bill statuses as single-letter codes: A saved as draft, B submitted, C audited.
 */
package kd.pmgt.pmbs.common.enums;

/** 单据状态. */
public enum StatusEnum {
    /** 暂存 */
    TEMPSAVE("A"),
    /** 已提交 */
    UNCHECK("B"),
    /** 已审核 */
    CHECKED("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
