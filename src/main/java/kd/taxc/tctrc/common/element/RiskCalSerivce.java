/*
 * Inspects formulas after element values have been substituted. isDenominatorZero walks every
 * slash and tests the divisor, reading a number directly or evaluating a bracketed group with
 * CalculateService. getRangeBigDecimal turns range text, including infinity signs, into numbers
 * that can be compared.
 */
package kd.taxc.tctrc.common.element;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.util.StringUtils;
import kd.taxc.tctrc.common.cal.CalculateService;

/**
 * 风险计算公共方法
 */
public class RiskCalSerivce {

    /**
     * 除号右侧紧跟的数字
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^\\s*[-+]?\\d+(\\.\\d+)?");

    /**
     * 替换取值后的公式中是否存在分母为0的除法，例如 "100.0000/0.0000"。除号右侧为数字时直接判断，为括号时计算括号内的值
     */
    public static boolean isDenominatorZero(String formula) {
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        // Every slash is checked in turn, so "1/2+3/0" is caught at the second one.
        for (int index = formula.indexOf('/'); index >= 0; index = formula.indexOf('/', index + 1)) {
            String right = formula.substring(index + 1).trim();
            Matcher matcher = NUMBER_PATTERN.matcher(right);
            // The pattern is anchored at the start of the trimmed right side; "-0.00" matches and
            // has signum zero.
            if (matcher.find()) {
                if (new BigDecimal(matcher.group().trim()).signum() == 0) {
                    return true;
                }
            } else if (right.startsWith("(") && isZero(right.substring(1, getBracketEnd(right)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 偏离范围值转数字：-∞ 为极小值，+∞ 为极大值，空为0
     */
    public static BigDecimal getRangeBigDecimal(String range) {
        if (StringUtils.isEmpty(range)) {
            return BigDecimal.ZERO;
        }
        // Only the exact trimmed text -∞ is negative; any other text containing ∞, such as +∞,
        // maps to the large positive bound.
        if ("-∞".equals(range.trim())) {
            return BigDecimal.valueOf(-Double.MAX_VALUE);
        }
        if (range.contains("∞")) {
            return BigDecimal.valueOf(Double.MAX_VALUE);
        }
        // Any other text must be a plain decimal, or NumberFormatException is thrown.
        return new BigDecimal(range.trim());
    }

    /**
     * 以 "(" 开头的文本中与之匹配的 ")" 的位置，没有时为文本长度
     */
    private static int getBracketEnd(String text) {
        int depth = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '(') {
                depth++;
            } else if (text.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return text.length();
    }

    /**
     * 无法计算的表达式（如含未替换的要素）不算作0
     */
    private static boolean isZero(String expression) {
        try {
            return CalculateService.calculate(expression).signum() == 0;
        } catch (Exception e) {
            return false;
        }
    }
}
