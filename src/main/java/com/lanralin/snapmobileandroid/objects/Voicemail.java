/*
 * Holds one voicemail's details and formats its time for display. Constructing a Voicemail also
 * adds it to one of VoicemailFragment's two static lists. getReadableDate parses recordTime in the
 * "yyyy-MM-dd HH:mm:ss" form, shifts it by the phone's zone offsets and formats it. compareTo
 * parses the same form to order voicemails newest first.
 */
package com.lanralin.snapmobileandroid.objects;

import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;

import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Voicemail implements Comparable<Voicemail>{
	private static final String TAG = "Voicemail";

	public String recordTime;
	public String duration;
	public String index;
	public String fromName;
	public String fromNumber;
	public String transcription;
	public String vmailUrl;
	
	/**
	 * Type "vmail/save" goes to savedVoicemails and any other type to newVoicemails. addTop
	 * inserts at index 0, otherwise the voicemail is appended.
	 */
	public Voicemail (String from, String recTime, String duration, String vmailUrl, String fromNum, String transcription, String type, String index, boolean addTop) {
		fromName = from;
		recordTime = recTime;
		this.duration = duration;
		this.index = index;
		fromNumber = fromNum;
		this.transcription = transcription;
		// Turns "&amp;" into "&", so "x=1&amp;y=2" becomes "x=1&y=2".
		this.vmailUrl = vmailUrl.replace("amp;", "");
       	
		if (type.contentEquals("vmail/save")) {
			if (addTop) {
				VoicemailFragment.savedVoicemails.add(0, this);
			} else {
				VoicemailFragment.savedVoicemails.add(this);
			}
		} else {
			if (addTop) {
				VoicemailFragment.newVoicemails.add(0, this);
			} else {
        		VoicemailFragment.newVoicemails.add(this);
			}
		}
		
	}
	
	public String getTranscription() {
		if (transcription != null)
			return transcription;
		else 
			return "";
	}
	
	/**
	 * If recordTime fails to parse, oDate keeps the current time, so the current moment is
	 * formatted instead.
	 */
	public String getReadableDate() {
		String fancyDate = "";
		java.util.Date date = null;
		Calendar offsetCalendar = null;
		DateFormat readableFormat = null;
		String name = "";
		
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		
		Calendar oDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar pDate = Calendar.getInstance();
		TimeZone phoneTz = pDate.getTimeZone();
		name = phoneTz.getID();
		long oldTime = 0;
		
		try {
			date = dateFormat.parse(recordTime);
			oDate.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//Shift the GMT time by the phone's raw time zone offset.
		oldTime = oDate.getTime().getTime(); 
		// The raw offset is added to the parsed instant. In a zone at +2 hours this moves 10:00 to
		// 12:00.
		oldTime = oldTime + (TimeZone.getTimeZone(name)).getRawOffset();
		offsetCalendar = Calendar.getInstance(TimeZone.getTimeZone(name));
		offsetCalendar.setTimeInMillis(oldTime);

		//Account for DST
		TimeZone fixedTz = TimeZone.getTimeZone(name);
		// Daylight time is checked at the shifted instant, and its offset is added as well. With a
		// 1 hour DST offset the example above becomes 13:00.
		if (fixedTz.inDaylightTime(offsetCalendar.getTime())) {
			oldTime = oldTime + offsetCalendar.get(Calendar.DST_OFFSET);
		}
		
		// Date here is java.sql.Date from the imports. It is a java.util.Date subclass, so the
		// formatter accepts it.
		date = new Date(oldTime);
		
		try {
			// The output gives the weekday, month name, day and year, then a 12-hour time with
			// AM/PM, in the default locale and time zone.
			readableFormat = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa");
			fancyDate = readableFormat.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fancyDate;
	}

	/**
	 * This compares v's time to this one's, the reverse of natural order, so later recordings sort
	 * first. If either time fails to parse, it returns 0 and the two count as equal.
	 */
	public int compareTo(Voicemail v) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		int compare = 0;
		java.util.Date vDate;
		java.util.Date tDate;
		try {
			vDate = format.parse(v.recordTime);
			tDate = format.parse(this.recordTime);
			compare = vDate.compareTo(tDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return compare;
	}
}
