package com.zaltaza.cityloop.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.zaltaza.cityloop.dal.CityLoopJson;
import com.zaltaza.cityloop.dal.LoopLine;
import com.zaltaza.cityloop.dal.LoopLine.LoopResult;

import java.util.Calendar;

import org.junit.Test;

/**
 * The direction rules of LoopLine.getDirection on the service days that DateUtil gives, for a
 * loop that runs anticlockwise in the morning, clockwise in the afternoon, until 00:50.
 */
public class TimetableRulesTest {
	/**
	 * First train 6:55, last 00:50 after midnight, change-over from 12:10 to 12:15, anticlockwise
	 * before it and clockwise after.
	 */
	private final LoopLine line = new LoopLine(2, "6:55", "00:50", "12:10", "12:15",
			LoopLine.LOOP_DIRECTION_ANTICLOCKWISE, LoopLine.LOOP_DIRECTION_CLOCKWISE);
	private final CityLoopJson json = new CityLoopJson(new LoopLine[] { line }, 1, "test");

	/** A Melbourne wall-clock time; 8 December 2026 is a Tuesday. */
	static long melbourne(int day, int hour, int minute) {
		// Built in the timetable zone so the times are Melbourne's whatever the JVM's default zone
		// is.
		Calendar cal = Calendar.getInstance(DateUtil.TIMETABLE_ZONE);
		// Clears seconds and milliseconds, so the values compare exactly with getUntil.
		cal.clear();
		cal.set(2026, Calendar.DECEMBER, day, hour, minute);
		return cal.getTimeInMillis();
	}

	private void assertResult(int direction, long until, long time) {
		LoopResult result = line.getDirection(json, time);
		assertEquals(direction, result.getDirection());
		assertEquals(until, result.getUntil());
	}

	@Test
	public void aWeekdayRunsItsMorningDirectionThenChangesOverThenItsAfternoonOne() {
		// Before the first train the loop is closed until that morning's 6:55.
		assertResult(LoopLine.LOOP_DIRECTION_CLOSED, melbourne(8, 6, 55), melbourne(8, 5, 0));
		assertResult(LoopLine.LOOP_DIRECTION_ANTICLOCKWISE, melbourne(8, 12, 10), melbourne(8, 9, 0));
		assertResult(LoopLine.LOOP_DIRECTION_CHANGEOVER, melbourne(8, 12, 15), melbourne(8, 12, 12));
		// The afternoon direction lasts until the last train, 00:50 on the next calendar day.
		assertResult(LoopLine.LOOP_DIRECTION_CLOCKWISE, melbourne(9, 0, 50), melbourne(8, 17, 0));
	}

	@Test
	public void theEarlyHoursBelongToThePreviousServiceDay() {
		// Saturday 00:30 is still Friday's service, before its 00:50 last train.
		assertResult(LoopLine.LOOP_DIRECTION_CLOCKWISE, melbourne(12, 0, 50), melbourne(12, 0, 30));

		// The service day turns over at 04:00: 03:59 Saturday moves back to Friday but keeps hour
		// 3.
		Calendar beforeFour = DateUtil.getCalendarInstance(melbourne(12, 3, 59));
		DateUtil.setDayToUse(beforeFour);
		assertEquals(Calendar.FRIDAY, beforeFour.get(Calendar.DAY_OF_WEEK));
		assertEquals(3, beforeFour.get(Calendar.HOUR_OF_DAY));
		Calendar atFour = DateUtil.getCalendarInstance(melbourne(12, 4, 0));
		DateUtil.setDayToUse(atFour);
		assertEquals(Calendar.SATURDAY, atFour.get(Calendar.DAY_OF_WEEK));

		// So is the last train of the day asked for at Saturday 01:00.
		assertEquals(melbourne(12, 0, 50), line.getLastTrainOfDay(melbourne(12, 1, 0)));
	}

	@Test
	public void onAFridayServiceRunsUntilFridaysOwnLaterLastTrain() {
		// Friday 11th at 23:30 is past the weekday 23:00 last train, yet Friday's own 00:30 still
		// applies.
		LoopLine friday = new Gson().fromJson("{\"weekdayFirstTrain\": \"6:00\", \"weekdayLastTrain\": \"23:00\","
				+ " \"fridayLastTrain\": \"00:30\", \"weekdayPMdirection\": 1}", LoopLine.class);
		LoopResult result = friday.getDirection(json, melbourne(11, 23, 30));
		assertEquals(LoopLine.LOOP_DIRECTION_CLOCKWISE, result.getDirection());
		assertEquals(melbourne(12, 0, 30), result.getUntil());
	}

	@Test
	public void afterFridaysLastTrainNightTrainsRunUntilSaturdaysFirst() {
		// Saturday 01:30 is after Friday's 00:50 last train; night trains run direct until
		// Saturday's 6:55 first train.
		assertResult(LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN, melbourne(12, 6, 55), melbourne(12, 1, 30));
	}

	@Test
	public void afterAWeekdaysLastTrainTheLoopIsClosedUntilTomorrowsFirst() {
		// Wednesday 01:30 is Tuesday's service, after its 00:50 last train.
		assertResult(LoopLine.LOOP_DIRECTION_CLOSED, melbourne(9, 6, 55), melbourne(9, 1, 30));
	}
}
