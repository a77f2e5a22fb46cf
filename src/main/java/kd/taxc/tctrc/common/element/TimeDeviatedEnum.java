/*
 * Maps the period type codes 1 to 4 to a number of months per period and shifts yyyy-MM-dd dates
 * by whole periods. getDeviatedDate converts periods to months and hands the result to
 * getDeviatedDateByMonth, which adds or subtracts months through DateUtils.
 */
package kd.taxc.tctrc.common.element;

import java.util.Arrays;
import java.util.Date;

import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 时间偏差类型（计算周期）及每期的月数
 */
public enum TimeDeviatedEnum {
    TIME_DEVIATION_MONTH("1", 1),
    TIME_DEVIATION_SEASON("2", 3),
    TIME_DEVIATION_HALF_YEAR("3", 6),
    TIME_DEVIATION_YEAR("4", 12);

    private String deviatedType;
    private int deviatedCount;

    TimeDeviatedEnum(String deviatedType, int deviatedCount) {
        this.deviatedType = deviatedType;
        this.deviatedCount = deviatedCount;
    }

    public String getDeviatedType() {
        return deviatedType;
    }

    /**
     * 每期的月数
     */
    public int getDeviatedCount() {
        return deviatedCount;
    }

    /**
     * 未知类型返回 null
     */
    public static TimeDeviatedEnum getEnumByDeviatedType(String deviatedType) {
        // Linear search over the four constants; a null type matches none of them and gives null.
        return Arrays.stream(values()).filter(p -> p.getDeviatedType().equals(deviatedType)).findFirst().orElse(null);
    }

    /**
     * 按期间类型偏移 count 期，例如 ("2020-05-31", "-", 1, "2") 为 "2020-02-29"；未知类型按月偏移
     *
     * @param date         yyyy-MM-dd
     * @param operator     "+" 向后，"-" 向前
     * @param count        期数
     * @param deviatedType 期间类型
     * @return yyyy-MM-dd
     */
    public static String getDeviatedDate(String date, String operator, int count, String deviatedType) {
        TimeDeviatedEnum deviatedEnum = getEnumByDeviatedType(deviatedType);
        // An unknown or null type falls back to one month per period, so count is then used as a
        // month count.
        int months = deviatedEnum == null ? 1 : deviatedEnum.getDeviatedCount();
        // Example: count 2 with type 3 shifts the date by 2 * 6 = 12 months.
        return getDeviatedDateByMonth(date, count * months, operator);
    }

    /**
     * 按月偏移
     *
     * @param date     yyyy-MM-dd，可带时分秒
     * @param count    月数
     * @param operator "+" 向后，"-" 向前
     * @return yyyy-MM-dd
     */
    public static String getDeviatedDateByMonth(String date, int count, String operator) {
        // Any operator other than -, null included, moves the date forward.
        Date deviatedDate = DateUtils.addMonth(DateUtils.stringToDate(date), "-".equals(operator) ? -count : count);
        return DateUtils.format(deviatedDate);
    }
}
