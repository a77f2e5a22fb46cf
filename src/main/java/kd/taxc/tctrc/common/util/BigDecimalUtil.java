/*
 * Rounds numbers to a given scale with HALF_UP, so a tie goes away from zero: 2.345 becomes 2.35
 * and -2.345 becomes -2.35.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值精度，四舍五入
 */
public class BigDecimalUtil {

    public static BigDecimal setScale(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * The double is taken by its shortest decimal text, so 0.125 gives 0.13 at scale 2.
     */
    public static BigDecimal setScale(double value, int scale) {
        return setScale(BigDecimal.valueOf(value), scale);
    }
}
