package kd.pmgt.pmbs.business.utils;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmbs.common.enums.supervision.FinishStatusWarningEnum;
import kd.pmgt.pmbs.common.utils.DateUtil;

/** Warning lights of supervision work items and of their project. */
public final class ProjectSupervisionHelper {

    /** From worst to best. */
    private static final List<String> SEVERITY = List.of(FinishStatusWarningEnum.OVERDUEUNFINISH.getValue(),
            FinishStatusWarningEnum.OVERDUEFINISH.getValue(), FinishStatusWarningEnum.UNFINISH.getValue(),
            FinishStatusWarningEnum.ONTIMEFINISH.getValue());

    private ProjectSupervisionHelper() {
    }

    /**
     * The light of a work item, by day: finished on or before the estimated end (or without one) is on time,
     * later is overdue; unfinished is overdue once today is past the estimated end.
     */
    public static String getItemWarnLight(Date estimateEndTime, Date actualEndTime) {
        if (actualEndTime != null) {
            return estimateEndTime == null || DateUtil.compareByDay(actualEndTime, estimateEndTime) <= 0
                    ? FinishStatusWarningEnum.ONTIMEFINISH.getValue() : FinishStatusWarningEnum.OVERDUEFINISH.getValue();
        }
        return estimateEndTime != null && DateUtil.compareByDay(new Date(), estimateEndTime) > 0
                ? FinishStatusWarningEnum.OVERDUEUNFINISH.getValue() : FinishStatusWarningEnum.UNFINISH.getValue();
    }

    /**
     * The light of a project: the worst light of its work items (superentryentity rows, hidden and deleted
     * rows left out): overdue unfinished, overdue finished, unfinished, on time; null without a lit item.
     */
    public static String getProjectWarnLight(DynamicObjectCollection workItems) {
        int worst = SEVERITY.size();
        for (DynamicObject item : workItems) {
            if (item.getBoolean("hiddendata") || item.getBoolean("deleted")) {
                continue;
            }
            int index = SEVERITY.indexOf(item.getString("itemwarninglight"));
            if (index >= 0 && index < worst) {
                worst = index;
            }
        }
        return worst == SEVERITY.size() ? null : SEVERITY.get(worst);
    }
}
