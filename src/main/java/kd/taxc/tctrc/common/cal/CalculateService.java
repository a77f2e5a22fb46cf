/*
 * Evaluates arithmetic and boolean formula strings with one shared JEXL engine: evaluate rewrites
 * each bare number into a BigDecimal literal before compiling, calculate turns the result into a
 * BigDecimal, and check accepts only Boolean true.
 */
package kd.taxc.tctrc.common.cal;

import java.math.BigDecimal;
import java.math.MathContext;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;

import kd.bos.orm.util.StringUtils;

/**
 * 公式计算服务，数字全部按 BigDecimal（DECIMAL128 精度）运算
 */
public class CalculateService {

    /**
     * The DECIMAL128 context rounds BigDecimal division to 34 digits, so 100/3 gives a rounded
     * quotient instead of failing on a non-terminating decimal; strict, non-silent mode makes bad
     * syntax throw.
     */
    private static final JexlEngine JEXL = new JexlBuilder()
            .arithmetic(new JexlArithmetic(false, MathContext.DECIMAL128, -1))
            .cache(512).strict(true).silent(false).create();

    /**
     * 计算四则运算公式，例如 "100.0000/3*100"
     */
    public static BigDecimal calculate(String formula) {
        Object result = evaluate(formula);
        // A BigDecimal result is returned as is; any other result goes through its text, so a
        // Boolean result ends in NumberFormatException.
        return result instanceof BigDecimal ? (BigDecimal) result : new BigDecimal(String.valueOf(result));
    }

    /**
     * 判断条件公式，比较符 > >= < <= == !=，以 && 和 || 连接，例如 "(100>200)&&(3==3)"
     */
    public static boolean check(String formula) {
        // A null or empty formula is false without being evaluated.
        if (StringUtils.isEmpty(formula)) {
            return false;
        }
        return Boolean.TRUE.equals(evaluate(formula));
    }

    private static Object evaluate(String formula) {
        // 数字字面量加 B 后缀成为 BigDecimal；减号两侧加空格，避免 "--3" 被解析为自减
        String expression = formula.replaceAll("(?<![\\w.])(\\d+(\\.\\d+)?)(?![\\w.])", "$1B").replace("-", " - ");
        return JEXL.createExpression(expression).evaluate(null);
    }
}
