/*
 * Checks that calls end up in the local History table once they end, with the right number, type,
 * contact name and times. Each test drives a real call path (the dial pad, a posted
 * PlaceCallUIEvent, or an incoming call from FarEnd), has the far end hang up, and then waits
 * until exactly one row appears. The rows are read through the same DatabaseManager singleton the
 * app writes to, so setUp empties the table before each test.
 */
package com.lanralin.instavoip.android.softphone.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.standin.FarEnd;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Local call log: every call that ends is written to the History table
 * (HistoryUtils.addToHistory from the VoIP manager), with its number, type and times.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogJobTest {

    private CallSetup setup;

    @Before
    public void setUp() {
        // The login and registration come first, so the wipe that follows also removes anything
        // logged during start-up.
        setup = CallSetup.start();
        // the database manager is static: an earlier test's calls would still be in the log
        DatabaseManager.getInstance().deleteAll(History.class);
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    private List<History> log() {
        // getHistory(false) is the view every test counts rows in; the missed-call test also
        // checks the true variant.
        return DatabaseManager.getInstance().getHistory(false);
    }

    @Test
    public void answeredCallIsLoggedWhenItEnds() {
        setup.main.callNumber("1002");
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=active"), "the call to be answered");
        // Keeps the call up for a while before hangup, which the duration check of at least one
        // second below relies on.
        MainLooper.idleFor(1500);
        // Nothing is written while the call is up; the row only appears once it ends.
        assertEquals(0, log().size());

        FarEnd.hangup(0);
        setup.awaitUntil(() -> log().size() == 1, "the call in the log");
        History h = log().get(0);
        assertEquals("1002", h.getCallNumber());
        assertEquals(CallTypes.OUTBOUND_CONNECTED, h.getCallType());
        // Integer division truncates: a call of 1999 ms gives 1 s, and one of 999 ms gives 0 s and
        // fails.
        long seconds = (h.getCallEndDate().getTime() - h.getCallStartDate().getTime()) / 1000;
        assertTrue("call lasted " + seconds + " s", seconds >= 1);
    }

    @Test
    public void callPlacedForAContactIsLoggedFromWhenItWasPlaced() {
        Contact bob = new Contact();
        bob.setName("Bob");
        bob.setNumber("1002");
        // Taken before the event is posted, so a start date set when the call is placed is at or
        // after it.
        long placed = System.currentTimeMillis();
        // Places the call from a Contact over the EventBus rather than the dial pad, which is what
        // carries the contact name into the row.
        EventBus.getDefault().post(new PlaceCallUIEvent(bob));
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=active"), "the call to be answered");

        FarEnd.hangup(0);
        setup.awaitUntil(() -> log().size() == 1, "the call in the log");
        History h = log().get(0);
        assertEquals("Bob", h.getContactName());
        assertTrue("started " + h.getCallStartDate(), h.getCallStartDate().getTime() >= placed);
    }

    @Test
    public void callNotAnsweredIsLoggedAsMissed() throws Exception {
        int account = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        FarEnd.incomingCall("sip:1003@acme.example", account);
        // Either state string counts as ringing; hanging up before any answer is what makes the
        // call missed.
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=ringing") || FarEnd.lineState(0).contains("state=incoming"), "the call to ring");
        FarEnd.hangup(0);
        setup.awaitUntil(() -> log().size() == 1, "the call in the log");
        // The logged number is the user part of the caller's SIP URI, without scheme or host.
        assertEquals("1003", log().get(0).getCallNumber());
        assertEquals(CallTypes.INBOUND_MISSED, log().get(0).getCallType());
        // The missed row must also show up in getHistory(true).
        assertEquals(1, DatabaseManager.getInstance().getHistory(true).size());
    }
}
