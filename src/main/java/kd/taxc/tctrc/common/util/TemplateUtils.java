/*
 * Formats a numeric string with thousands separators and keeps exactly its own decimal places;
 * blank or non-numeric input comes back unchanged.
 */
package kd.taxc.tctrc.common.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 展示格式
 */
public class TemplateUtils {

    /**
     * 千分位格式，保留原有小数位：1234567.5000 -> 1,234,567.5000。非数字原样返回。
     */
    public static String formatMicrometer(String value) {
        if (EmptyCheckUtils.isEmpty(value)) {
            return value;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
        DecimalFormat format = new DecimalFormat("#,##0");
        // A negative scale, as in "1E+3" with scale -3, is raised to 0, so the output is "1,000".
        // Minimum and maximum fraction digits both equal the scale, so digits are never padded or
        // rounded and "1234567.5000" keeps its four places.
        int scale = Math.max(number.scale(), 0);
        format.setMinimumFractionDigits(scale);
        format.setMaximumFractionDigits(scale);
        return format.format(number);
    }
}
