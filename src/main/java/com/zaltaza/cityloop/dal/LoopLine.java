/*
 * Models one line's daily schedule, stored as time-of-day strings, and turns an epoch time into
 * the direction in force and the epoch time it lasts until. getDirection and getDescription each
 * build a Calendar from the time and pass it through DateUtil.setDayToUse. They then let the
 * parent CityLoopJson swap in a holiday weekday and compare the time against per-day boundaries
 * from the get...Train helpers. Those helpers place a stored string on the given day, and push
 * late last-train times past midnight onto the next day. Results come back in a LoopResult, and
 * the whole object serializes to JSON through Gson.
 */
package com.zaltaza.cityloop.dal;

import android.content.Context;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltaza.cityloop.R;
import com.zaltaza.cityloop.util.DateUtil;

import java.util.Calendar;

public class LoopLine {
	/**
	 * Direction codes carried by LoopResult: CHANGEOVER covers the gap between the last AM and
	 * first PM trains, DIRECT and DIRECT_NIGHTTRAIN cover late and early weekend services, and
	 * CLOSED marks no service.
	 */
	public static final int LOOP_DIRECTION_CHANGEOVER = 0;
	public static final int LOOP_DIRECTION_CLOCKWISE = 1;
	public static final int LOOP_DIRECTION_ANTICLOCKWISE = 2;
	public static final int LOOP_DIRECTION_DIRECT = 3;
	public static final int LOOP_DIRECTION_DIRECT_NIGHTTRAIN = 4;
	public static final int LOOP_DIRECTION_CLOSED = -1;

	/**
	 * DateUtil.setTimeStringOnCalendar places these strings onto a day; last-train values may fall
	 * after midnight, see getWeekdayLastTrain.
	 */
	private String weekdayFirstTrain;
	private String weekdayLastTrain;
	private String fridayLastTrain;
	/**
	 * Starts true and no constructor changes it; when false, getDirection reports CLOSED where
	 * night or direct service would run, and getDescription skips the night-train text.
	 */
	private boolean weekendNightTrain=true;
	/**
	 * Optional; when null, getFridayLastBeforeNightTrain falls back to the Friday last train,
	 * which leaves no DIRECT window between the two.
	 */
	private String fridayLastBeforeNightTrain;
	private String saturdayFirstTrain;
	private String saturdayLastTrain;
	private String saturdayLastBeforeNightTrain;
	private String sundayFirstTrain;
	private String sundayLastTrain;

	/**
	 * Gson can build instances through this no-argument constructor, so JSON lacking the four
	 * AM/PM split times gets "12:00" for each. Last AM and first PM then coincide, and
	 * getDirection never reports CHANGEOVER.
	 */
	private LoopLine() {
		weekdayFirstPMTrain="12:00";
		weekdayLastAMTrain="12:00";
		weekendFirstPMTrain="12:00";
		weekendLastAMTrain="12:00";
	}

	/**
	 * Sets only the four direction codes; every time string stays null and lineId stays 0.
	 */
	@Deprecated
	public LoopLine(int weekdayAM, int weekdayPM, int weekendAM, int weekendPM) {
		super();
		this.weekdayAMdirection = weekdayAM;
		this.weekdayPMdirection = weekdayPM;
		this.weekendAMdirection = weekendAM;
		this.weekendPMdirection = weekendPM;
	}

	/**
	 * Builds a line that runs the weekday timetable every day: Friday, Saturday, Sunday and
	 * weekend times and directions are copied from the weekday arguments. The two
	 * last-before-night-train times stay null and fall back through their getters.
	 */
	public LoopLine(int lineId,String weekdayFirstTrain,String weekdayLastTrain,String weekdayLastAMTrain,String weekdayFirstPMTrain,
			int weekDayAMDirection, int weekDayPMDirection) {
		this.lineId=lineId;
		this.weekdayFirstTrain=weekdayFirstTrain;
		this.weekdayLastTrain=weekdayLastTrain;
		this.weekdayLastAMTrain=weekdayLastAMTrain;
		this.weekdayFirstPMTrain=weekdayFirstPMTrain;
		
		this.weekdayAMdirection = weekDayAMDirection;
		this.weekdayPMdirection = weekDayPMDirection;
		this.weekendAMdirection = weekDayAMDirection;
		this.weekendPMdirection= weekDayPMDirection;
		this.fridayLastTrain=weekdayLastTrain;
		this.saturdayFirstTrain=weekdayFirstTrain;
		this.saturdayLastTrain=weekdayLastTrain;
		this.sundayFirstTrain=weekdayFirstTrain;
		this.sundayLastTrain=weekdayLastTrain;
		this.weekendLastAMTrain=weekdayLastAMTrain;
		this.weekendFirstPMTrain=weekdayFirstPMTrain;	
	}
	private String weekdayFirstPMTrain;

