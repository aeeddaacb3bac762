/*
 * Two project stages, proposal and feasibility study, whose values are pmbs_projectstage numbers
 * equal to the constant names.
 */
package kd.pmgt.pmbs.common.enums;

/** 项目阶段（pmbs_projectstage 编码）. */
public enum ProjectStageEnum {
    /** 立项阶段 */
    PROPOSALSTAGE_S("PROPOSALSTAGE_S"),
    /** 可研阶段 */
    FEASIBILITYSTUDYSTAGE_S("FEASIBILITYSTUDYSTAGE_S");

    private final String value;

    ProjectStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
