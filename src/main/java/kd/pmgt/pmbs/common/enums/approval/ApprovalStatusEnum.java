/*
 * The approval status, with one value: approved, stored as "pass".
 */
package kd.pmgt.pmbs.common.enums.approval;

/** 核准状态. */
public enum ApprovalStatusEnum {
    /** 核准通过 */
    PASS("pass");

    private final String value;

    ApprovalStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