	private String weekdayLastAMTrain;
	private int weekdayAMdirection;
	private int weekdayPMdirection;

	private int weekendAMdirection;
	private int weekendPMdirection;

	/**
	 * Matched against CityLoopJson line constants in getLinesAsArray.
	 */
	private int lineId;
	private String name;

	private String weekendLastAMTrain;
	private String weekendFirstPMTrain;
	/**
	 * Texts picked by getDescription according to the day and night-train windows.
	 */
	private String weekdayDescription;

	private String weekendDescription;
	private String nightTrainDescription;


	public String toJson() {
		// serializeNulls keeps null fields, such as an unset fridayLastBeforeNightTrain, in the
		// output as JSON nulls.
		Gson gson=new GsonBuilder().serializeNulls().create();		
		return gson.toJson(this);
	}

	public int getLineId() {
		return lineId;
	}
	public String getLineName() {
		return name;
	}
	/**
	 * Picks the resource array of line names for lineId; only the Northern and other groups switch
	 * to a weekend array on Saturday or Sunday, and holidays are not consulted here. An unmatched
	 * lineId yields the one-entry array {"Unknown"}.
	 */
	public String[] getLinesAsArray(Context c,long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setDayToUse(cal);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		boolean isWeekend = day==Calendar.SATURDAY || day == Calendar.SUNDAY;
		String[] lineNames=null;
		switch(lineId) {
		case CityLoopJson.CLIFTON_HILL: lineNames=c.getResources().getStringArray(R.array.clifton_hill_lines);break;
		case CityLoopJson.CAUFIELD: lineNames=c.getResources().getStringArray(R.array.caufield_lines);break;
		case CityLoopJson.NORTHERN: lineNames=c.getResources().getStringArray(isWeekend ? R.array.northern_lines_weekend : R.array.northern_lines);break;
		case CityLoopJson.BURNLEY: lineNames=c.getResources().getStringArray(R.array.burnley_lines);break;
		case CityLoopJson.OTHERS: lineNames=c.getResources().getStringArray(isWeekend ? R.array.other_lines_weekend : R.array.other_lines);break;
		default: lineNames=new String[]{"Unknown"};break;
		}
		return lineNames;
	}
	
	/**
	 * Uses the same holiday substitution as getDirection. With night trains on, these times give
	 * nightTrainDescription: Friday after the Friday last train, Saturday before its first or
	 * after its last train, and Sunday before its first train. Other times fall through to the
	 * weekend or weekday text, so a holiday mapped to Sunday reads as a weekend.
	 */
	public String getDescription(CityLoopJson parentJson, long time) {
		Calendar cal=DateUtil.getCalendarInstance(time);
		DateUtil.setDayToUse(cal);
		int day = cal.get(Calendar.DAY_OF_WEEK);
		// A positive result replaces the weekday, so the holiday follows that day's timetable.
		int holiday = parentJson.isPublicHoliday(cal.getTimeInMillis());
		if (holiday>0)
			day=holiday;
		
		
		if(weekendNightTrain) {
			if(day==Calendar.FRIDAY) //Friday
				return time > getFridayLastTrain(cal.getTimeInMillis()) ? nightTrainDescription :weekdayDescription;
			if(day==Calendar.SATURDAY) //Saturday
				return time < getSaturdayFirstTrain(cal.getTimeInMillis()) ? nightTrainDescription :
					time > getSaturdayLastTrain(cal.getTimeInMillis()) ? nightTrainDescription :weekendDescription;
			if(day==Calendar.SUNDAY) //Sunday
				return time < getSundayFirstTrain(cal.getTimeInMillis()) ? nightTrainDescription :weekendDescription;
		}
		boolean isWeekend = day==Calendar.SATURDAY || day == Calendar.SUNDAY;
		return isWeekend ? weekendDescription : weekdayDescription;

	}

