/*
 * Drives the softphone's VoIP service and the main screen's dial pad end to end under Robolectric,
 * with FarEnd standing in for the remote side of registrations and calls. Each test gets a new
 * CallSetup in setUp and hands it back in tearDown. Tests act the way the system or a user would,
 * through broadcasts, shadows and view clicks. They then wait with awaitUntil for the visible or
 * engine-side result, because registration, status updates and calls finish asynchronously.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.CallStatusEvent.CallStatus;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.objects.AutocompleteDialogNumber;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.android.Network;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.standin.FarEnd;

import de.greenrobot.event.EventBus;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * VoIP service: started and bound by the main screen, engine set up with the SIP account
 * from the database, registration shown in the dial pad; a network change registers again; the
 * service's end shuts the engine down; a registration error shows in the dial pad and the
 * notification. Dial pad: digits at the caret, + on long-press 0,
 * backspace and clear, contact suggestion and number picker, empty call button redials.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipServiceJobTest {

    /**
     * Per-test fixture giving the application, the main screen, the service controller and the
     * wait helpers; replaced in every setUp.
     */
    private CallSetup setup;

    @Before
    public void setUp() {
        // A new fixture for each test; the tests use setup.main and the engine at once, so start
        // must leave the service running and the main screen up.
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, because JUnit always calls @After methods.
        setup.finish();
    }

    @Test
    public void serviceRegistersTheAccountAndTheDialPadShowsIt() {
        // Dumps the engine's info subsystem to a string so the asserts can check that the SIP user
        // and domain read from the database reached the engine; the dump is also the assert
        // message, so a failure prints all of it.
        String tree = InstaVoIP.instance().infoSubsystem().persistTreeToMemory("info").buffer();
        assertTrue(tree, tree.contains("\"user\": \"1001m\""));
        assertTrue(tree, tree.contains("\"domain\": \"acme.example\""));

        setup.main.showDialer();
        // The status view exists only once showDialer's fragment is built, so wait for it before
        // looking it up.
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_header_status) != null, "the dial pad");
        // Lets queued updates land before the single read of the status below, which does not
        // wait.
        setup.settle();
        TextView status = (TextView) setup.main.findViewById(R.id.dialpad_header_status);
        // Compared with the string resource rather than literal text, so the check holds in any
        // locale.
        assertEquals(setup.main.getString(R.string.account_status_registered), status.getText().toString());
    }

    @Test
    public void aRegistrationErrorShowsInTheDialPadAndTheNotification() throws Exception {
        setup.main.showDialer();
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_header_status) != null, "the dial pad");
        TextView status = (TextView) setup.main.findViewById(R.id.dialpad_header_status);
        // Resolved once up front because the same text must appear in two places, the dial pad
        // status and the notification.
        String timeout = setup.main.getString(R.string.account_status_error_proxy_timeout);

        // FarEnd reports a PROXY_TIMEOUT registration failure for the default account's SIP id;
        // the app must turn that engine error into the user-facing string.
        FarEnd.registrationFailure(DatabaseManager.getInstance().getSipIDForDefaultAccount(), Account.Error.PROXY_TIMEOUT);
        // Polls the TextView captured above, so the status must be updated in place on that view.
        setup.awaitUntil(() -> timeout.equals(status.getText().toString()), "the dial pad to show the error");
        NotificationManager nm = (NotificationManager) setup.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground service's notification is looked up by the service's id fgServiceID, and
        // its EXTRA_TEXT must carry the error.
        Notification n = shadowOf(nm).getNotification(IVService.fgServiceID);
        assertEquals(timeout, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    /** Records the account status events the engine reports. */
    public static class StatusLog {
        /**
         * CopyOnWriteArrayList, so the test thread can poll and read the list while events are
         * added, possibly from another thread.
         */
        public final List<String> seen = new CopyOnWriteArrayList<>();

        /**
         * EventBus 2 finds subscriber methods by the name onEvent, so the name must stay. An error
         * event is logged by its error name, any other by its status name, e.g. CONFIGURING, then
         * PROXY_REGISTERED.
         */
        public void onEvent(AccountStatusChangeEvent e) {
            seen.add(e.isError() ? e.getError().name() : e.getStatus().name());
        }
    }

    @Test
    public void networkChangeRegistersAgainAndShutdownStopsTheEngine() {
        StatusLog log = new StatusLog();
        // Registered before the broadcast so the first status event after the network change is
        // not missed.
        EventBus.getDefault().register(log);
        ConnectivityManager cm = (ConnectivityManager) setup.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi network, so the service sees a usable network
        // when the change broadcast comes.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The broadcast the system sends on a network change; the service's answer to it is to
        // register the account again.
        setup.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        setup.awaitUntil(() -> log.seen.contains("PROXY_REGISTERED"), "the account to register again");
        // Order matters: the first event after the change must be CONFIGURING, before any
        // registered status.
        assertEquals("CONFIGURING", log.seen.get(0));
        assertTrue(setup.registered());

        // Runs the service's destroy; the engine reference the manager holds must be cleared to
        // null by it.
        setup.serviceController.destroy();
        assertNull(InstavoipManager.getInstaVoIP());
    }

    @Test
    public void wifiWithoutAnAddressYetStillGivesTheEngineAnAddress() {
        ConnectivityManager cm = (ConnectivityManager) setup.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // newInstance takes only the numeric type, so the type name is set through reflection to
        // match it.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // connected, but DHCP has not given the Wi-Fi an address yet: it reports 0
        shadowOf((WifiManager) setup.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());

        // Looks up the system address with no interface hint and a loopback target; it must still
        // give an address, not null, while Wi-Fi reports 0.
        assertNotNull(Network.getSystemIpAddressDefault(Network.InterfaceHint.Use.NO, new InetSocketAddress("127.0.0.1", 5060)));
    }

    /**
     * Clicks each key by resource name dialpadButton_dtmf_<key>, mapping * to star and # to hash,
     * e.g. "1#" clicks dtmf_1 then dtmf_hash; other characters are not mapped.
     */
    private void press(String keys) {
        for (char c : keys.toCharArray()) {
            String name = c == '*' ? "star" : c == '#' ? "hash" : String.valueOf(c);
            setup.main.findViewById(setup.main.getResources().getIdentifier("dialpadButton_dtmf_" + name, "id", setup.main.getPackageName())).performClick();
        }
    }

    @Test
    public void dialPadEditsAtTheCaretAndCallsAPickedContactNumber() {
        // Changes FarEnd's answer delay for this test only; the last line sets it back to 500.
        FarEnd.setAnswerDelay(-1);
        // Waits up to 30000 ms on the main looper until the server contact holding Dana Diaz's
        // number has loaded; the suggestion step needs it.
        MainLooper.idleUntil(() -> ServerContact.getContactForNumber("2125550150") != null, 30000, "the server contacts");
        setup.main.showDialer();
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_header_number) != null, "the dial pad");
        EditText field = (EditText) setup.main.findViewById(R.id.dialpad_header_number);

        // Typing "123", moving the caret to 1 and typing 9 gives "1923" with the caret after 9.
        // Long-press 0 then puts + there, giving "19+23", back removes the character before the
        // caret, and long-press back clears the field.
        press("123");
        field.setSelection(1);
        press("9");
        assertEquals("1923", field.getText().toString());
        setup.main.findViewById(R.id.dialpadButton_dtmf_0).performLongClick();
        assertEquals("19+23", field.getText().toString());
        setup.main.findViewById(R.id.dialpadButton_dtmf_back).performClick();
        assertEquals("1923", field.getText().toString());
        setup.main.findViewById(R.id.dialpadButton_dtmf_back).performLongClick();
        assertEquals("", field.getText().toString());

        // a suggestion with two numbers opens the number picker
        press("212555015");
        // Typing 212555015, a prefix of Dana Diaz's first number, must leave her as the only
        // suggestion.
        ListView suggestions = (ListView) setup.main.findViewById(R.id.call_contact_suggestions);
        setup.awaitUntil(() -> suggestions.getAdapter().getCount() == 1, "one suggestion");
        assertEquals("Dana Diaz", ((Contact) suggestions.getAdapter().getItem(0)).getWholeName());
        suggestions.performItemClick(null, 0, 0);
        // The picker is the newest dialog; its numbers are read from its list so both order and
        // content can be checked.
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            offered.add(((AutocompleteDialogNumber) numbers.getAdapter().getItem(i)).getNumber());
        }
        assertEquals(Arrays.asList("2125550150", "9175550151"), offered);
        // Index 1 is the second number, 9175550151, so the call must go to the picked number and
        // not to the first one.
        int cell = 1;
        numbers.performItemClick(null, cell, cell);
        // FarEnd's line state shows the dialed URI with the account's domain.
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("uri=sip:9175550151@acme.example"), "the call to the picked number");

        // after the call, the call button on an empty field brings the number back
        FarEnd.hangup(0);
        setup.awaitUntil(() -> setup.mgr().linesInUseCount() == 0 && setup.mgr().getLineStatus(0) == CallStatus.IDLE, "the call to end");
        setup.main.showDialer();
        setup.awaitUntil(() -> setup.main.findViewById(R.id.dialpad_header_number) != null, "the dial pad");
        EditText again = (EditText) setup.main.findViewById(R.id.dialpad_header_number);
        // The field starts empty after the call.
        assertEquals("", again.getText().toString());
        // Tapping call on the empty field fills in the last number called, 9175550151, instead of
        // placing a call.
        setup.main.findViewById(R.id.dialpad_floating_call_button).performClick();
        assertEquals("9175550151", again.getText().toString());
        FarEnd.setAnswerDelay(500);
    }
}
