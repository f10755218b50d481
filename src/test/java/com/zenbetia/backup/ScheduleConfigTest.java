/*
 * Checks ScheduleConfig.isMatchSchedule against the clock for the daily, weekly and monthly types,
 * building each config from a type, a day list and an HH:mm time.
 */
package com.zenbetia.backup;

import static com.zenbetia.TestJobs.awaitSecondsLeftInMinute;
import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class ScheduleConfigTest {
	private static boolean matches(int iType, String strDays, String strTime) {
		ScheduleConfig config = new ScheduleConfig();
		config.setType(iType);
		config.setDaySeqs(strDays);
		config.setTime(strTime);
		return config.isMatchSchedule();
	}

	@Test
	public void matchesDailyWeeklyAndMonthly() throws Exception {
		// Each check reads the clock again, so with under 3 seconds left the test waits into the
		// next minute to keep strNow current.
		awaitSecondsLeftInMinute(3);
		Calendar today = Calendar.getInstance();
		String strNow = new SimpleDateFormat("HH:mm").format(new Date());
		// A time that is surely not now: 00:00, or 12:00 when the hour is 00.
		String strOther = strNow.startsWith("00") ? "12:00" : "00:00";
		int iDayOfMonth = today.get(Calendar.DAY_OF_MONTH);
		int iDayOfWeek = today.get(Calendar.DAY_OF_WEEK);

		// Tomorrow's weekday in Calendar's 1 to 7 numbering, e.g. Saturday, which is 7, gives 1.
		String strOtherWeekDay = "" + (iDayOfWeek % 7 + 1);
		// A day past the month's end, e.g. 31 in a 30-day month; it is expected to match today at
		// the current time but not at another time.
		String strPastLastDay = "" + (today.getActualMaximum(Calendar.DAY_OF_MONTH) + 1);

		assertTrue(matches(ScheduleConfig.DAILY, "0", strNow));
		assertFalse(matches(ScheduleConfig.DAILY, "0", strOther));

		assertTrue(matches(ScheduleConfig.WEEKLY, strOtherWeekDay + "," + iDayOfWeek, strNow));
		assertFalse(matches(ScheduleConfig.WEEKLY, strOtherWeekDay, strNow));

		assertTrue(matches(ScheduleConfig.MONTHLY, "" + iDayOfMonth, strNow));
		assertFalse(matches(ScheduleConfig.MONTHLY, iDayOfMonth == 1 ? "2" : "1", strNow));
		assertTrue(matches(ScheduleConfig.MONTHLY, strPastLastDay, strNow));
		assertFalse(matches(ScheduleConfig.MONTHLY, strPastLastDay, strOther));
	}
}
