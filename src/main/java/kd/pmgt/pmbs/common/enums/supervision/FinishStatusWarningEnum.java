/*
 * Work item completion lights. ProjectSupervisionHelper.getItemWarnLight picks one for each item,
 * and getProjectWarnLight ranks them from worst to best: overdue unfinished, overdue finished,
 * unfinished, on time.
 */
package kd.pmgt.pmbs.common.enums.supervision;

/** 工作项完成预警灯. */
public enum FinishStatusWarningEnum {
    /** 按时完成 */
    ONTIMEFINISH("ontimefinish"),
    /** 逾期完成 */
    OVERDUEFINISH("overduefinish"),
    /** 未到期未完成 */
    UNFINISH("unfinish"),
    /** 逾期未完成 */
    OVERDUEUNFINISH("overdueunfinish");

    private final String value;

    FinishStatusWarningEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
