package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;
import android.util.Log;

import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single call record. The static lists act as a shared, app-wide cache, and constructing an
 * instance files it into them.
 */
public class CallHistory {

  private static final String TAG = "CallHistory";

  /**
   * Call type codes, stored in type. getReadableType shows both outgoing codes as "Outgoing".
   */
  public static final int INCRECIEVED = 0;
  public static final int OUTRECIEVED = 1;
  public static final int INCMISSED = 2;
  public static final int OUTMISSED = 3;
  private static Date endDate = new Date(System.currentTimeMillis());
  /**
   * 259200000 ms is 72 hours, so the first paging window covers the three days up to now.
   */
  private static Date startDate = new Date(endDate.getTime() - 259200000);
  /**
   * This starts as the same Date object as endDate, so decrementDates moves it too until it is
   * reassigned.
   */
  private static Date latestDate = endDate;

  private int duration;
  private String time;
  private int type;
  public String number;
  public String name;
  public int contactArrayPosition = -1;

  public static ArrayList<CallHistory> myCallHistories = new ArrayList<CallHistory>();
  public static ArrayList<CallHistory> missedHistories = new ArrayList<CallHistory>();
  public static ArrayList<CallHistory> incomingHistories = new ArrayList<CallHistory>();
  public static ArrayList<CallHistory> outgoingHistories = new ArrayList<CallHistory>();

  public CallHistory(int duration, String time, int type, String number, String name,
  		boolean isRefreshed, int contactArrayPosition) {
	  this.duration = duration;
	  this.time = time;
	  this.type = type;
	  this.number = number;
	  this.name = name;
	  this.contactArrayPosition = contactArrayPosition;

	  // An entry counts as a duplicate when duration, time and number all match an existing one. A
	  // duplicate is still constructed but is never added to any list.
	  boolean newCallHistory = true;
		  // Check against all call histories to see if duplicate
		  for (int i = 0; i < myCallHistories.size(); i++) {
			  CallHistory temp = myCallHistories.get(i);
			  if ((temp.duration == duration) && temp.time.equals(time) && number.equals(temp.number)) {
				  newCallHistory = false;
			  }
		  }

	  if (newCallHistory) {
		  try {
			  java.util.Date newDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
			  // When myCallHistories is empty, get(0) throws and the catch block below files the
			  // entry instead. A time that fails to parse also ends up there.
			  java.util.Date oldDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(myCallHistories.get(0).getTime());

			  // An entry newer than the current head goes to the front of every list; otherwise it
			  // is appended, so paging back in time keeps the lists ordered newest first.
			  if (newDate.after(oldDate)) {
				  myCallHistories.add(0, this);
				  if (type == INCMISSED) {
					  missedHistories.add(0, this);
				  }
				  if (type == INCRECIEVED) {
					  incomingHistories.add(0, this);
				  }
				  if (type == OUTMISSED || type == OUTRECIEVED) {
					  outgoingHistories.add(0, this);
				  }
			  } else {
				  myCallHistories.add(this);
				  if (type == INCMISSED) {
					  missedHistories.add(this);
				  }
				  if (type == INCRECIEVED) {
					  incomingHistories.add(this);
				  }
				  if (type == OUTMISSED || type == OUTRECIEVED) {
					  outgoingHistories.add(this);
				  }
			  }
		  } catch (Exception e) {
			  // On a refresh the entry goes to the front of myCallHistories, but the filtered
			  // lists always get it at the end.
			  myCallHistories.add(isRefreshed? 0 : myCallHistories.size(), this);
			  if (type == INCMISSED) {
				  missedHistories.add(this);
			  }
			  if (type == INCRECIEVED) {
				  incomingHistories.add(this);
			  }
			  if (type == OUTMISSED || type == OUTRECIEVED) {
				  outgoingHistories.add(this);
			  }
		  }
	  }
  }

  /**
	 * Gets the duration of a call in seconds.
	 * @return the duration of a call in seconds
	 */
  public int getDuration() {
		return duration;
	}

  /**
   * Gets the time the call took place as a String.
   * @return the time of the call as a String
   */
  public String getTime() {
		return time;
	}

  /**
   * Gets the type of call.
   * @return the type of call as an int (one of the static constants, ie {@link #INCMISSED})
   */
  public int getType() {
		return type;
	}

  /**
   * Returns human-readable type of call.
   * @return the type of call (Incoming, Outgoing, or Missed).
   */
  public String getReadableType() {
	  String s = new String();
	  switch (type) {
	  case INCRECIEVED:
		  s = "Incoming";
		  break;
	  case OUTRECIEVED:
		  s = "Outgoing";
		  break;
	  case INCMISSED:
		  s = "Missed";
		  break;
	  case OUTMISSED:
		  s = "Outgoing";
		  break;
	  }

	  return s;
  }

