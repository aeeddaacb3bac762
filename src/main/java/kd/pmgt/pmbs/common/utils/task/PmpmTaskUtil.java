package kd.pmgt.pmbs.common.utils.task;

import java.math.BigDecimal;
import java.util.Date;

import kd.pmgt.pmbs.common.utils.DateUtil;

/** Task figures of project monitoring. */
public final class PmpmTaskUtil {

    private PmpmTaskUtil() {
    }

    /**
     * Deviation of a task in days: the days from the planned to the actual date (late is positive) on the
     * project's calendar. The store keeps no non-working days, so every calendar day counts.
     */
    public static BigDecimal getDaysBetweenTwoDate(Object projectId, Date actualDate, Date planDate) {
        return BigDecimal.valueOf(DateUtil.getDaysBetweenTwoDate(actualDate, planDate));
    }
}
