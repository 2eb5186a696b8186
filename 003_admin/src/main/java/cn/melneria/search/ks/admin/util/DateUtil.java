/*
 * Static helpers return yesterday or the first and last day of the current week, month and year.
 * Each works on a fresh Calendar in the default time zone and locale. Only date fields change, so
 * every result keeps the current time of day.
 */
package cn.melneria.search.ks.admin.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间类
 */
public class DateUtil {
    /**
     * 昨日
     */
    public static Date getYesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    /**
     * 本周第一天
     */
    public static Date getFirstDayOfThisWeek() {
        Calendar calendar = Calendar.getInstance();
        // Weeks run Sunday to Saturday here whatever the locale's first day. A day number at or
        // below 0 rolls back under the lenient Calendar: Tuesday the 2nd gives 2 - 2 = 0, the
        // previous month's last day.
        int todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // 往前推 todayOfWeek - 1 天，到本周日
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - (todayOfWeek - Calendar.SUNDAY));
        return calendar.getTime();
    }

    /**
     * 本周最后一天
     */
    public static Date getLastDayOfThisWeek() {
        Calendar calendar = Calendar.getInstance();
        int todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // Saturday is 7, so a Wednesday (4) adds 3 days, and a sum past month end rolls into the
        // next month.
        int more = Calendar.SATURDAY - todayOfWeek;
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) + more);
        return calendar.getTime();
    }

    /**
     * 本月第一天
     */
    public static Date getFirstDayOfThisMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, Calendar.getInstance().getMinimum(Calendar.DATE));
        return calendar.getTime();
    }

    /**
     * 本月最后一天
     */
    public static Date getLastDayOfThisMonth() {
        Calendar calendar = Calendar.getInstance();
        // This follows the current month's length, for example 29 for February in a leap year.
        calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
        return calendar.getTime();
    }

    /**
     * 本年第一天
     */
    public static Date getFirstDayOfThisYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        return calendar.getTime();
    }

    /**
     * 本年最后一天
     */
    public static Date getLastDayOfThisYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        // December always has 31 days, so a fixed 31 is its last day.
        calendar.set(Calendar.DATE, 31);
        return calendar.getTime();
    }
}
