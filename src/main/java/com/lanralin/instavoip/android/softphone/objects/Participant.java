/*
 * Represents one party in a call and produces the text shown for it. The party is identified
 * either by a stored Contact or by a raw number with an optional caller ID. The join time is read
 * from the clock when the object is built, and a URI added later through addUri drives matching
 * between participants.
 */
package com.lanralin.instavoip.android.softphone.objects;

import com.lanralin.instavoip.android.softphone.db.dao.Contact;

import java.util.Calendar;

public class Participant
{
	String number = "";
	String callerIDString = "";
	Contact contact = null;
	String Uri = "";
	/**
	 * Milliseconds since the epoch, set once in each constructor.
	 */
	long joinTime = 0;
	
	public Participant(Contact c)
	{
		this.contact = c;
		joinTime = Calendar.getInstance().getTimeInMillis();
	}

	public Participant(String number, String callerID)
	{
		this.number = number;
		this.callerIDString = callerID;
		joinTime = Calendar.getInstance().getTimeInMillis();
	}

	/**
	 * Prefers the contact name, then a non-empty caller ID, then the number, and strips double
	 * quotes, so a caller ID of "\"Front Desk\"" shows as Front Desk.
	 */
	public String getDisplayString()
	{
		String result = null;
		
		if (isContact())
		{
			result = contact.getName();
		}
		else
		{
			if ((callerIDString != null) && (callerIDString.length() > 0))
			{
				result = callerIDString;
			}
			else
			{
				result = number;
			}
		}
		
		result = result.replace("\"", "");
		
		return result;		
	}

	/**
	 * Uses the same priority as getDisplayString but adds the number on a second line when a name
	 * or caller ID is shown; for a contact the number comes from the contact.
	 */
	public String getIncomingDisplayString()
	{
		String result = null;

		if (isContact())
		{
			result = contact.getName() + "\n" + getNumber();
		}
		else
		{
			if ((callerIDString != null) && (callerIDString.length() > 0))
			{
				result = callerIDString +"\n" +number;
			}
			else
			{
				result = number;
			}
		}

		result = result.replace("\"", "");

		return result;
	}

	public boolean matchParticipant(Participant p)
	{
		// Both URIs start as "", so two participants that never had addUri called match each
		// other.
		if (Uri.equalsIgnoreCase(p.Uri))
		{
			return true;
		}
	
		return false;
	}

	public void addUri(String Uri)
	{
		this.Uri = Uri;
	}

	public boolean matchUri(String Uri)
	{
		return Uri.contains(this.getNumber());
	}
	
	public boolean hasUri()
	{
		if (Uri.length() > 0)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean hasUri(String Uri)
	{
		if (this.Uri.compareToIgnoreCase(Uri) == 0)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isContact()
	{
		if (contact != null)
		{
			return true;
		}

		return false;
	}
	
	public String getNumber()
	{
		return (contact != null) ? contact.getNumber() : number;
	}
	
	public String getCallerIDString() {
		return callerIDString;
	}
	
	public Contact getContact() {
		return contact;
	}

	public long getJoinTime()
	{
		return joinTime;
	}

	public void setCallerIDString(String callerIDString) {
		this.callerIDString = callerIDString;
	}
}