	/**
	 * Walks the day's boundaries in order: before the first train, the AM window, the changeover
	 * gap, the PM window, then after the last train. Each branch returns a LoopResult whose until
	 * is the next boundary. setTomorrow is used where that boundary is the next day's first train,
	 * which is computed on today's date and moved forward a day.
	 */
	public LoopResult getDirection(CityLoopJson parentJson,long time) {
		Calendar cal=DateUtil.getCalendarInstance(time);
		DateUtil.setDayToUse(cal);

		int day = cal.get(Calendar.DAY_OF_WEEK);
		// isPublicHoliday must give a Calendar DAY_OF_WEEK value, or 0 or less; any other positive
		// value reaches the default branch and throws.
		int holiday = parentJson.isPublicHoliday(cal.getTimeInMillis());
		if (holiday>0)
			day=holiday;
		
		LoopResult result=new LoopResult();

		
		switch(day) {
		case Calendar.SUNDAY: //Sunday
			// Saturday and Sunday share the weekend split times; the checks are ordered so each
			// later test only sees times past the earlier boundary.
			if(time<getWeekendLastAMTrain(cal.getTimeInMillis())) {
				if(time<getSundayFirstTrain(cal.getTimeInMillis())) {
					// Before the first train, the night train runs until it unless weekend night
					// trains are off.
					return result.setToday(!weekendNightTrain ? LOOP_DIRECTION_CLOSED : LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN, getSundayFirstTrain(cal.getTimeInMillis()));
				}
				return result.setToday(weekendAMdirection, getWeekendLastAMTrain(cal.getTimeInMillis()));
			}
			if(time<getWeekendFirstPMTrain(cal.getTimeInMillis())) {
				return result.setToday(LOOP_DIRECTION_CHANGEOVER, getWeekendFirstPMTrain(cal.getTimeInMillis()));
			}
			// After Sunday's last train, the next opening is the weekday first train.
			if(time>getSundayLastTrain(cal.getTimeInMillis())) {
				return result.setTomorrow(LOOP_DIRECTION_CLOSED, getWeekdayFirstTrain(cal.getTimeInMillis()));
			}
			return result.setToday(weekendPMdirection, getSundayLastTrain(cal.getTimeInMillis()));
		case Calendar.MONDAY:case Calendar.TUESDAY: case Calendar.WEDNESDAY: case Calendar.THURSDAY: case Calendar.FRIDAY: //weekdays
			if(time<getWeekdayLastAMTrain(cal.getTimeInMillis())) {
				if(time<getWeekdayFirstTrain(cal.getTimeInMillis())) {
					return result.setToday(LOOP_DIRECTION_CLOSED, getWeekdayFirstTrain(cal.getTimeInMillis()));
				}
				return result.setToday(weekdayAMdirection, getWeekdayLastAMTrain(cal.getTimeInMillis()));
			}
			// Example: with weekdayLastAMTrain "09:30" and weekdayFirstPMTrain "10:00", a time of
			// 09:45 fails the AM test, passes this one, and returns CHANGEOVER until 10:00 today.
			if(time<getWeekdayFirstPMTrain(cal.getTimeInMillis())) {
				return result.setToday(LOOP_DIRECTION_CHANGEOVER, getWeekdayFirstPMTrain(cal.getTimeInMillis()));
			}
			// Past the Friday last train there are three outcomes. Without night trains it is
			// CLOSED until Saturday's first train. Otherwise it is DIRECT until
			// fridayLastBeforeNightTrain, then the night train until Saturday's first train.
			if(day==Calendar.FRIDAY  &&time>getFridayLastTrain(cal.getTimeInMillis())) {
				if(!weekendNightTrain) {
					return result.setTomorrow(LOOP_DIRECTION_CLOSED, getSaturdayFirstTrain(cal.getTimeInMillis()));
				}
				if (time>getFridayLastBeforeNightTrain(cal.getTimeInMillis())) {
					return result.setTomorrow(LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN, getSaturdayFirstTrain(cal.getTimeInMillis()));					
				}
				else
					return result.setToday(LoopLine.LOOP_DIRECTION_DIRECT, getFridayLastBeforeNightTrain(cal.getTimeInMillis()));
			}
			// The day check keeps Friday, handled above, out of this plain weekday close.
			if(day!=Calendar.FRIDAY && time>getWeekdayLastTrain(cal.getTimeInMillis())) {
				return result.setTomorrow(LOOP_DIRECTION_CLOSED, getWeekdayFirstTrain(cal.getTimeInMillis()));
			}
			// Friday's PM window ends at the Friday last train rather than the weekday one.
			return result.setToday(weekdayPMdirection,day==Calendar.FRIDAY?getFridayLastTrain(cal.getTimeInMillis()):getWeekdayLastTrain(cal.getTimeInMillis()));
		case Calendar.SATURDAY: //Saturday
			if(time<getWeekendLastAMTrain(cal.getTimeInMillis())) {
				if(time<getSaturdayFirstTrain(cal.getTimeInMillis())) {
					return result.setToday(!weekendNightTrain ? LOOP_DIRECTION_CLOSED : LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN, getSaturdayFirstTrain(cal.getTimeInMillis()));
				}
				return result.setToday(weekendAMdirection, getWeekendLastAMTrain(cal.getTimeInMillis()));
			}
			if(time<getWeekendFirstPMTrain(cal.getTimeInMillis())) {
				return result.setToday(LOOP_DIRECTION_CHANGEOVER, getWeekendFirstPMTrain(cal.getTimeInMillis()));
			}
			// Saturday late service follows the Friday pattern, with Sunday's first train as the
			// next opening.
			if(time>getSaturdayLastTrain(cal.getTimeInMillis())) {
				if(!weekendNightTrain) {
					return result.setTomorrow(LOOP_DIRECTION_CLOSED, getSundayFirstTrain(cal.getTimeInMillis()));
				}
				if (time>getSaturdayLastBeforeNightTrain(cal.getTimeInMillis())) {
					return result.setTomorrow(LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN, getSundayFirstTrain(cal.getTimeInMillis()));					
				}
				else
					return result.setToday(LoopLine.LOOP_DIRECTION_DIRECT, getSaturdayLastBeforeNightTrain(cal.getTimeInMillis()));
			}
			return result.setToday(weekendPMdirection, getSaturdayLastTrain(cal.getTimeInMillis()));
		// Only reached when a holiday lookup returns a positive value outside Calendar's weekdays.
		default: throw new RuntimeException("Unknown day "+day);		
		}
	}