  /**
   * Returns a human-readable duration, ie 00:12 for 12 seconds.
   * @return a human-readable duration in the form MM:SS, or H:MM:SS if the duration is >= 1 hour
   */
  public String getReadableDuration() {
	  String toReturn = "";

	  // For example, 3725 seconds gives "1:02:05" and 125 seconds gives "2:05".
	  int seconds = duration % 60;
	  int minutes = (duration / 60) % 60;
	  int hours = ((duration / 60) / 60);

	  String sSeconds = (seconds < 10) ? "0" + seconds : "" + seconds;
	  // Minutes are zero-padded only when an hours part precedes them, so 12 seconds gives "0:12".
	  String sMinutes = (minutes < 10 &&  hours > 0) ? "0" + minutes : "" + minutes;

	  if (hours > 0) {
		  toReturn = hours + ":" + sMinutes + ":" + sSeconds;
	  } else {
		  toReturn = sMinutes + ":" + sSeconds;
	  }

	  return toReturn;
  }

  /**
   * Returns a human-readable date in local time zone, ie Wednesday, July 10, 2013 at 07:23 PM.
   * @return a human-readable date in the form EEEE, MMMM d, yyyy at hh:mm aaa
   */
  public String getReadableTime() {
	  DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	  // Calendar in GMT to hold the parsed call time.
      Calendar oDate = Calendar.getInstance();
      oDate.setTimeZone(TimeZone.getTimeZone("GMT"));
      Calendar now = Calendar.getInstance();
      String phoneTimeZone = now.getTimeZone().getID();
      phoneTimeZone = TimeZone.getDefault().getID();


      try {
    	  // If parsing fails, oDate keeps the current instant from Calendar.getInstance().
    	  oDate.setTime(dateFormat.parse((time)));
      } catch (ParseException e) {
    	  e.printStackTrace();
      }
      // convert to user's timezone
      long oldTime = oDate.getTime().getTime() + TimeZone.getTimeZone(phoneTimeZone).getRawOffset();

      oDate.setTimeZone(TimeZone.getTimeZone(phoneTimeZone));
      oDate.setTimeInMillis(oldTime);
      TimeZone tz = TimeZone.getTimeZone(phoneTimeZone);
      if (tz.inDaylightTime(oDate.getTime()))
      {
        // Daylight Savings might be ON and it affects the final time.
        // We need to take it into account when changing tz.
    	  oldTime += oDate.get(Calendar.DST_OFFSET);
      }

      // create a Date object with the new looked-up time
      Date d = new Date(oldTime);
      String strDate = "";
      try {
          DateFormat DF = new SimpleDateFormat("EEEE, MMMM d, yyyy 'at' hh:mm aaa");
          strDate = DF.format(d);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return strDate;
  }

  /**
   * Gets the call history's number as a String.
   * @return the call history's number as a String
   */
  public String getNumber() {
	  return number;
  }

  /**
   * Gets the call reference's name as a String. If there is no reference, this will be the phone number.
   * @return the call reference's name as a String
   */
  public String getName() {
	  return name;
  }

  /**
   * Resets the call history list and returns to latest call histories.
   */
  public static void resetCallHistories() {
	  // Cancel first, so that a running task cannot deliver old results into the lists cleared
	  // below.
	  if (CallHistoryFragment.callHistoryTask != null) {
		  CallHistoryFragment.callHistoryTask.cancel(true);
	  }
	  myCallHistories.clear();
	  missedHistories.clear();
	  incomingHistories.clear();
	  outgoingHistories.clear();

	  CallHistoryFragment.listViewNotifyDataSetChanged();

	  // Returns the window to the latest three days, using new Date objects.
	  revertDates();

	  // Resets the empty-window retry counter used in onPostExecute.
	  GetCallHistoryTask.timesRun = 0;
  }

  private static void revertDates() {
	  endDate = new Date(System.currentTimeMillis());
	  startDate = new Date(endDate.getTime() - 259200000);
  }

  public static void decrementDates() {
	  // This mutates the Date objects in place; both ends move back three days, so successive
	  // windows are contiguous.
	  endDate.setTime(endDate.getTime() - 259200000);
	  startDate.setTime(startDate.getTime() - 259200000);
  }

  /**
   * Formats a number from the Call History list to a proper format.
   * @param number a non-formatted number
   * @return a formatted number
   */
   private static String formatNumber(String number) {
	  try {
		  // For example, "sip:100@host" gives "100". Input without "sip:" throws on [1] and is
		  // returned unchanged.
		  return number.split("@")[0].split("sip:")[1];
	  } catch (Exception e) { }

	  return number;
   }

   public static class GetCallHistoryTask
   extends AsyncTask<Object,Void,JSONArray> {

	   CallHistoryFragment frag;
	   public static int timesRun = 0;
	   boolean isRefreshed = false;

	   @Override
	   protected JSONArray doInBackground(Object... params) throws InvalidParameterException {
		// params[0] is the fragment and params[1] is "1" for a refresh; any other string pages
		// back.
		frag = (CallHistoryFragment)params[0];
		isRefreshed = ((String)params[1]).contentEquals("1");

		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		// Timestamps in the query are sent in UTC.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		Date currentDate = new Date(System.currentTimeMillis());
		// A refresh asks only for the last 2 hours (7,200,000 ms).
		Date date = new Date(currentDate.getTime() - 3600000 * 2);

		JSONArray JSONholder = null;
		String addl = "object=cdr&action=read&domain=" + User.getDomain() + "&user=" + User.getExtension() + "&format=json";
		addl +=  "&start_date=" + dateFormat.format(isRefreshed? date : startDate);
		addl += "&end_date="+dateFormat.format(isRefreshed? currentDate : endDate);


		addl += "&showPromptRetrieve=no";

		addl += "&fields=orig_to_user,orig_from_name,orig_to_uri,orig_from_uri,term_to_uri,duration,time_answer,orig_sub,time_start";
		if (isRefreshed) {
			// Ascending order on refresh, so each newer entry goes to the front of the lists in
			// turn.
			addl += "&is_asc=true";
		}

		try {
			MutableInteger response = new MutableInteger(-1);
			String retValue = com.lanralin.snapmobileandroid.SNAPApplication.getApiData(User.user.getApiHostName(), addl, response);
			JSONholder = new JSONArray(retValue);
		} catch (JSONException e) {
			JSONholder = null;
			Log.w(TAG, "No data read in getCallHistoryTask");
		} catch (IOException ioe) {
			JSONholder = null;
			Log.w(TAG, "IO Exception encountered!");
			Log.e(TAG, "Message: " + ioe.getMessage());
			ioe.printStackTrace();
		} catch (Exception e) {
			try {
				Log.e(TAG, "Exception: " + e.getClass().getName());
			} catch (Exception x) {
				x.printStackTrace();
			}

			e.printStackTrace();
		}

		// The window moves back even when the request failed or returned nothing, but not for a
		// task cancelled by resetCallHistories, whose window has been reverted meanwhile.
		if (isRefreshed) {
			latestDate = currentDate;
		} else if (!isCancelled()) {
			decrementDates();
		}

		return JSONholder;
	   }

	   @Override
	   protected void onPostExecute(JSONArray jarray){
		   int i = 0;
		   try {
			   JSONObject o = null;
               int contactArrayPosition = -1;

               Calendar checkCal = Calendar.getInstance();

               Calendar endCal = Calendar.getInstance();
               // onPostExecute runs after doInBackground, so on a paging run endDate has already
               // moved back three days.
               endCal.setTime(endDate);

               if ( (endCal.get(Calendar.YEAR) == checkCal.get(Calendar.YEAR)) && (endCal.get(Calendar.WEEK_OF_YEAR) == checkCal.get(Calendar.WEEK_OF_YEAR)) && (endCal.get(Calendar.DAY_OF_MONTH) == checkCal.get(Calendar.DAY_OF_MONTH)) ) {
            	   // Today's date, clear the array of 'Today's' items
            	   myCallHistories.clear();
               }

			   if (jarray != null){
				   for(i=0;i<jarray.length();i++){
					   o = jarray.getJSONObject(i);

				   		int type = 0;
					    String number = "";
					    String name = "";
					    // MoveMyCall entries are not shown in the call history
					    if (o.getString("orig_to_user").equals("MoveMyCall")) {
					    	continue;
					    }
					    // A call whose orig_sub is this user's extension is outgoing. It counts as
					    // missed if it went to VMail or time_answer is "0".
					    if (o.getString("orig_sub").contentEquals(User.getExtension())){
					    	if(o.getString("term_to_uri").contentEquals("VMail") || o.getString("time_answer").contentEquals("0")){
					    		type = OUTMISSED; // Outgoing missed
					    	} else{
					    		type = OUTRECIEVED; // Outgoing
					    	}
					    	number = o.getString("orig_to_user");
					    	name = o.getString("orig_to_user");
					    } else {
					    	// Incoming calls also count as missed when time_answer is empty or an
					    	// all-zero timestamp.
					    	if(o.getString("term_to_uri").contentEquals("VMail") || o.getString("time_answer").contentEquals("") || o.getString("time_answer").contentEquals("0000-00-00 00:00:00") || o.getString("time_answer").contentEquals("0")){
					    		type = INCMISSED; // Incoming missed
					    	} else{
					    		type = INCRECIEVED; // Incoming
					    	}
					    	number = o.getString("orig_from_uri");
					    	name = o.getString("orig_from_name");
					    }

					    // The constructor files the record into the static lists itself; the
					    // instance is not kept here.
					    new CallHistory(
					    		o.getInt("duration"),
					    		o.getString("time_start"),
					    		type,
					    		formatNumber(number),
					    		name,
					    		isRefreshed,
					    		contactArrayPosition);
				   		}
			   		}
		   } catch (Exception e) {
			   e.printStackTrace();
		   }


		   // i stays 0 only when nothing was read. An empty paging result queries the next older
		   // window, up to four windows (twelve days) in total, before the fragment is updated.
		   // The new task is stored so resetCallHistories can cancel it.
		   if (i != 0 || timesRun >= 3 || isRefreshed) {
			   frag.onUpdate();
			   timesRun = 0;
		   } else {
			   // Nothing found in this range, look further back
			   CallHistoryFragment.callHistoryTask = new GetCallHistoryTask().execute(frag, "0");
			   timesRun++;
		   }
	   }
   }

}
