/*
 * Formats call-history dates and times and records finished calls. getFormatDate formats a date
 * with a string-resource pattern and, for dates, swaps today's or yesterday's value for a resource
 * word. The deprecated addToHistory appends one JSON line per item to a file in the app data
 * directory. The other addToHistory builds a History row from a Participant, with its join time as
 * start and the current time as end, and inserts it through the DatabaseManager singleton, whose
 * History rows clearHistory deletes.
 */
package com.lanralin.instavoip.android.softphone.history;

import android.content.Context;

import com.google.gson.Gson;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.HistoryItem;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HistoryUtils {
	public static final String TAG = "HistoryUtils";

	/**
	 * Selects whether a date or a time string is formatted.
	 */
	public enum DateFormatType {DATE, TIME};
	public static String getFormatDate(Context context, DateFormatType type, Date date) {
		Calendar passedCal = Calendar.getInstance();
		passedCal.setTime(date);
		String formattedDate	= "";

		// Both enum constants are handled; a null type would throw from the switch.
		int formatString = 0;
		switch (type) {
			case DATE:
				formatString = R.string.history_date_format;
				break;
			case TIME:
				formatString = R.string.history_time_format;
				break;
		}

		// The pattern comes from resources but is applied with Locale.US, so any month or day
		// names come out in English whatever the device locale.
		SimpleDateFormat sftDate = new SimpleDateFormat(context.getResources().getString(formatString), Locale.US);
		String formattedPassedDate = sftDate.format(passedCal.getTime());

		if (type == DateFormatType.DATE) {
			Calendar todayCal = Calendar.getInstance();
			String today = sftDate.format(todayCal.getTime());
			// Stepping back one calendar day crosses month and year boundaries, e.g. 1 March
			// becomes the last day of February.
			todayCal.add(Calendar.DATE, -1);
			String yesterday= sftDate.format(todayCal.getTime());
			// Dates match as formatted strings, so a pattern without a year would also label the
			// same day in another year as today or yesterday.
			if(formattedPassedDate.compareToIgnoreCase(today) == 0)
				formattedPassedDate = context.getResources().getString(R.string.history_today);
			else if(formattedPassedDate.compareToIgnoreCase(yesterday) == 0)
				formattedPassedDate = context.getResources().getString(R.string.history_yesterday);
			formattedDate = formattedPassedDate;
		} else if (type == DateFormatType.TIME) {
			formattedDate = formattedPassedDate;
		}


		return formattedDate;
	}

    @Deprecated
	public static void addToHistory(Context context, HistoryItem history) {
		// Locking on the shared application context serialises appends within the process, so
		// lines from concurrent calls do not interleave.
		synchronized (context.getApplicationContext()) {
			FileOutputStream out;
			try {
				String dataDirectory = context.getApplicationInfo().dataDir;
				File file = new File(dataDirectory, context.getString(R.string.history_file));

				// Append mode adds one line per call; the file is never truncated here.
				out = new FileOutputStream(file, true);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));

				Gson gson = new Gson();
				// The trailing newline keeps the file to one JSON object per line.
				String saveString = gson.toJson(history) + "\n";
				bw.write(saveString);

				bw.close();
				out.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}


		}
	}

	public static void addToHistory(Participant participant, CallTypes callType) {

		History h = new History();
		// The join time is read as epoch milliseconds; the end time is taken as now, so the stored
		// duration depends on when this runs.
		h.setCallStartDate(new Date(participant.getJoinTime()));
		h.setCallEndDate(Calendar.getInstance().getTime());
		h.setCallNumber(participant.getNumber());
		h.setCallType(callType);
		Contact c = participant.getContact();
		// Without a contact the row keeps only the number, leaving contact ID and name unset.
		if(c != null) {
			h.setContactID(c.get_id());
			h.setContactName(c.getName());
		}

		try {
			DatabaseManager.getInstance().insertItem(History.class, h);
		} catch(SQLException e) {
			AppLog.e(TAG, "Unable to insert history item into database");
			e.printStackTrace();
		}
	}

    public static void clearHistory() {
        // Removes every History row in the database; lines written by the deprecated file-based
        // method are untouched.
        DatabaseManager.getInstance().deleteAll(History.class);
    }
}
