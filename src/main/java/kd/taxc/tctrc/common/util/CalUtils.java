/*
 * Splits a date range into whole calculation periods aligned to the calendar year, using the month
 * count of the period type.
 */
package kd.taxc.tctrc.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.tctrc.common.element.TimeDeviatedEnum;

/**
 * 计算期间工具类
 */
public class CalUtils {

    /**
     * 按计算周期拆分日期范围，返回与范围相交的每个完整期间。例如季度、2020-02-01 至 2020-05-31 得到
     * [2020-01-01, 2020-03-31] 和 [2020-04-01, 2020-06-30]。未知周期按月拆分。
     *
     * @param calType   计算周期，见 TimeDeviatedEnum
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 每期一个 map，key 为 startdate 和 enddate（期末当天零点）
     */
    public static List<Map<String, Date>> getCalDate(String calType, Date startDate, Date endDate) {
        TimeDeviatedEnum deviatedEnum = TimeDeviatedEnum.getEnumByDeviatedType(calType);
        // An unknown or null type falls back to one-month periods.
        int months = deviatedEnum == null ? 1 : deviatedEnum.getDeviatedCount();
        // 期间首日：按月数对齐到当期第一个月的1号
        Date periodStart = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(startDate),
                -((DateUtils.getMonthOfDate(startDate) - 1) % months));
        List<Map<String, Date>> result = new ArrayList<>(16);
        // With a count of 3 and a start of 2020-02-15, the first period begins at 2020-02-01 moved
        // back (2-1)%3=1 month, which is 2020-01-01. Periods continue while their first day is not
        // after endDate, so a range ending exactly on a month's first day still includes that
        // month.
        while (!periodStart.after(endDate)) {
            Date nextStart = DateUtils.addMonth(periodStart, months);
            Map<String, Date> period = new HashMap<>(2);
            period.put("startdate", periodStart);
            // The period ends on the last day of the month before the next start, at midnight. For
            // example, a next start of 2020-04-01 gives 2020-03-31.
            period.put("enddate", DateUtils.getLastDateOfMonth(DateUtils.addMonth(nextStart, -1)));
            result.add(period);
            periodStart = nextStart;
        }
        return result;
    }
}
