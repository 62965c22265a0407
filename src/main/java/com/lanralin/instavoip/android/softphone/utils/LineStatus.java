/*
 * Tracks the state of one phone line: its id, the current call status, a call type derived from
 * how the status has changed, a mute flag, and the list of remote participants. updateStatus is
 * the main entry point. On FAILED or HANGUP it first removes the matching participant, and it only
 * changes the status once no participants remain. Each status it accepts is passed to
 * setCallTypeByCurentStatus. Participants are added, matched by URI or number, and read back from
 * the same list, which callers also get directly through getParticipantList.
 */
package com.lanralin.instavoip.android.softphone.utils;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;

import java.util.ArrayList;

public class LineStatus {
	public static final String TAG = "LineStatus";

	private int mLineID;
	private CallStatus callStatus = CallStatus.IDLE;
	/**
	 * Stays null until an INCOMING or OUTGOING_RINGBACK status is recorded; later statuses only
	 * refine an existing type.
	 */
	private CallTypes callType = null;
	private boolean mLineMuted = false;

	private ArrayList<Participant> participantList = new ArrayList<Participant>();


	public LineStatus(int lineID) {
		this.mLineID = lineID;
		mLineMuted = false;
	}

	public LineStatus(int lineID, CallStatus status) {
		this.mLineID = lineID;
		// The empty URI goes through the same path as any other status, so a line created with
		// INCOMING already has the INBOUND call type.
		updateStatus(status, "");
		mLineMuted = false;
	}

	public int getLineID() {
		return mLineID;
	}

	public Participant getParticipantByURI(String pURI) {
		for (Participant p : participantList) {
			if (p.hasUri(pURI)) {
				return p;
			}
		}
		return null;
	}

	private boolean removeParticipantByURI(String pURI) {
		boolean expected = false;
		// Every participant whose URI matches is removed, not just the first; x-- makes the
		// element that shifts into the freed slot get checked too.
		for (int x = 0; x < participantList.size(); x++) {
			Participant p = participantList.get(x);
			if (p.hasUri(pURI)) {
				participantList.remove(x);
				x--;
				AppLog.d(TAG, "Removing participant with URI: " + pURI);
				expected = true;
			}
		}
		return expected;
	}

	public void updateParticipantDisplayNameByNumber(int accountID, String displayName) {
		for (Participant p : participantList) {
			// The number is compared as text with the decimal form of accountID, so 12 matches the
			// number "12" but not "012".
			if (p.getNumber().compareTo(String.valueOf(accountID)) == 0) {
				p.setCallerIDString(displayName);
			}
		}
	}

	public void updateStatus(CallStatus cs, String uri) {
		AppLog.d(TAG, "Attempting to update line status on line:  mLineID  to: " + cs.toString());
		boolean setStatus = true;
		// With two participants, a HANGUP for one URI removes it and leaves the status unchanged;
		// only the HANGUP that empties the list is recorded.
		if (cs == CallStatus.FAILED || cs == CallStatus.HANGUP) {
			removeParticipantByURI(uri);
			if (participantList.size() == 0) {
				setStatus = true;
			}
			else {
				setStatus = false;
			}
		}

		if (setStatus) {
			callStatus = cs;
			setCallTypeByCurentStatus();
			AppLog.d(TAG, "Line status updated on line:  mLineID  to: " + cs.toString());
		}
		else {
			AppLog.d(TAG, "Line status not updated on line: " + mLineID);
		}
	}

	public CallStatus getCallStatus() {
		return callStatus;
	}


	public ArrayList<Participant> getParticipantList() {
		return participantList;
	}

	public void clearParticipantList() {
		participantList.clear();
	}

	public void addParticipant(Participant p) {
		boolean addToList = true;
		if (participantList == null) {
			participantList = new ArrayList<Participant>();
		}

		// Duplicates are detected with matchParticipant, so a participant that matches an existing
		// one is dropped instead of added.
		for (Participant pSearch : participantList) {
			if (pSearch.matchParticipant(p)) {
				addToList = false;
			}
		}

		if (addToList) {
			participantList.add(p);
		}
	}

	/**
	 * Worked case: INCOMING sets INBOUND, then ACTIVE upgrades it to INBOUND_ANSWERED, and a later
	 * HANGUP leaves it there; a HANGUP straight after INCOMING gives INBOUND_MISSED instead.
	 */
	private void setCallTypeByCurentStatus() {
		if (this.callType == null) {
			switch (callStatus) {
				case INCOMING:
					callType = CallTypes.INBOUND;
					break;
				case OUTGOING_RINGBACK:
					callType = CallTypes.OUTBOUND;
					break;
			}
		}
		else {
			if (callStatus == CallStatus.ACTIVE) {
				if (callType == CallTypes.INBOUND) {
					callType = CallTypes.INBOUND_ANSWERED;
				}
				else if (callType == CallTypes.OUTBOUND) {
					callType = CallTypes.OUTBOUND_CONNECTED;
				}
			}
			else if (callStatus == CallStatus.FAILED || callStatus == CallStatus.HANGUP) {
				if (callType == CallTypes.INBOUND) {
					callType = CallTypes.INBOUND_MISSED;
				}
				else if (callType == CallTypes.OUTBOUND) {
					callType = CallTypes.OUTBOUND_NOT_ANSWERED;
				}
			}
		}
	}

	public CallTypes getCallType() {
		return callType;
	}

	public void addUriToParticipant(String uri) {
		if (participantList == null) {
			participantList = new ArrayList<Participant>();
		}
		for (Participant p : participantList) {
			// The URI goes to every participant whose number appears anywhere inside it, so one
			// URI can be attached to several participants.
			if (p.getNumber() != null && uri.contains(p.getNumber())) {
				p.addUri(uri);
			}
		}
	}

	public Participant getFirstParticipant() {
		// Returns a placeholder participant rather than null when the list is empty, so callers
		// can use the result directly.
		return (participantList != null && participantList.size() > 0)
				? participantList.get(0)
				: new Participant("", "unknown");
	}
	
	public void setMuteState(boolean muteState) {
		this.mLineMuted = muteState;
	}
	
	public boolean isLineMuted() {
		return this.mLineMuted;
	}

}
