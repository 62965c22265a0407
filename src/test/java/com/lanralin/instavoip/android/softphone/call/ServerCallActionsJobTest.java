package com.lanralin.instavoip.android.softphone.call;

import static com.lanralin.instavoip.android.softphone.call.CallScreens.activeScreen;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.choosePopupItem;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.testsupport.NsApi;
import com.minovex.instavoip.standin.FarEnd;

import java.util.List;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * In-call server actions on the active call screen: switch the call to another of the
 * user's phones (device/read, call/call to MoveMyCall), record on / off (call/read,
 * call/record_on|off), hide the call, call a contact, against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallActionsJobTest {

    private CallSetup setup;
    private NsApiServer server;

    @Before
    public void setUp() {
        setup = CallSetup.start();
        server = NsApi.server();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    private CallActiveFragmentBase activeCall() {
        setup.main.callNumber("1002");
        CallActivity call = setup.awaitCallScreen();
        return activeScreen(setup, call, 0);
    }

    /**
     * Waits until the path has more than before hits and returns the newest, e.g. before=2 waits
     * for a third hit and returns hits.get(2).
     */
    private NsApiServer.Hit last(String what, int before) {
        setup.awaitUntil(() -> server.hits(what).size() > before, what);
        List<NsApiServer.Hit> hits = server.hits(what);
        return hits.get(hits.size() - 1);
    }

    private AlertDialog awaitDialog(AlertDialog before) {
        // Three conditions: a different dialog from before, not a ProgressDialog shown while a
        // request runs, and showing.
        setup.awaitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void switchPhoneThenRecordOnAndOff() {
        CallActiveFragmentBase screen = activeCall();
        // The recording mark sits in the activity, not the fragment, so it is looked up there once
        // and polled later.
        View recordImage = screen.getActivity().findViewById(R.id.callbar_record_image);

        // switch phone: the user's other registered phones
        int calls = server.hits("call/call").size();
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.call_option_button_switch_phone);
        AlertDialog phones = awaitDialog(before);
        ListView list = (ListView) phones.findViewById(R.id.listView1);
        // One row only: the user's other registered phone, shown as extension, model and a cut-off
        // tail.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1001 | Yealink SIP-T46S ...", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        NsApiServer.Hit move = last("call/call", calls);
        // The move request originates from extension 1001, goes to MoveMyCall in the account's
        // domain, and carries the user's uid.
        assertEquals("1001", move.params.get("origination"));
        assertEquals("sip:MoveMyCall@acme.example", move.params.get("destination"));
        assertEquals("1001@acme.example", move.params.get("uid"));

        // record on: the call the server knows (the switched one) is recorded
        int on = server.hits("call/record_on").size();
        click(screen, R.id.call_option_button_more);
        // Row 1 of the More menu is the record item; its label switches between start and stop.
        choosePopupItem(setup, 1);
        // Recording must use the callid of the switched call from the move request.
        assertEquals(move.params.get("callid"), last("call/record_on", on).params.get("callid"));
        setup.awaitUntil(() -> recordImage.getVisibility() == View.VISIBLE, "the recording mark");

        int off = server.hits("call/record_off").size();
        click(screen, R.id.call_option_button_more);
        choosePopupItem(setup, 1);
        assertEquals(move.params.get("callid"), last("call/record_off", off).params.get("callid"));
        // INVISIBLE rather than GONE: the mark keeps its space in the layout.
        setup.awaitUntil(() -> recordImage.getVisibility() == View.INVISIBLE, "no recording mark");
    }

    @Test
    public void hideCallKeepsItAndAContactIsCalledFromTheCallScreen() {
        CallActiveFragmentBase screen = activeCall();
        CallActivity call = (CallActivity) screen.getActivity();

        // More > Hide call: the main screen comes forward, the call goes on
        click(screen, R.id.call_option_button_more);
        // Row 0 of the More menu hides the call.
        choosePopupItem(setup, 0);
        Intent main = shadowOf(setup.app).getNextStartedActivity();
        assertEquals(MainActivityTabbed.class.getName(), main.getComponent().getClassName());
        assertFalse(call.isFinishing());
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=active"));

        // Contacts: Gus Green has only a home number, which is called at once as a second call
        setup.awaitUntil(() -> !ServerContact.serverContacts.isEmpty(), "the server contacts");
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        click(screen, R.id.call_option_button_contacts);
        AlertDialog contacts = awaitDialog(before);
        ListView list = contacts.getListView();
        // Found by home number, not by position, because the list order is not pinned; -1 means
        // not listed.
        int gus = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("7185550160".equals(((Contact) list.getAdapter().getItem(i)).getHomeNumber())) {
                gus = i;
            }
        }
        assertTrue("Gus Green listed", gus >= 0);
        list.performItemClick(null, gus, gus);
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("sip:7185550160@acme.example"), "the call to Gus Green");
    }

    @Test
    public void recordingThatFailsShowsTheErrorAndStaysOff() {
        CallActiveFragmentBase screen = activeCall();
        // The next call/read request gets a 500; the record action depends on that request.
        server.failNext("call/read", 500);
        click(screen, R.id.call_option_button_more);
        choosePopupItem(setup, 1);
        // The failure must show as the error_recording toast.
        setup.awaitUntil(() -> screen.getString(R.string.error_recording).equals(ShadowToast.getTextOfLatestToast()), "the error");
        // The recording mark stays hidden after the failed attempt.
        assertEquals(View.INVISIBLE, screen.getActivity().findViewById(R.id.callbar_record_image).getVisibility());

        // the menu still offers to start recording
        click(screen, R.id.call_option_button_more);
        // popupItem reads the row's text without tapping it; the row must still read record_start.
        setup.awaitUntil(() -> CallScreens.popupItem(1) != null, "the menu");
        assertEquals(screen.getString(R.string.record_start), CallScreens.popupItem(1));
    }
}
