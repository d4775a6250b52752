package com.zaltaza.cityloop.dal;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zaltaza.cityloop.util.DateUtil;
import com.zaltaza.cityloop.util.UIUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CityLoopJson {
	public static final String DATE_FORMAT="dd-MM-yyyy";
	
	public final static int CLIFTON_HILL=1;
	public final static int CAUFIELD=2;
	public final static int NORTHERN=3;
	public final static int BURNLEY=4;
	public final static int OTHERS=5;
	
	private List<LoopLine> loopLines;
	private List<LoopLine> nextLoopLines;
	private String changeoverDate;
	private List<String> publicHolidaySaturdays;
	private List<String> publicHolidaySundays;
	private List<String> publicHolidaySaturdaysMsg;
	private List<String> publicHolidaySundaysMsg;
	private SimpleDateFormat mDateFormat;
	private int versionCode;
	private String versionName;
	private List<NotificationMessage> messages;
	private String scrapeUrl;
	private String healthboardLineIdsUrl;
	
	public CityLoopJson(LoopLine[] l, int versionCode,String versionName){
		init();
		this.loopLines=new ArrayList<LoopLine>(Arrays.asList(l));
		this.versionCode=versionCode;
		this.versionName=versionName;
	}
	
	/* Must also be called after GSON reconstruction, since the date format is not part of the json */
	void init(){
		mDateFormat=new SimpleDateFormat(DATE_FORMAT,Locale.US);
	}
		

	/**
	 * Outputs contents of Json using pretty print
	 */
	public String toJson(){
		Gson g = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
		return g.toJson(this);
	}

	
	
	public List<NotificationMessage> getMessages() {
		if(messages==null){
			messages=new ArrayList<NotificationMessage>();
		}
		return messages;
	}
	

	public NotificationMessage getMessage(int id){
		for (NotificationMessage m:getMessages()){
			if (m.getId()==id){
				return m;
			}
		}
		return null;
	}
	
	/**
	 * Returns the next loop lines once the changeover date has passed, otherwise the current loop lines
	 */
	public List<LoopLine> getAllLines(long utcTime){
		if (UIUtil.isNullOrEmpty(changeoverDate) || UIUtil.isNullOrEmpty(nextLoopLines)){
			return loopLines;
		}
		else{ //We have next loop line info
			/*
			 * We want to use 'next next' loop data if the user has specified a date AND we are now on or past that date
			 * We check taking into account the day to use
			 */
			Calendar cal=DateUtil.getCalendarInstance(utcTime); 
			DateUtil.setDayToUse(cal);
			long adjustedTimeToUse=cal.getTimeInMillis();
			// The format takes the adjusted calendar, so the changeover date is read in the same
			// zone as the adjusted time.
			mDateFormat.setCalendar(cal);
			try {
				Date date=mDateFormat.parse(changeoverDate);
				// The changeover date parses to midnight at the start of that day, so the next
				// lines apply from any moment after it. An unparseable date falls back to the
				// current lines.
				if (adjustedTimeToUse>date.getTime()){
					return nextLoopLines;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return loopLines;
		}
	}
		
	/**
	 * Returns Calendar.SUNDAY or Calendar.SATURDAY if it's a public holiday date, otherwise -1
	 * @param utcAdjustedForDay
	 */
	public int isPublicHoliday(long utcAdjustedForDay){
		int ret=-1;
		Calendar calNow=DateUtil.getCalendarInstance(utcAdjustedForDay); 
		// When both holiday lists are absent no date can match, so -1 comes back without
		// formatting.
		if (publicHolidaySaturdays==null  && publicHolidaySundays==null){
			return ret;
		}

		mDateFormat.setCalendar(calNow);

		String dateStrNow=mDateFormat.format(calNow.getTime());
		Log.d("CityLoopJson","Now: "+dateStrNow);
		// The Saturday list is checked first, so a date listed in both lists counts as a Saturday.
		if (publicHolidaySaturdays!=null && publicHolidaySaturdays.contains(dateStrNow)){
			Log.d("CityLoopJson","It's a public holiday Saturday");
			ret=Calendar.SATURDAY;
		}
		else if (publicHolidaySundays!=null && publicHolidaySundays.contains(dateStrNow)){
			Log.d("CityLoopJson","It's a public holiday Sunday");
			ret=Calendar.SUNDAY;
		}
		return ret;
	}
	
	/**
	 * Returns a string message for a public holiday date (if not applicable return null)
	 * @param utcAdjustedForDay
	 */
	public String getPublicHolidayDescription(long utcAdjustedForDay){
		String ret =null;
		Calendar calNow=DateUtil.getCalendarInstance(utcAdjustedForDay); 
		mDateFormat.setCalendar(calNow);

		String dateStrNow=mDateFormat.format(calNow.getTime());
		// Each message list must line up by index with its date list and be at least as long, or
		// the get throws.
		if (publicHolidaySaturdays!=null && publicHolidaySaturdays.indexOf(dateStrNow)>=0){
			ret=publicHolidaySaturdaysMsg.get(publicHolidaySaturdays.indexOf(dateStrNow));
		}
		else if (publicHolidaySundays!=null && publicHolidaySundays.indexOf(dateStrNow)>=0){
			ret=publicHolidaySundaysMsg.get(publicHolidaySundays.indexOf(dateStrNow));
		}
		return ret;

	}
	
	/**
	 * Returns the time when the next update needs to occur,
	 * which is the minimum end time of all loops
	 */
	public long getTimeOfNextUpdate(long utcTime){
		// With no lines this stays Long.MAX_VALUE, which means no update is ever due.
		long ret=Long.MAX_VALUE;
		for (LoopLine l:getAllLines(utcTime)){
			LoopLine.LoopResult d=l.getDirection(this, utcTime);		
			ret=Math.min(ret, d.getUntil());
		}
		return ret;
	}
	
	
	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}
	
	public String getScrapeUrl() {
		return scrapeUrl;
	}
	
	public String getHealthboardLineIdsUrl() {
		return healthboardLineIdsUrl;
	}

	public List<LoopLine> getLoopLines(long utcTime) {
		// Only the first four lines are returned; a list shorter than four throws
		// IndexOutOfBoundsException.
		return getAllLines(utcTime).subList(0, 4);
	}

	
	
}
