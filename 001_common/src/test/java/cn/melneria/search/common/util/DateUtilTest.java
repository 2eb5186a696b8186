/*
 * Tests the week, month and year bounds from DateUtil, comparing only the day part formatted as
 * yyyy-MM-dd.
 */
package cn.melneria.search.common.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

	private static String day(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/**
	 * Calendar months count from 0, hence month - 1. The time of day stays at the current time.
	 */
	private static Calendar at(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, date);
		return c;
	}

	@Test
	public void weekRunsMondayToSundayOnEveryDay() {
		// 2026-12-14 is a Monday, 2026-12-20 a Sunday
		for (int d = 14; d <= 20; d++) {
			assertEquals("2026-12-14", day(DateUtil.getFirstDayOfWeek(at(2026, 12, d))));
			assertEquals("2026-12-20", day(DateUtil.getLastDayOfWeek(at(2026, 12, d))));
		}
	}

	@Test
	public void monthAndYearRanges() {
		Calendar now = Calendar.getInstance();
		String ym = new SimpleDateFormat("yyyy-MM").format(now.getTime());
		assertEquals(ym + "-01", day(DateUtil.getFirstDayOfThisMonth()));
		// getActualMaximum gives the last day of the current month, for example 28, 30 or 31.
		assertEquals(ym + "-" + now.getActualMaximum(Calendar.DATE), day(DateUtil.getLastDayOfThisMonth()));
		assertEquals(now.get(Calendar.YEAR) + "-01-01", day(DateUtil.getFirstDayOfThisYear()));
		assertEquals(now.get(Calendar.YEAR) + "-12-31", day(DateUtil.getLastDayOfThisYear()));
	}
}
