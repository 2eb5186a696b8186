/*
 * Checks that DateUtil's bounds for this week fall on a Sunday and on the Saturday six days later,
 * and that they enclose today. The comparison uses calendar days only.
 */
package cn.melneria.search.ks.admin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class DateUtilTest {

	/**
	 * Truncates a date to midnight in the default time zone, so the week bounds and today compare
	 * by day whatever their time of day.
	 */
	private static Calendar day(Date d) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** This week runs from its Sunday to its Saturday, seven days holding today, whatever today is. */
	@Test
	public void thisWeekIsSevenDaysFromSundayHoldingToday() {
		Calendar first = day(DateUtil.getFirstDayOfThisWeek());
		Calendar last = day(DateUtil.getLastDayOfThisWeek());
		Calendar today = day(new Date());
		assertEquals(Calendar.SUNDAY, first.get(Calendar.DAY_OF_WEEK));
		assertEquals(Calendar.SATURDAY, last.get(Calendar.DAY_OF_WEEK));
		first.add(Calendar.DATE, 6);
		assertEquals(last.getTime(), first.getTime());
		first.add(Calendar.DATE, -6);
		assertTrue(!today.before(first) && !today.after(last));
	}
}
