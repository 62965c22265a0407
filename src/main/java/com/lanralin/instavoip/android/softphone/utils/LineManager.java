/*
 * Tracks phone lines. mLineStatus holds a LineStatus per line (status, participants, mute),
 * mCallCache holds each line's Call objects, and mCallStack orders line IDs by how recently they
 * were brought forward, with the latest on top. foregroundLine(index) does the main work: it
 * brings the line forward in InstaVoIP, moves it to the top of the stack, holds the calls on the
 * other stacked lines, takes its own calls off hold and posts a ForegroundLineChangeEvent. Hangup,
 * reject and merge update the stack and caches, then bring a line forward again. setLineStatus
 * drops a line's call cache when the line becomes idle, hung up or failed.
 */
package com.lanralin.instavoip.android.softphone.utils;

import android.util.SparseArray;

import com.lanralin.instavoip.android.softphone.events.CallStatusEvent;
import com.lanralin.instavoip.android.softphone.events.ForegroundLineChangeEvent;
import com.lanralin.instavoip.android.softphone.exception.LineNotFoundException;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

/**
 * Phone line manager. Keeps track of phone lines and the calls associated with them
 */
public class LineManager {

	public static final String TAG = "LineManager";

    // Array to hold per line call information
	private SparseArray<LineStatus> mLineStatus = new SparseArray<LineStatus>();
    private SparseArray<List<Call>> mCallCache = new SparseArray<List<Call>>();

	/**
	 * Holds the line chosen last by foregroundLine; a hangup that leaves the stack empty does not
	 * change it.
	 */
	private Integer mForegroundLineIndex = 0;   // Initialize to line 0 on startup

    private CallStack mCallStack =  new CallStack();

    private InstaVoIP instavoip = null;
    public LineManager(InstaVoIP instavoip) {
        this.instavoip = instavoip;
    }

    /**
     * Puts a new LineStatus, replacing any existing one for this ID and its status and
     * participants; the call cache is left as it was.
     */
    public void addLine(Line l) {
        LineStatus line = new LineStatus(l.id());
        mLineStatus.put(l.id(), line);
    }

    public void addLine(int lineID) {
        addLine(lineID, null);
    }

    public void addLine(int lineID, Call call){

        LineStatus line = new LineStatus(lineID);
        mLineStatus.put(lineID, line);

        if (call != null) {
            addCallToLine(lineID, call);
        }
    }

    public void addCallToLine(int lineID, Call call) {
        call.getCallmgrCall();

        List<Call> callList = mCallCache.get(lineID);
        if (callList == null) {
            callList = new ArrayList<Call>();
            mCallCache.put(lineID, callList);
        }
        // Duplicates are skipped, so adding a call twice, as a merge may, keeps one entry.
        if (!callList.contains(call)) callList.add(call);

    }

    /**
     * Returns null for a line with no cached calls.
     */
    public List<Call> getCallOnLine(int lineID) {
        return mCallCache.get(lineID);
    }


    /**
     * Returns -1 when the stack is empty.
     */
    private int getLastActiveForegroundLineIndex() {
    	int index = -1;
		try {
			index = mCallStack.peek();
		} catch (EmptyStackException e1) { /* Handled by index not being set */ }
    	return index;
    }

    public void rejectCallOnLine(int lineID) {
        instavoip.phoneLineManager().line(lineID).reject();
        // The boxed Integer selects remove(Object); a plain int would select the inherited
        // remove(int index) and drop whatever entry sits at that position.
        mCallStack.remove(Integer.valueOf(lineID));
        foregroundLine();
    }

    public void hangupLine(int lineID) {
        instavoip.phoneLineManager().line(lineID).hangup();
        mCallStack.remove(Integer.valueOf(lineID));
        foregroundLine();

        mCallCache.remove(lineID);
    }


    public void hangupForegroundLine() {
        getForegroundLine().hangup();
        // Assumes the foreground line is on top, as foregroundLine pushes it; pop throws
        // EmptyStackException on an empty stack.
        mCallStack.pop();
        int index = getLastActiveForegroundLineIndex();
        // With the stack now empty no line is brought forward, and mForegroundLineIndex still
        // names the line just hung up.
        if (index > -1) {
            foregroundLine(index);
        }
    }

    public void foregroundLine() {
        int line = 0;
        try {
            line = mCallStack.peek();
        } catch (EmptyStackException e) {
            AppLog.d(LineManager.TAG, "Calling foregroundLine() when there are no active calls");
        }

        foregroundLine(line);
    }

