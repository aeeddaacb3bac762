package kd.pmgt.pmbs.common.enums;

/** 项目状态: the preset records of bd_projectstatus, by number (getValue) and primary key (getId). */
public enum ProjectStatusEnum {
    /** 立项通过 */
    APPROVAL_SUCC("APPROVAL_SUCC", "9001"),
    /** 立项不通过 */
    APPROVAL_FAIL("APPROVAL_FAIL", "9002"),
    /** 业务关闭 */
    BUSSINESS_CLOSE("BUSSINESS_CLOSE", "9003"),
    /** 财务关闭 */
    FINANCIAL_CLOSE("FINANCIAL_CLOSE", "9004"),
    /** 暂停 */
    SUSPEND("SUSPEND", "9005"),
    /** 终止 */
    QUIT("QUIT", "9006");

    private final String value;
    private final String id;

    ProjectStatusEnum(String value, String id) {
        this.value = value;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return id;
    }
}
