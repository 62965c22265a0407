/*
 * Softphone helpers: checking whether both call lines are busy, and masking password values in a
 * JSON string before it is logged or shown. removePassword scans for each "password" key and uses
 * findClosingQuote to find where the value ends, skipping escaped quotes.
 */
package com.lanralin.instavoip.android.softphone.utils;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;

public class SoftphoneUtils {

	public static boolean areAllLinesBusy(IVService ivService)
			throws IVServiceNotConnectedException {
		// The null check only guards the call; the line statuses are then read from the static
		// manager on IVService.
		if (ivService == null) {
			throw new IVServiceNotConnectedException();
		}

		CallStatusEvent.CallStatus cs1 = IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.LINE_0);
		CallStatusEvent.CallStatus cs2 = IVService.getInstavoipMgr().getLineStatus(AndroidSoftphone.LINE_1);
		/*
		 * Only the two lines 0 and 1 are checked.
		 */
		if (cs1 == null || cs2 == null) {
			return false;
		}

		// True only when both lines report a non-null status that CallStatusEvent.inUse accepts.
		if (!CallStatusEvent.inUse(cs1) || !CallStatusEvent.inUse(cs2)) {
			return false;
		}

		return true;
	}

	public static String parseURI() {
		return "";
	}

	/**
	 * Example: {"user": "a", "password": "secret"} becomes {"user": "a", "password": "yes"}, and
	 * an empty value becomes "no". The key must be followed by exactly one space before the
	 * value's opening quote.
	 */
	public static String removePassword(String jsonString) {

		String target = "\"password\": \"";

		StringBuilder sb = new StringBuilder();

		int startPos = 0;
		int endPos = jsonString.indexOf(target);
		while (endPos > 0) {
			endPos += target.length();

			if (endPos > jsonString.length()) {
				return "Error removing password(s) from jsonString";
			}
			
			sb.append(jsonString.substring(startPos, endPos));

			// replace the password value with whether one was set
			int closePass = findClosingQuote(jsonString, endPos);
			if (closePass > endPos) {
				sb.append("yes");
			}
			else {
				sb.append("no");
			}
			
			// The closing quote becomes the start of the next copied chunk, so it is written back
			// after the replacement text.
			endPos = closePass;
			startPos = endPos;
			endPos = jsonString.indexOf(target, startPos);
		}
		
		sb.append(jsonString.substring(startPos, jsonString.length()));
		
		return sb.toString();

	}

	private static int findClosingQuote(String s, int from) {
		int pos = s.indexOf('"', from);
		while (pos > 0) {
			int backslashes = 0;
			// Counts the backslashes directly before the quote, without going back past from; an
			// even count, such as two in \\", means the quote is not escaped.
			for (int i = pos - 1; i >= from && s.charAt(i) == '\\'; i--) {
				backslashes++;
			}
			if (backslashes % 2 == 0) {
				return pos;
			}
			pos = s.indexOf('"', pos + 1);
		}
		return pos;
	}

}