    public void foregroundLine(int index) {

        AppLog.d(LineManager.TAG, "foregroundLine: " + index);
        mForegroundLineIndex = index;

        instavoip.phoneLineManager().line(index).goForeground(0);
        // Pushed after goForeground, so holdBackgroundLines below sees this line on top and skips
        // it.
        mCallStack.push(mForegroundLineIndex);

        holdBackgroundLines();


        List<Call> callList = mCallCache.get(mForegroundLineIndex);
        if(callList != null) {
            for (Call call : callList) {
                com.minovex.instavoip.callmgr.Call c = call.getCallmgrCall();
                c.offHold();
            }
        }

    	AppLog.d(LineManager.TAG, "posting ForegroundLineChangeEvent for line: " + index);
        EventBus.getDefault().post(new ForegroundLineChangeEvent(index));
    }
    
    public void holdBackgroundLines() {
    	
    	int size = mCallStack.size();
    	
    	// Walks every stacked line from top to bottom and holds the calls of all but the
    	// foreground one; lines not on the stack are left alone.
    	for (int i = size - 1; i >= 0; i--) {
    		
    		int line = mCallStack.get(i);
                
    		if (line != mForegroundLineIndex) {
                List<Call> callList = mCallCache.get(line, null);
                if(callList != null) {
                    for (Call call : callList) {
                        com.minovex.instavoip.callmgr.Call c = call.getCallmgrCall();
                        c.onHold();
                    }
                }
    		}
    	}
    }
    
    
    public void foregroundLine(Line l) throws LineNotFoundException {
    	foregroundLine(l.id());
    }
    
    public Line getForegroundLine() {
		return instavoip.phoneLineManager().line(mForegroundLineIndex);
    }

    public int getForegroundLineId(){
        return mForegroundLineIndex;
    }

    /**
     * Update line status
     * @param cse call status event carrying the line ID, the new status and the associated URI
     */
    public void setLineStatus(CallStatusEvent cse) {

        // Terminal statuses drop the line's call list, so later hold and un-hold passes skip it.
        if (    cse.getCallStatus() == CallStatusEvent.CallStatus.IDLE ||
                cse.getCallStatus() == CallStatusEvent.CallStatus.HANGUP ||
                cse.getCallStatus() == CallStatusEvent.CallStatus.FAILED) {

            mCallCache.delete(cse.getLineID());
        }

        LineStatus ls = mLineStatus.get(cse.getLineID());
    	if (ls != null){
    	    ls.updateStatus(cse.getCallStatus(), cse.getURI());
        }
    }

    /**
     * Return the last known status for a phone line
     */
    public CallStatusEvent.CallStatus getLastStatusForLine(int lineID) {
        LineStatus ls = mLineStatus.get(lineID);
        // A line that was never added reports IDLE.
        return ls != null ? ls.getCallStatus() : CallStatusEvent.CallStatus.IDLE;
    }

    /**
     * Return the last known status for the foreground line
     */
    public CallStatusEvent.CallStatus getLastStatusOfForegroundLine(){
        return getLastStatusForLine(mForegroundLineIndex);
    }

    
    /**
     * Get total number of lines which are "In Use"
     * @return total number of active lines
     */
    public int getTotalInUse() {
        int total = 0;

        for(int i=0; i < mLineStatus.size(); i++) {
            LineStatus ls = mLineStatus.get(i);
            if (ls != null) {
                CallStatusEvent.CallStatus cse = ls.getCallStatus();
                if(cse != null) {
                    if (CallStatusEvent.inUse(cse)) {
                        total += 1;
                    }
                }
            }
        }

        return total;
    }
    
    
    /**
     * Find matching participant number and update their display name
     */
    public void updateParticipantDisplayNameByNumber(int number, String newName) {
    	
    	// Same key-as-index walk as getTotalInUse; each LineStatus checks its own participants for
    	// the number.
    	for(int i=0; i < mLineStatus.size(); i++) {
            LineStatus ls = mLineStatus.get(i);
            if(ls != null) {
            	ls.updateParticipantDisplayNameByNumber(number, newName);
            }
        }
    	
    }
    
    /**
     * Add a participant to a line
     */
    public void addParticipantToLine( Participant p, int lineID ){
    	LineStatus ls = mLineStatus.get(lineID);
    	if (ls != null) {
    		ls.addParticipant(p);
    	}
    }

    public void setIdle(int lineID) {
        // setValueAt takes a position, which equals the line ID when IDs run from 0 without gaps.
        // Afterwards lookups for the line fall back to defaults: IDLE status and OUTBOUND type.
        mLineStatus.setValueAt(lineID, null);
    }

