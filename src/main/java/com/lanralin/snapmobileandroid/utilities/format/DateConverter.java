package com.lanralin.snapmobileandroid.utilities.format;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * All formatters share the two static calendars below, so each public method must call
 * formatTimeZone first; concurrent calls overwrite each other's values.
 */
public class DateConverter {

    private static final String MONTH[] = {"January","February","March","April","May","June","July","August","September","October","November","December"};

    private static Calendar oDate;
    private static Calendar cDate;

    /**
     *  This function formats dates based on the given date.
     *  If the current date is the same as this date, then
     *  formatSameDate formats the time accordingly.
     *  If the date is in the same week, then the date will be
     *  "Yesterday" or the day of the week. Else, the date will be
     *  a numeric date (ex. 1/31/15).
     */

    @SuppressLint("SimpleDateFormat")
    public static String getFormattedDate(String date) {
        formatTimeZone(date);

       // Same day is tested before same week, because a same-day date also matches the week test.
       // Older dates print as month/day/two-digit year, e.g. March 5, 2015 gives "3/5/15".
       return (cDate.get(Calendar.YEAR) ==  oDate.get(Calendar.YEAR) && cDate.get(Calendar.WEEK_OF_YEAR) == oDate.get(Calendar.WEEK_OF_YEAR) && cDate.get(Calendar.DAY_OF_MONTH) == oDate.get(Calendar.DAY_OF_MONTH)) ? formatSameDate() : (cDate.get(Calendar.YEAR) ==  oDate.get(Calendar.YEAR) && cDate.get(Calendar.WEEK_OF_YEAR) == oDate.get(Calendar.WEEK_OF_YEAR) && Math.abs(cDate.get(Calendar.DAY_OF_YEAR) - oDate.get(Calendar.DAY_OF_YEAR)) < 7) ? formatSameWeek() : (oDate.get(Calendar.MONTH)+1)+"/"+oDate.get(Calendar.DAY_OF_MONTH)+"/"+String.format(Locale.US, "%02d", oDate.get(Calendar.YEAR)%100);
    }


    /**
     * Sets cDate to now and oDate to the parsed instant shifted by the device zone's raw offset,
     * plus its DST savings when DST applies. For example, a raw offset of -18,000,000 ms plus
     * 3,600,000 ms of DST moves the time by -14,400,000 ms (-4 h).
     */
    private static void formatTimeZone(String date){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        oDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cDate = Calendar.getInstance();

        cDate.getTimeZone();
        String phoneTimeZone  = TimeZone.getDefault().getID();

        try {
            // If parsing fails, oDate is set to the current time in the device zone, so bad input
            // formats as "now".
            oDate.setTime(format.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
            oDate = Calendar.getInstance(TimeZone.getTimeZone(phoneTimeZone));
            return;
        }

        long oldTime = oDate.getTime().getTime();
        oldTime += TimeZone.getTimeZone(phoneTimeZone).getRawOffset();
        if( TimeZone.getTimeZone(phoneTimeZone).inDaylightTime( oDate.getTime() ))
        {
            oldTime += TimeZone.getTimeZone(phoneTimeZone).getDSTSavings();
        }
        // The result is rebuilt in the device zone so that the field reads (hour, day, week) use
        // local time.
        oDate = Calendar.getInstance(TimeZone.getTimeZone(phoneTimeZone));
        oDate.setTimeInMillis(oldTime);
    }

    /**
     * Returns only the time, whatever the date is.
     */
    public static String getFormattedTime(String date) {
        formatTimeZone(date);

        return formatSameDate();
    }


    public static String getFormattedFullDateAndTime(String date) {
        formatTimeZone(date);
        return formatFullDate() + " at " + formatSameDate();
    }

    private static String formatFullDate() {
        String fulldate = "";
        // Calendar.MONTH is 0-based, matching the array order. Example result: "January 31, 2015".
        fulldate += MONTH[oDate.get(Calendar.MONTH)];
        fulldate += " " + oDate.get(Calendar.DAY_OF_MONTH) + ", " + oDate.get(Calendar.YEAR);
        return fulldate;

    }

    /**
     * Returns the time of the converted date in the phone's time zone.
     *
     * @return time as "h:mm AM/PM"
     */

    private static String formatSameDate() {
        String end = "", hour = "", min = "";
        if (oDate.get(Calendar.AM_PM) == Calendar.PM) end = " PM";
        else end = " AM";

        // HOUR runs 0 to 11, so 0 is shown as 12. For example, 00:05 gives "12:05 AM" and 13:07
        // gives "1:07 PM".
        if (oDate.get(Calendar.HOUR) == 0) {
            hour += "12";
        } else {
            hour += oDate.get(Calendar.HOUR);
        }
        if (oDate.get(Calendar.MINUTE) < 10) {
            min += "0" + oDate.get(Calendar.MINUTE);
        } else {
            min += oDate.get(Calendar.MINUTE);
        }
        return hour + ":" + min + end;
    }

    /**
     * Returns the date based off of the day of the week
     *
     * @return "Yesterday" or the name of the day of the week
     */
    private static String formatSameWeek() {
        String date = "";


        /**
         * Both dates are in the same year, so if the current date's day of
         * year minus one is equal to the old date's day of year then it will
         * say yesterday. Otherwise, display the day of week.
         */
        if (cDate.get(Calendar.DAY_OF_YEAR) - 1 == oDate.get(Calendar.DAY_OF_YEAR)) {
            date = "Yesterday";
        } else {
            // Callers only reach this when both dates fall in the same week. An out-of-range day
            // value leaves the result empty.
            switch (oDate.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    date = "Sunday";
                    break;
                case Calendar.MONDAY:
                    date = "Monday";
                    break;
                case Calendar.TUESDAY:
                    date = "Tuesday";
                    break;
                case Calendar.WEDNESDAY:
                    date = "Wednesday";
                    break;
                case Calendar.THURSDAY:
                    date = "Thursday";
                    break;
                case Calendar.FRIDAY:
                    date = "Friday";
                    break;
                case Calendar.SATURDAY:
                    date = "Saturday";
                    break;
                default:
                    break;
            }
        }
        return date;
    }


}
