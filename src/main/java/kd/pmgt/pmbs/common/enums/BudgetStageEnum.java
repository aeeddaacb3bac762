/*
 * One budget stage, whose value is a pmbs_budgetstage number equal to the constant name.
 */
package kd.pmgt.pmbs.common.enums;

/** 预算阶段（pmbs_budgetstage 编码）. */
public enum BudgetStageEnum {
    /** 可研估算 */
    PREINSTALL_2("PREINSTALL_2");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
