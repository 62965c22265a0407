/*
 * Describes a transfer from a source line, held in the base class, either to a participant or to
 * another line. The contact, participant and number constructors fill the participant and leave
 * the destination at NoLine. The line-to-line constructor leaves the participant null and rejects
 * equal source and destination.
 */
package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.exception.InvalidTransferException;
import com.lanralin.instavoip.android.softphone.objects.Participant;

public class CallTransferUIEvent extends LineIDEvent {
    public static final int NoLine = -1;
    private static final String TAG = "CallTransferUIEvent";
    Participant participant = null;
    int destinationLineID = NoLine;

    public CallTransferUIEvent(int sourceLineID, Contact contact){
        super(sourceLineID);
        participant = new Participant(contact);
        destinationLineID = NoLine;
    }

    public CallTransferUIEvent(int sourceLineID, Participant participant){
        super(sourceLineID);
        this.participant = participant;
        destinationLineID = NoLine;
    }

    public CallTransferUIEvent(int sourceLineID, String number){
        super(sourceLineID);
        participant = new Participant(number, "");
        destinationLineID = NoLine;
    }

    public CallTransferUIEvent(int sourceLineID, int destinationLineID) {
        super(sourceLineID);
        participant = null;
        this.destinationLineID = destinationLineID;

        // The static transferFailed flag on CallActiveFragmentBase is set before throwing, so it
        // stays set even though no event object results.
        if(sourceLineID == destinationLineID){
        	CallActiveFragmentBase.transferFailed = true;
        	throw new InvalidTransferException("Source and destination line IDs match");
        }
    }
    
    public boolean isLineToLineTransfer(){
        // Any destination above -1 counts, so participant events, and a line event built with a
        // negative destination, report false.
        return destinationLineID > NoLine;
    }
    
    public boolean isUriTransfer(){
        return participant != null;
    }
    
    public Participant getParticipant() {
        return participant;
    }
    
    public int getSourceLineID() {
        return lineID;
    }

    public int getDestinationLineID() {
        return destinationLineID;
    }
}
