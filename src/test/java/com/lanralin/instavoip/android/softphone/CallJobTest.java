/*
 * Robolectric tests that drive the softphone through its real screens while FarEnd plays the
 * remote SIP side and BehindLicence.server() records the API requests the app sends. Each test
 * gets a fresh CallSetup from setUp. The tests act through view clicks or setup.main, then wait
 * with setup.awaitUntil until a condition holds; the string passed with it names what is awaited.
 * They check the result in three places: the app's line manager (setup.mgr()), FarEnd's per-line
 * state text, and the dialogs, toasts, notifications and shadows Robolectric keeps. Static helpers
 * here find popup lists and text in view trees, where dialogs and popups live outside the
 * activity.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garnelio.call.CallActiveFragment;
import com.garnelio.call.IncomingFragment;
import com.garnelio.call.OutgoingFragment;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;
import com.lanralin.instavoip.android.softphone.service.DeviceRingtone;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.instavoip.android.softphone.utils.MessageUtils;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.callmgr.Call;
import com.minovex.instavoip.standin.FarEnd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Place a SIP call from the dial pad: outgoing screen with ringback, far end answers,
 * active-call screen with timer and names. Cellular click-to-call through the calling-method
 * chooser and the call/call API. Incoming call: ring, vibration, notification, incoming
 * screen, answer; reject; auto-reject while a cellular call is off hook. Then the rules the calls
 * rest on: the call limit, no connectivity, a failed call, the "ask every time" prompt and its
 * "don't ask again".
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest {

    /**
     * Replaced before every test; tests use it for the main activity, the application, the line
     * manager, the call screen and the waits.
     */
    private CallSetup setup;

    /**
     * Starts the app harness before each test, then sets the static FarEnd answer delay to -1.
     */
    @Before
    public void setUp() {
        setup = CallSetup.start();
        FarEnd.setAnswerDelay(-1);
    }

    /**
     * Puts the static FarEnd answer delay back to 500 before finishing the harness, so the -1 from
     * setUp doesn't outlast this class's tests.
     */
    @After
    public void tearDown() {
        FarEnd.setAnswerDelay(500);
        setup.finish();
    }

    /**
     * Types digits on the dial pad and presses its call button, opening the dialer only when that
     * button isn't in the main view tree yet.
     */
    private void dial(String digits) {
        if (setup.main.findViewById(R.id.dialpad_floating_call_button) == null) {
            setup.main.showDialer();
        }
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_floating_call_button) != null, "the dial pad");
        // Long-presses the dial pad's back key before any digit is typed.
        setup.main.findViewById(R.id.dialpadButton_dtmf_back).performLongClick();
        for (char c : digits.toCharArray()) {
            // Each character maps to a view id by name, e.g. '1' to dialpadButton_dtmf_1;
            // getIdentifier returns 0 for a name with no id, so a character without a button fails
            // the test at the click.
            int id = setup.main.getResources().getIdentifier("dialpadButton_dtmf_" + c, "id", setup.main.getPackageName());
            setup.main.findViewById(id).performClick();
        }
        setup.main.findViewById(R.id.dialpad_floating_call_button).performClick();
    }

    /**
     * The contact wait must come first, because the active screen is later expected to show the
     * server contact's name for 1002 instead of the number.
     */
    @Test
    public void sipCallFromTheDialPadIsAnsweredAndShownActive() {
        // the main screen's contact list names the active call
        MainLooper.idleUntil(() -> ServerContact.getContactForNumber("1002") != null, 30000, "the server contacts");
        dial("1002");
        CallActivity call = setup.awaitCallScreen();
        // The line just dialled is the foreground one; the same id is then checked in both the
        // app's line manager and FarEnd.
        int line = setup.mgr().getForegroundLineID();
        setup.awaitUntil(() -> setup.mgr().getLineStatus(line) == CallStatus.OUTGOING_RINGBACK, "ringback");
        // The FarEnd line state is a text of key=value pieces and doubles as the assertion
        // message, so a failure prints the whole state.
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("uri=sip:1002@acme.example"));
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("tone=RINGBACK"));
        // The fragment check and the indicator text are tested inside one wait, so both must hold
        // at the same moment.
        setup.awaitUntil(() -> CallSetup.shown(call, OutgoingFragment.class) != null
                && call.getString(R.string.call_ringing).equals(((TextView) call.findViewById(R.id.call_incoming_outgoing_indicator)).getText().toString()),
                "the outgoing screen to show ringing");
        assertEquals("1002", ((TextView) call.findViewById(R.id.call_incoming_outgoing_id)).getText().toString());

        // Answering from the far end is what moves the app from the outgoing screen to the
        // active-call screen.
        FarEnd.answer(line);
        setup.awaitUntil(() -> CallSetup.shown(call, CallActiveFragment.class) != null, "the active-call screen");
        // Lets pending work run so the active fragment's views are filled before they are read.
        setup.settle();
        View active = CallSetup.shown(call, CallActiveFragment.class).getView();
        // The indicator now holds the call timer as three two-digit fields, e.g. 00:00:01.
        assertTrue(((TextView) active.findViewById(R.id.call_incoming_outgoing_indicator)).getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        // The name comes from the server contact found for 1002 at the start of the test.
        assertEquals("Bob Baker", ((TextView) active.findViewById(R.id.call_incoming_outgoing_id)).getText().toString());
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("state=active"));
    }

    /**
     * Starts a call from the far end to the default account's SIP id and returns the line it
     * arrives on.
     */
    private int ringIn(String from) throws Exception {
        return FarEnd.incomingCall(from, DatabaseManager.getInstance().getSipIDForDefaultAccount());
    }

    /**
     * Reads the notification posted under IVService.fgServiceID: null when there is none,
     * otherwise its text extra, which String.valueOf turns into "null" if that extra is missing.
     */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) setup.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(IVService.fgServiceID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        // the device's default ringtone, as a phone has one
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(setup.app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The quoted display name is what the incoming screen and the notification must show.
        int line = ringIn("\"Carol Chen\" <sip:1003@acme.example>");
        CallActivity call = setup.awaitCallScreen();
        setup.awaitUntil(() -> CallSetup.shown(call, IncomingFragment.class) != null, "the incoming screen");
        assertEquals(call.getString(R.string.call_incoming), ((TextView) call.findViewById(R.id.call_incoming_outgoing_indicator)).getText().toString());
        assertTrue(((TextView) call.findViewById(R.id.call_incoming_outgoing_id)).getText().toString().contains("Carol Chen"));
        assertTrue("ringtone", DeviceRingtone.INSTANCE.isPlaying());
        Vibrator vibrator = (Vibrator) setup.app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue("vibrating", shadowOf(vibrator).isVibrating());
        // The expected text is the incoming-call string followed directly by the caller's display
        // name, with nothing added between them.
        assertEquals(setup.app.getString(R.string.notification_incoming_call) + "Carol Chen", notificationText());

        // Answering from the incoming screen must stop both the ringtone and the vibration started
        // for the ring.
        call.findViewById(R.id.call_answer_button).performClick();
        setup.awaitUntil(() -> CallSetup.shown(call, CallActiveFragment.class) != null, "the active-call screen");
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("state=active"));
        assertFalse("ringtone stopped", DeviceRingtone.INSTANCE.isPlaying());
        assertFalse("vibration stopped", shadowOf(vibrator).isVibrating());
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        int line = ringIn("\"Carol Chen\" <sip:1003@acme.example>");
        CallActivity call = setup.awaitCallScreen();
        setup.awaitUntil(() -> CallSetup.shown(call, IncomingFragment.class) != null, "the incoming screen");

        // The incoming screen's bottom-left button rejects the call.
        CallSetup.shown(call, IncomingFragment.class).getView().findViewById(R.id.call_bottom_left_button).performClick();
        setup.awaitUntil(() -> call.isFinishing(), "the call screen to close");
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("state=idle"));
        // After the reject no line is left in use.
        assertEquals(0, setup.mgr().linesInUseCount());
        assertFalse("ringtone stopped", DeviceRingtone.INSTANCE.isPlaying());
    }

    @Test
    public void incomingCallIsRejectedWhileACellularCallIsUp() throws Exception {
        TelephonyManager tm = (TelephonyManager) setup.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a cellular call off hook the incoming SIP call is expected to be refused without
        // any answer from the user; the test waits only for the line to become IDLE.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);

        int line = ringIn("\"Carol Chen\" <sip:1003@acme.example>");
        setup.awaitUntil(() -> setup.mgr().getLineStatus(line) == CallStatus.IDLE, "the call to be rejected");
        assertTrue(FarEnd.lineState(line), FarEnd.lineState(line).contains("state=idle"));
    }

    /** The list of the popup window showing last (the calling-method chooser). */
    static ListView popupList() {
        // Walks the window roots from the last back to the first, so the newest window wins; e.g.
        // with roots [main, popup] the popup's list is returned.
        String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = roots.length - 1; i >= 0; i--) {
            View root = WindowManagerGlobal.getInstance().getRootView(roots[i]);
            if (root instanceof ViewGroup) {
                ListView lv = findList((ViewGroup) root);
                if (lv != null) {
                    return lv;
                }
            }
        }
        throw new AssertionError("no popup list showing");
    }

    /**
     * Depth-first search in child order that returns the first ListView found below g, or null
     * when there is none.
     */
    private static ListView findList(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ListView) {
                return (ListView) v;
            }
            if (v instanceof ViewGroup) {
                ListView lv = findList((ViewGroup) v);
                if (lv != null) {
                    return lv;
                }
            }
        }
        return null;
    }

    /**
     * Opens the calling-method chooser, idles 100 ms so the popup shows, then clicks the item
     * whose MenuItem title equals title; an unknown title fails the test.
     */
    static void chooseCallingMethod(CallSetup setup, String title) {
        setup.main.findViewById(R.id.dialpad_select_calling_method).performClick();
        MainLooper.idleFor(100);
        ListView list = popupList();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) list.getItemAtPosition(i)).getTitle()))) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                MainLooper.idleFor(100);
                return;
            }
        }
        throw new AssertionError("no calling method " + title);
    }

    @Test
    public void cellularCallGoesThroughTheServerWithAWaitDialog() {
        TelephonyManager tm = (TelephonyManager) setup.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device's own number set here is expected back as the origination parameter of the
        // call/call request.
        shadowOf(tm).setLine1Number("2125550123");
        // Counting the earlier call/call hits first lets the test pick out the request it causes,
        // at index from.
        int from = BehindLicence.server().hits("call/call").size();

        setup.main.showDialer();
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_select_calling_method) != null, "the dial pad");
        assertEquals(View.VISIBLE, setup.main.findViewById(R.id.dialpad_select_calling_method).getVisibility());
        chooseCallingMethod(setup, setup.app.getString(R.string.call_type_phone));
        dial("1002");

        // The latest dialog must be the wait dialog; the cast fails if another kind of dialog came
        // last.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The message is wait_message_1, a space, the dialled number, a full stop and a newline,
        // then wait_message_2.
        assertEquals(setup.app.getString(R.string.cellular_call_wait_message_1) + " 1002.\n"
                + setup.app.getString(R.string.cellular_call_wait_message_2), shadowOf(wait).getMessage().toString());
        setup.awaitUntil(() -> BehindLicence.server().hits("call/call").size() > from, "the call/call request");
        NsApiServer.Hit hit = BehindLicence.server().hits("call/call").get(from);
        assertEquals(200, hit.status);
        assertEquals("2125550123", hit.params.get("origination"));
        assertEquals("1001@acme.example", hit.params.get("uid"));
        assertTrue(hit.params.get("destination"), hit.params.get("destination").startsWith("sip:1002@"));
        // A cellular call goes only through the server request, so no SIP line may be taken.
        assertEquals("no SIP call", 0, setup.mgr().linesInUseCount());
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=idle"));
    }

    @Test
    public void aThirdCallIsRefusedAsTooManyCalls() {
        // callNumber places the calls directly, without the dial pad.
        setup.main.callNumber("1002");
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("uri=sip:1002@acme.example"), "the first call");
        setup.main.callNumber("1003");
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("uri=sip:1003@acme.example"), "the second call");
        // Two participants is the state in which a third call must be refused.
        assertEquals(2, setup.mgr().totalParticipants());

        setup.main.callNumber("1004");
        assertEquals(setup.app.getString(R.string.call_failed_too_many_calls), ShadowToast.getTextOfLatestToast());
        // Lets any pending work run before checking that both existing calls are unchanged.
        setup.settle();
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("uri=sip:1002@acme.example"));
        assertTrue(FarEnd.lineState(1), FarEnd.lineState(1).contains("uri=sip:1003@acme.example"));
        assertEquals(2, setup.mgr().totalParticipants());
    }

    /**
     * True if v or any view below it is a TextView showing exactly text.
     */
    private static boolean showsText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void noConnectivityPromptsAndPlacesNoCall() {
        WifiManager wifi = (WifiManager) setup.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off and a broadcast with the no-connectivity extra is sent, and the
        // test waits until the connection monitor reports it.
        wifi.setWifiEnabled(false);
        setup.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // ConnectionMonitor.isNoConnectivity is static, so the finally block sends connectivity
        // back even when an assertion fails.
        try {
            setup.awaitUntil(ConnectionMonitor::isNoConnectivity, "the connection monitor to see the network gone");

            dial("1002");
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertTrue(prompt.isShowing());
            // The prompt's whole decor view is searched because the text sits somewhere inside the
            // dialog layout.
            assertTrue("the Wi-Fi prompt", showsText(prompt.getWindow().getDecorView(), setup.app.getString(R.string.wifi_disabled)));
            setup.settle();
            assertEquals(0, setup.mgr().linesInUseCount());
            assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=idle"));
        } finally {
            // Idling after the broadcast lets the connection monitor see it before the next test
            // starts.
            setup.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
            MainLooper.idleFor(100);
        }
    }

    @Test
    public void aFailedCallSaysWhyAndClosesTheCallScreen() {
        dial("1002");
        CallActivity call = setup.awaitCallScreen();
        // the call screen covers the main screen, which pauses
        setup.mainController.pause().stop();
        // Read after the call screen is up, so it is the line of the call just dialled.
        int line = setup.mgr().getForegroundLineID();
        setup.awaitUntil(() -> setup.mgr().getLineStatus(line) == CallStatus.OUTGOING_RINGBACK, "ringback");

        // The far end fails the ringing call with PEER_NOT_FOUND.
        FarEnd.fail(line, Call.Error.PEER_NOT_FOUND);
        setup.awaitUntil(() -> setup.mgr().getLineStatus(line) == CallStatus.IDLE, "the line to go idle");
        setup.settle();
        // The expected text is the message resource that MessageUtils maps to this error value.
        String why = setup.app.getString(MessageUtils.getTypedMessageResourceID(Call.Error.class, Call.Error.PEER_NOT_FOUND));
        List<String> shown = new ArrayList<>();
        AlertDialog message = null;
        // Collects the message of every showing AlertDialog; message keeps the last one found.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                message = (AlertDialog) d;
                shown.add(String.valueOf(shadowOf(message).getMessage()));
            }
        }
        // Comparing whole lists demands exactly one showing alert with that text, which also means
        // message is not null below.
        assertEquals(Arrays.asList(why), shown);
        // the call screen closes once the message is dismissed
        assertFalse(call.isFinishing());
        // Dismissing the message is what lets the call screen finish.
        message.dismiss();
        MainLooper.idleFor(100);
        assertTrue(call.isFinishing());
    }

    @Test
    public void askEveryTimeOffersBothWaysAndCanRememberTheChoice() {
        TelephonyManager tm = (TelephonyManager) setup.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("2125550123");
        int from = BehindLicence.server().hits("call/call").size();
        setup.main.showDialer();
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_select_calling_method) != null, "the dial pad");
        // Choosing ask-every-time makes the next dial show a prompt offering both ways of calling.
        chooseCallingMethod(setup, setup.app.getString(R.string.call_type_ask));

        dial("1002");
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        RecyclerView ways = prompt.getRecyclerView();
        assertEquals(2, ways.getAdapter().getItemCount());
        prompt.setPromptCheckBoxChecked(true);   // don't ask again
        // The dialog's RecyclerView has not been laid out, so it is measured and laid out at
        // 1000x1000 so that findViewHolderForAdapterPosition has holders to return.
        ways.measure(0, 0);
        ways.layout(0, 0, 1000, 1000);
        ways.findViewHolderForAdapterPosition(1).itemView.performClick();   // via cellular
        // Exactly one new request, at from + 1, shows that the cellular way was taken.
        setup.awaitUntil(() -> BehindLicence.server().hits("call/call").size() == from + 1, "the call/call request");
        assertEquals(0, setup.mgr().linesInUseCount());

        // remembered: the next call goes the same way without asking
        ShadowDialog.reset();
        // The dialog record was reset just before, so only dialogs from this dial can count.
        dial("1003");
        // A second request, at from + 2, shows the remembered cellular way was used again.
        setup.awaitUntil(() -> BehindLicence.server().hits("call/call").size() == from + 2, "the second call/call request");
        // getLatestDialog may be null after the reset, and null is no MaterialDialog, so both no
        // dialog and a dialog of another kind pass.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }
}
