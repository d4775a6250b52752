/*
 * Holds one notification message with its id and the date range in which it should be displayed.
 * isReadyToShow parses the stored from/to strings with the shared date format and decides whether
 * a given moment falls inside that range.
 */
package com.zaltaza.cityloop.dal;

import android.text.format.DateUtils;

import com.zaltaza.cityloop.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class NotificationMessage {
	
	public static final int TYPE_HTML = 0;
	
	public static final int NO_NOTIFICATIONS_BEFORE_HOUR = 8;
	
	private String title;
	private String summary;
	private int type;
	private String message;
	private int id;
	
	private String fromDate;
	private String toDate;

	public NotificationMessage(String param, int notificationId) {
		this.message = param;
		this.id = notificationId;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getMessage() {
		return message;
	}
	
	/**
	 * Ready when the calendar time for timeMillis is strictly after fromDate and before toDate
	 * plus one day. If toDate parses to T, the message stays ready until T + 86400000 ms. A parse
	 * failure is printed and gives false.
	 */
	public boolean isReadyToShow(long timeMillis) {
		boolean ready = false;
		
		final SimpleDateFormat mDateFormat = new SimpleDateFormat(CityLoopJson.DATE_FORMAT, Locale.US);
		final Calendar calThisMorning = DateUtil.getCalendarInstance(timeMillis);

		// Parsing in the calendar's own time zone keeps both dates comparable with calThisMorning.
		mDateFormat.setTimeZone(calThisMorning.getTimeZone());
		try {
			Date fromDate = mDateFormat.parse(this.fromDate);
			//If message is starting today or is started before today
			if(calThisMorning.getTime().after(fromDate)){
				Date toDate;
				toDate = mDateFormat.parse(this.toDate);
				//Message is still shown for the whole of its end date
				if(calThisMorning.getTimeInMillis() < (toDate.getTime() + DateUtils.DAY_IN_MILLIS)) {
					
					ready = true;
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ready;
	}
	
	
}