    /**
     * Hold or un-hold all calls in the given list
     * @param callList calls to hold or un-hold
     * @param requestingOnHold true to hold, false to un-hold
     */
    private void toggleHold(List<Call> callList, boolean requestingOnHold) {

        if(callList != null) {
            for (Call call : callList) {
                com.minovex.instavoip.callmgr.Call cmgrCall = call.getCallmgrCall();
                if(cmgrCall != null) {
                    if (requestingOnHold) {
                        cmgrCall.onHold();
                    }
                    else {
                        cmgrCall.offHold();
                    }
                }
            }
        }
    }

    /**
     * Merge two lines
     */
    public void mergeLines(int lineID1, int lineID2) {

        // Get callcache associated with line that we would like to merge
        toggleHold(mCallCache.get(lineID1), false);
        List<Call> line2CallList = mCallCache.get(lineID2);
        toggleHold(line2CallList, false);
        if (line2CallList != null) {
            for (Call call : line2CallList) addCallToLine(lineID1, call);
        }


        mCallStack.remove(Integer.valueOf(lineID2));



        LineStatus ls1 = mLineStatus.get(lineID1);
        LineStatus ls2 = mLineStatus.get(lineID2);

        // Move the participant list of the merged line into the line that is retained.

        if (ls1 != null && ls2 != null) {
            ls1.getParticipantList().addAll(ls2.getParticipantList());

            if (ls2.getCallStatus() == CallStatusEvent.CallStatus.INCOMING) {
                instavoip.phoneLineManager().line(lineID2).accept();
            }
        }
        else {
            AppLog.e(TAG,"Line status is null for either line1 or line2 during merge");
        }

        instavoip.phoneLineManager().line(lineID1).mergeWithLine(instavoip.phoneLineManager().line(lineID2));

        setIdle(lineID2);
        foregroundLine(lineID1);
    }

    /**
     * Get current number of participants in a call
     */
    public int getParticipantCount(int lineID) {

        // getParticipantList gives an empty list for an unknown line, so the count is 0 there.
        return getParticipantList(lineID).size();
    }

    /**
     * Get the list of participants for a given line
     */
    public ArrayList<Participant> getParticipantList(int lineID) {

        ArrayList<Participant> plist = new ArrayList<Participant>();

        LineStatus ls1 = mLineStatus.get(lineID);
        if (ls1 != null) {
            plist = ls1.getParticipantList();
        }

        return plist;
    }

    /**
     * Get first participant on line
     */
    public Participant getFirstParticipantOnLine(int lineID) {
        Participant p = null;

        LineStatus ls1 = mLineStatus.get(lineID);
        if (ls1 != null) {
            p = ls1.getFirstParticipant();
        }

        return p;
    }
    /**
     * Get participant by URI
     */
    public Participant getParticipantForURI(int lineID,  String uri){
        Participant p = null;
        // Negative IDs return null without a lookup.
        if(lineID >= 0) {
            LineStatus ls = mLineStatus.get(lineID);
            if (ls != null) {
                p = ls.getParticipantByURI(uri);
            }
        }
        return p;
    }

    /**
     * Clears participant list
     */
    public void clearParticipantList( int lineID ){

        LineStatus ls = mLineStatus.get(lineID);
        if (ls != null) {
            ls.clearParticipantList();
        }
    }

    /**
     * Add/update URI associated with participant
     * @param uri URI to add/update in participant
     * @param lineID line ID which contains a participant that matches uri
     */
    public void addUriToParticipant(String uri, int lineID) {
        LineStatus ls = mLineStatus.get(lineID);
        if (ls != null) {
            ls.addUriToParticipant(uri);
        }
        else {
            AppLog.e(TAG, "Error attempting to add URI to Participant, line does not exist in LineManager");
        }

    }
    
    /**
     * Get the call type
     */
    public CallTypes getCallType( int lineID ){
    	LineStatus ls = mLineStatus.get(lineID);
    	// An unknown line reports OUTBOUND.
    	return ls != null ? ls.getCallType() : CallTypes.OUTBOUND;
    }

    public void setMuteState(int lineID, boolean enabled){
        // Precondition: the line must be registered, or get returns null and this throws
        // NullPointerException; isMuted has the same requirement.
        mLineStatus.get(lineID).setMuteState(enabled);
    }

    public boolean isMuted(int lineID){
        return mLineStatus.get(lineID).isLineMuted();
    }

    /**
     * Returns list of lines with a specific status
     */
    public List<Integer> getLinesWithStatus(CallStatusEvent.CallStatus status){
        List<Integer> intList = new ArrayList<Integer>();

        // Traverse LineStatuses
        for (int i=0;i<mLineStatus.size();++i){
            LineStatus ls = mLineStatus.get(i);
            if (ls != null && status == ls.getCallStatus()){
                // Adds i, the key checked, so the result holds line IDs.
                intList.add(i);
            }
        }

        return intList;

    }

}
