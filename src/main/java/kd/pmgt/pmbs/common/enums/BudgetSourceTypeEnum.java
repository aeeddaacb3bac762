/*
 * Budget source types, out and in; each stored code equals its constant name.
 */
package kd.pmgt.pmbs.common.enums;

/** 预算来源类型. */
public enum BudgetSourceTypeEnum {
    /** 出账 */
    OUT("OUT"),
    /** 入账 */
    IN("IN");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
