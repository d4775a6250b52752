package com.zaltaza.cityloop.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dates of the timetable, which runs on Melbourne time whatever the device's zone.
 */
public class DateUtil {
	/**
	 * A fixed zone keeps service dates the same on a device set to any other zone.
	 */
	public static final TimeZone TIMETABLE_ZONE = TimeZone.getTimeZone("Australia/Melbourne");

	/**
	 * Trains before this hour belong to the previous day's service.
	 */
	public static final int SERVICE_DAY_START_HOUR = 4;

	public static Calendar getCalendarInstance(long utcTime) {
		Calendar cal = Calendar.getInstance(TIMETABLE_ZONE);
		cal.setTimeInMillis(utcTime);
		return cal;
	}

	/**
	 * Moves a time before 04:00 back one day, onto the service day that it belongs to; the time of
	 * day stays.
	 */
	public static void setDayToUse(Calendar cal) {
		// 03:59 on a Tuesday becomes Monday 03:59, and 04:00 stays Tuesday. Adding to DAY_OF_YEAR
		// rolls the year too, so 1 January 01:00 becomes 31 December.
		if (cal.get(Calendar.HOUR_OF_DAY) < SERVICE_DAY_START_HOUR)
			cal.add(Calendar.DAY_OF_YEAR, -1);
	}

	/**
	 * Sets an "H:mm" or "HH:mm" time on the calendar's own day, to the minute.
	 */
	public static Calendar setTimeStringOnCalendar(Calendar cal, String time) {
		// Only the first two parts are read, so a seconds field is ignored. With no colon,
		// parts[1] is out of range, and non-digits throw NumberFormatException.
		String[] parts = time.split(":");
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
		cal.set(Calendar.MINUTE, Integer.parseInt(parts[1].trim()));
		// Seconds and milliseconds are cleared so that equal times compare equal to the
		// millisecond.
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}
}
