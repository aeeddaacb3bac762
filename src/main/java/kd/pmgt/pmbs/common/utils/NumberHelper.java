package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;

/** Number checks. */
public final class NumberHelper {

    private NumberHelper() {
    }

    /** True for null or a value equal to zero (whatever its scale). */
    public static boolean isNullZero(BigDecimal value) {
        return value == null || value.signum() == 0;
    }
}
