/*
 * Parses and formats yyyy-MM-dd texts and derives day, month, quarter, half-year and year
 * boundaries from a Date. All period boundaries go through firstDateOfPeriod and lastDateOfPeriod,
 * which count periods from January in steps of 1, 3, 6 or 12 months. Every Calendar comes from
 * Calendar.getInstance, so results follow the JVM's default time zone and locale.
 */
package kd.taxc.tctrc.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类。各期间的首日和末日都取当天零点，只有 getLastDateOfDay 取当天最后一刻。
 */
public class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 按 yyyy-MM-dd 解析，带时分秒的文本只取日期部分
     */
    public static Date stringToDate(String date) {
        return stringToDate(date, DATE_PATTERN);
    }

    public static Date stringToDate(String date, String pattern) {
        try {
            // A new SimpleDateFormat is created per call, because that class is not thread-safe
            // and no instance is kept in a shared field. Unparsable text raises
            // IllegalArgumentException with the ParseException as its cause.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date: " + date, e);
        }
    }

    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    public static String format(Date date, String pattern) {
        // Uses a fresh formatter per call, as stringToDate does.
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String formatHMS(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    public static Date getFirstDateOfDay(Date date) {
        return startOfDay(date).getTime();
    }

    /**
     * 当天的 23:59:59.999
     */
    public static Date getLastDateOfDay(Date date) {
        Calendar calendar = startOfDay(date);
        // Takes the next midnight and subtracts one millisecond, so month and year ends roll over
        // correctly: 2020-12-31 goes through 2021-01-01 00:00 and comes back to 2020-12-31
        // 23:59:59.999.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * 同 getFirstDateOfDay
     */
    public static Date getDayFirst(Date date) {
        return getFirstDateOfDay(date);
    }

    public static Date getFirstDateOfMonth(Date date) {
        return firstDateOfPeriod(date, 1);
    }

    public static Date getLastDateOfMonth(Date date) {
        return lastDateOfPeriod(date, 1);
    }

    public static Date getFirstDateOfSeason(Date date) {
        return firstDateOfPeriod(date, 3);
    }

    public static Date getLastDateOfSeason(Date date) {
        return lastDateOfPeriod(date, 3);
    }

    public static Date getFirstDateOfHalfYear(Date date) {
        return firstDateOfPeriod(date, 6);
    }

    public static Date getLastDateOfHalfYear(Date date) {
        return lastDateOfPeriod(date, 6);
    }

    public static Date getFirstDateOfYear(Date date) {
        return firstDateOfPeriod(date, 12);
    }

    public static Date getLastDateOfYear(Date date) {
        return lastDateOfPeriod(date, 12);
    }

    /**
     * 加减月份，月末日期按目标月的天数截取，例如 3月31日减一个月为2月28日（闰年29日）
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 当月的第几天，1-31
     */
    public static int getDayOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 月份，1-12
     */
    public static int getMonthOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, hence the +1.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * Clears the time of day in place and returns the Calendar, so callers can keep adjusting it.
     */
    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 按月数划分的期间（1月、3季、6半年、12年）的首日，期间从1月起算
     */
    private static Date firstDateOfPeriod(Date date, int months) {
        Calendar calendar = startOfDay(date);
        int month = calendar.get(Calendar.MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // MONTH is zero-based here. For August (7) with quarters (3), the period starts at month
        // 7-7%3=6, which is July 1; half-years also give 7-7%6=6, and years give 0, January 1.
        calendar.set(Calendar.MONTH, month - month % months);
        return calendar.getTime();
    }

    private static Date lastDateOfPeriod(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstDateOfPeriod(date, months));
        // From the period's first day, adds the period length and steps back one day: July 1 plus
        // 3 months is October 1, which gives September 30 at midnight.
        calendar.add(Calendar.MONTH, months);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }
}
