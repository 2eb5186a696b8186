/*
 * Computes dates relative to today: yesterday, and the first or last day of the current
 * Monday-to-Sunday week, month and year, each keeping the current time of day.
 */
package cn.melneria.search.common.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtil {
	/**
	 * 获得昨天日期
	 * 
	 * @return
	 */
	public static Date getYesterday() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		return c.getTime();
	}

	/**
	 * 获取本周一的日期
	 * 
	 * @return
	 */
	public static Date getFirstDayOfThisWeek() {
		return getFirstDayOfWeek(Calendar.getInstance());
	}

	static Date getFirstDayOfWeek(Calendar c) {
		// Maps Monday..Sunday to 1..7. Wednesday gives 3, so less is 2 and the date moves
		// back to Monday.
		int todayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

		int less = todayOfWeek - 1;
		// Calendar is lenient by default, so a day of zero or less rolls back into the previous
		// month.
		c.set(Calendar.DATE, c.get(Calendar.DATE) - less);
		return c.getTime();
	}

	/**
	 * 获取本周日的日期
	 * 
	 * @return
	 */
	public static Date getLastDayOfThisWeek() {
		return getLastDayOfWeek(Calendar.getInstance());
	}

	static Date getLastDayOfWeek(Calendar c) {
		int todayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;

		// Sunday maps to 7 and does not move; Wednesday maps to 3 and moves forward 4 days.
		int more = 7 - todayOfWeek;
		c.set(Calendar.DATE, c.get(Calendar.DATE) + more);
		return c.getTime();
	}

	/**
	 * 获取本月第一天的日期
	 * 
	 * @return
	 */
	public static Date getFirstDayOfThisMonth() {
		Calendar c = Calendar.getInstance();
		// getMinimum(DATE) is 1, the first day of any month.
		c.set(Calendar.DATE, Calendar.getInstance()
				.getMinimum(Calendar.DATE));
		return c.getTime();
	}

	/**
	 * 获取本月最后一天的日期
	 * 
	 * @return
	 */
	public static Date getLastDayOfThisMonth() {
		Calendar c = Calendar.getInstance();
		// getActualMaximum follows the length of this month, such as 28 or 29 for February.
		c.set(Calendar.DATE, c.getActualMaximum(Calendar.DATE));
		return c.getTime();
	}

	/**
	 * 获取本年的第一天的日期
	 * 
	 * @return
	 */
	public static Date getFirstDayOfThisYear() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 1);
		c.set(Calendar.MONTH, Calendar.JANUARY);
		return c.getTime();
	}

	/**
	 * 获取本年最后一天的日期
	 * 
	 * @return
	 */
	public static Date getLastDayOfThisYear() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.MONTH, Calendar.DECEMBER);
		// December has 31 days, so the fixed day is the last day of the year.
		c.set(Calendar.DATE, 31);
		return c.getTime();
	}

}