	/**
	 * Unlike getLastTrainOfDay, reads the raw weekday of utcTime with no DateUtil.setDayToUse call
	 * and no holiday lookup; Friday shares the weekday first train.
	 */
	public long getFirstTrainOfDay (long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);

		switch(cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: utcTime=getSundayFirstTrain(utcTime);break;
		case Calendar.MONDAY:case Calendar.TUESDAY: case Calendar.WEDNESDAY: case Calendar.THURSDAY: case Calendar.FRIDAY:  
			utcTime=getWeekdayFirstTrain(utcTime);break;
		case Calendar.SATURDAY: utcTime=getSaturdayFirstTrain(utcTime);break;	
		}
		return utcTime;
	}

	/**
	 * Reads the weekday after DateUtil.setDayToUse, and Friday uses its own last train.
	 */
	public long getLastTrainOfDay (long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);

		DateUtil.setDayToUse(cal);
		switch(cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY: utcTime=getSundayLastTrain(cal.getTimeInMillis());break;
		case Calendar.MONDAY:case Calendar.TUESDAY: case Calendar.WEDNESDAY: case Calendar.THURSDAY:   
			utcTime=getWeekdayLastTrain(cal.getTimeInMillis());break;
		case Calendar.FRIDAY:
			utcTime=getFridayLastTrain(cal.getTimeInMillis());break;
		case Calendar.SATURDAY: utcTime=getSaturdayLastTrain(cal.getTimeInMillis());break;	
		}
		return utcTime;
	}

	// Utility methods to get epoch times of various scheduled plans for the day.
	public long getWeekdayLastAMTrain(long utcTime) {
		// Like the other first-train and split-time getters, keeps the date of utcTime with no
		// rollover past midnight.
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, weekdayLastAMTrain);
		return cal
				.getTimeInMillis();
	}

	public long getWeekdayFirstPMTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, weekdayFirstPMTrain);
		return cal
				.getTimeInMillis();
	}

	public long getWeekendLastAMTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, weekendLastAMTrain);
		// Prints the computed time to standard output on every call.
		System.out.println("weekendlastAM: "+cal.getTime().toLocaleString());
		return cal
				.getTimeInMillis();
	}

	public long getWeekendFirstPMTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, weekendFirstPMTrain);
		return cal
				.getTimeInMillis();
	}

	public long getWeekdayFirstTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, weekdayFirstTrain);
		return cal
				.getTimeInMillis();
	}
	public long getSaturdayFirstTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, saturdayFirstTrain);
		return cal
				.getTimeInMillis();
	}
	public long getSundayFirstTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		cal = DateUtil.setTimeStringOnCalendar(cal, sundayFirstTrain);
		return cal
				.getTimeInMillis();
	}

	/**
	 * A last-train time whose hour is below DateUtil.SERVICE_DAY_START_HOUR is moved one day
	 * forward, so it stays after the day's earlier boundaries. Example: if that hour were 3,
	 * "00:45" on a Monday would become 00:45 on Tuesday. The other last-train getters below apply
	 * the same rule.
	 */
	public long getWeekdayLastTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, weekdayLastTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}
	public long getFridayLastTrain(long utcTime) {
		// Null falls back to the weekday last train, so lines without a Friday time close at the
		// usual weekday time.
		if(fridayLastTrain==null)
			return getWeekdayLastTrain(utcTime);
		
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, fridayLastTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}
	public long getFridayLastBeforeNightTrain(long utcTime) {
		// Null falls back to the Friday last train, chaining on to the weekday last train when
		// that is null too.
		if(fridayLastBeforeNightTrain==null)
			return getFridayLastTrain(utcTime);
		
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, fridayLastBeforeNightTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}

	public long getSaturdayLastTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, saturdayLastTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}
	public long getSaturdayLastBeforeNightTrain(long utcTime) {
		// Null falls back to the Saturday last train, leaving no DIRECT window on Saturday night.
		if(saturdayLastBeforeNightTrain==null)
			return getSaturdayLastTrain(utcTime);
		
		Calendar cal=DateUtil.getCalendarInstance(utcTime);
		DateUtil.setTimeStringOnCalendar(cal, saturdayLastBeforeNightTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}

	public long getSundayLastTrain(long utcTime) {
		Calendar cal=DateUtil.getCalendarInstance(utcTime);

		DateUtil.setTimeStringOnCalendar(cal, sundayLastTrain);
		if (cal.get(Calendar.HOUR_OF_DAY)<DateUtil.SERVICE_DAY_START_HOUR) {
			cal.add(Calendar.DAY_OF_YEAR,1);
		}
		return cal
				.getTimeInMillis();
	}

	 /**
	  * Fixed one-day offset that LoopResult.setTomorrow adds.
	  */
	 static final long dayInMilis = DateUtils.DAY_IN_MILLIS;

	/**
	 * Mutable pair of a direction code and an epoch end time; each getDirection call fills a fresh
	 * instance through one setter and returns it.
	 */
	public static class LoopResult {
		private int direction;
		private long until;

		LoopResult setToday(int direction,long until) {
			this.direction=direction;
			this.until=until;
			return this;
		}
		/**
		 * Adds dayInMilis to an end time computed on today's date, turning it into the same clock
		 * time on the following day.
		 */
		LoopResult setTomorrow(int direction,long until) {
			this.direction=direction;
			this.until=dayInMilis+until;
			return this;
		}		
		public int getDirection() {
			return direction;
		}
		public long getUntil() {
			return until;
		}
		/**
		 * Renders the end time relative to the current clock at minute resolution, after the
		 * direction word.
		 */
		public String toString() {
			return getDirectionStr() + " until " +
					DateUtils.getRelativeTimeSpanString(until, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
		}

		public String getDirectionStr() {
			String directionStr;
			
			// LOOP_DIRECTION_CLOSED, or any other value, shows as "no service".
			switch(direction) {
			case LOOP_DIRECTION_CHANGEOVER: directionStr="changeover"; break;
			case LOOP_DIRECTION_CLOCKWISE: directionStr="clockwise"; break;
			case LOOP_DIRECTION_ANTICLOCKWISE: directionStr="anticlockwise"; break;
			case LOOP_DIRECTION_DIRECT: directionStr="direct"; break;
			case LoopLine.LOOP_DIRECTION_DIRECT_NIGHTTRAIN: directionStr="night train"; break;
			default: directionStr="no service"; break;
			
			}
			return directionStr;		}

	}


}
