/*
 * Approval and advice conclusions (pass, fail, refer to the approval committee, approve); each
 * stored code drops the _S suffix.
 */
package kd.pmgt.pmbs.common.enums;

/** 审批/建议结论. */
public enum ConclusionEnum {
    /** 建议通过 */
    PASS_S("pass"),
    /** 建议不通过 */
    FAILED_S("failed"),
    /** 上报审批委员会 */
    REPORT_S("report"),
    /** 批准 */
    APPROVAL_S("approval");

    private final String value;

    ConclusionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
