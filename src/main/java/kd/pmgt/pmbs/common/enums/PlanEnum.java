/*
 * The published plan status; SupervisionPropertyHelper uses its value so only published
 * pmpt_specialplan records count.
 */
package kd.pmgt.pmbs.common.enums;

/** 计划状态. */
public enum PlanEnum {
    /** 已发布 */
    PUBLISHED("published");

    private final String value;

    PlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
