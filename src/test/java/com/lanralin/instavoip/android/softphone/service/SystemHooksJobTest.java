/*
 * Checks that system broadcasts reach the app and change what its VoIP service does: boot,
 * cellular phone state, connectivity, the media button, Bluetooth state and the Firebase
 * instance-id event. Most tests use CallSetup for a logged-in screen with a registered account.
 * The boot tests instead log in by hand and build IVService themselves from the intent the boot
 * broadcast started, keeping it in bootService so tearDown can destroy it. The outcomes are read
 * from FarEnd line-state strings, the manager's last account status event, Robolectric's queue of
 * started services, and views on the call screen.
 */
package com.lanralin.instavoip.android.softphone.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.NetworkTypeChangeEvent;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.standin.FarEnd;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Receivers and system hooks: boot autostart (BootReceiver), cellular call tracking
 * (CallReceiver), connectivity (ConnectionMonitor), the media button (RemoteControlReceiver), the
 * Bluetooth adapter and headset (BluetoothLocal) and push token registration
 * (MyFirebaseInstanceIDService, push/create).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemHooksJobTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call CallSetup.start.
     */
    private CallSetup setup;
    private CallActivity callScreen;
    /**
     * Set only by the tests that build the service from a boot start.
     */
    private ServiceController<IVService> bootService;

    @After
    public void tearDown() throws Exception {
        if (setup != null) {
            setup.finish();
        }
        // A boot-built service sits outside CallSetup, so this repeats CallSetup.finish's
        // teardown: destroy it, let engine events drain, and drop the static default bus so this
        // test's subscribers don't reach the next one.
        if (bootService != null) {
            bootService.destroy();
            FarEnd.awaitIdle((int) CallSetup.TIMEOUT_MS);
            // With defaultInstance null, the next EventBus.getDefault() builds a fresh bus.
            Field f = EventBus.class.getDeclaredField("defaultInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static Intent phoneState(String state) {
        // Builds the broadcast telephony sends on a cellular call state change, for example
        // EXTRA_STATE_OFFHOOK when a call is up and EXTRA_STATE_IDLE when it ends.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    /** The network types that ConnectionMonitor reports. */
    public static class NetworkTypes {
        /**
         * A thread-safe list, so the test can read whatever onEvent added on the thread the bus
         * posted from.
         */
        final List<ConnectionMonitor.NetworkType> seen = new CopyOnWriteArrayList<>();

        /**
         * EventBus 2 finds this handler by the method name onEvent and its parameter type.
         */
        public void onEvent(NetworkTypeChangeEvent event) {
            seen.add(event.getNetworkType());
        }
    }

    private Intent nextStartedService() {
        // Each call takes one start off Robolectric's queue and returns null once the queue is
        // empty, which the drain loops rely on.
        return shadowOf(app).getNextStartedService();
    }

    private int sipId() throws Exception {
        return DatabaseManager.getInstance().getSipIDForDefaultAccount();
    }

    /** Idles until the service the boot started has the default account registered. */
    private void awaitBootServiceRegistered() throws Exception {
        final int sipId = sipId();
        MainLooper.idleUntil(() -> {
            // Lets queued engine events arrive before each check, for at most 100 ms per round.
            FarEnd.awaitIdle(100);
            // Reads the static manager, which here belongs to the service built from the boot
            // start.
            AccountStatusChangeEvent e = IVService.getInstavoipMgr().getLastKnownStatusEvent(sipId);
            return e != null && e.getStatus() == Account.Status.PROXY_REGISTERED;
        }, CallSetup.TIMEOUT_MS, "the account to register");
    }

    /** An outgoing SIP call from the main screen, answered by the far end; returns its line. */
    private int activeCall() {
        setup.main.callNumber("1002");
        callScreen = setup.awaitCallScreen();
        // Read as soon as the call screen starts; the lambda needs it as a final copy.
        final int line = setup.mgr().getForegroundLineID();
        // Waits for both the far end and the screen, so the view checks that follow find the
        // active-call fragment in place.
        setup.awaitUntil(() -> FarEnd.lineState(line).contains("state=active")
                && CallSetup.shown(callScreen, CallActiveFragmentBase.class) != null, "the call to be answered");
        return line;
    }

    @Test
    public void bootStartsTheVoipServiceWhichRegistersTheAccountUnlessAutostartIsOff() throws Exception {
        // Logs in without CallSetup, because the service must be started by the boot broadcast and
        // not by the main screen.
        BehindLicence.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice@acme.example", "Alice2026pw", "acme");
        // Drains the starts the login made, so the next nextStartedService can only return what
        // the boot started.
        while (nextStartedService() != null) {
            // services the login started
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainLooper.idleFor(100);
        Intent started = nextStartedService();
        assertNotNull("boot started a service", started);
        assertEquals(IVService.class.getName(), started.getComponent().getClassName());

        // what the system does with that start
        bootService = Robolectric.buildService(IVService.class, started).create().startCommand(0, 1);
        // The service, started from the boot intent alone, must register the default account on
        // its own.
        awaitBootServiceRegistered();

        // commit returns after the write, so the second boot broadcast sees autostart off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("autostart.enable", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainLooper.idleFor(100);
        // The first boot's start was already taken off the queue, so null here means the second
        // boot started nothing.
        assertNull("no start with autostart off", nextStartedService());
    }

    @Test
    public void aServiceStartedBeforeTheNetworkRegistersOnceItIsUp() throws Exception {
        BehindLicence.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice@acme.example", "Alice2026pw", "acme");
        while (nextStartedService() != null) {
            // services the login started
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be put back once the service is up.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // a process started at boot knows nothing of the network yet
        Field type = ConnectionMonitor.class.getDeclaredField("connectionType");
        type.setAccessible(true);
        type.set(null, -1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        MainLooper.idleFor(100);
        // The service comes up while no network is active.
        bootService = Robolectric.buildService(IVService.class, nextStartedService()).create().startCommand(0, 1);
        // Gives the service time to start while there is still no network, before the network
        // returns.
        MainLooper.idleFor(500);

        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network info alone isn't enough; registration must follow from this
        // broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitBootServiceRegistered();
    }

    @Test
    public void aCellularCallRejectsIncomingSipCallsUntilItEnds() throws Exception {
        setup = CallSetup.start();
        // OFFHOOK means a cellular call is in progress.
        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        // There is nothing to wait for here, so it just lets the broadcast be handled.
        setup.settle();

        final int rejected = FarEnd.incomingCall("Carol <sip:1003@acme.example>", sipId());
        // The returned line must be non-negative for the lineState checks on it to mean anything.
        assertTrue(rejected >= 0);
        // calls=0 on that line means the app turned the SIP call away.
        setup.awaitUntil(() -> FarEnd.lineState(rejected).contains("calls=0"), "the SIP call to be rejected");

        app.sendBroadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE));
        setup.settle();
        // After IDLE, the same caller must get through.
        final int ringing = FarEnd.incomingCall("Carol <sip:1003@acme.example>", sipId());
        // Also consumes the CallActivity start, showing the app accepted the call.
        setup.awaitCallScreen();
        setup.settle();
        assertTrue(FarEnd.lineState(ringing), FarEnd.lineState(ringing).contains("state=incoming"));
        // Ends the ringing call so it doesn't outlive the test.
        FarEnd.hangup(ringing);
    }

    @Test
    public void aNetworkTypeChangeEndsTheCallsAndRegistersAgain() throws Exception {
        setup = CallSetup.start();
        final int line = activeCall();
        final int sipId = sipId();
        // Compared by identity below: any new event object means a fresh status report after the
        // change.
        final AccountStatusChangeEvent before = setup.mgr().getLastKnownStatusEvent(sipId);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Picks the type the current network is not, so the broadcast is a real change: if it is
        // on WIFI it moves to MOBILE, and otherwise to WIFI.
        int other = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
        // Arguments: CONNECTED detailed state, the chosen type, subtype 0, available, and
        // CONNECTED state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, other, 0, true,
                NetworkInfo.State.CONNECTED));
        NetworkTypes reported = new NetworkTypes();
        // Registered just before the broadcast, so it sees only the reports this change causes.
        EventBus.getDefault().register(reported);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The change must end the call that was active.
        setup.awaitUntil(() -> FarEnd.lineState(line).contains("calls=0"), "the call to end");
        // Both a new event and a registered status are needed, since the old event could itself
        // already read as registered.
        setup.awaitUntil(() -> setup.mgr().getLastKnownStatusEvent(sipId) != before && setup.registered(), "the account to register again");
        EventBus.getDefault().unregister(reported);
        // the change is reported with the type switched to, not the one before it
        assertEquals(Collections.singletonList(other == ConnectivityManager.TYPE_WIFI
                ? ConnectionMonitor.NetworkType.WIFI : ConnectionMonitor.NetworkType.MOBILE), reported.seen);
    }

    @Test
    public void withoutConnectivityNoCallIsPlacedUntilItIsBack() {
        setup = CallSetup.start();
        // Only the broadcast extra says there is no network; the active network info is left as it
        // was.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        setup.settle();
        setup.main.callNumber("1002");
        setup.settle();
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("calls=0"));

        // The same broadcast without the extra reports connectivity back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        setup.settle();
        // The same dial path now reaches an active call.
        final int line = activeCall();
        FarEnd.hangup(line);
    }

    @Test
    public void theHeadsetButtonHangsUpTheCall() {
        setup = CallSetup.start();
        final int line = activeCall();

        // Only the key-down of the headset hook is sent, with no key-up.
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        // An explicit component delivers the broadcast straight to RemoteControlReceiver, whatever
        // else is registered for media buttons.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, press));

        setup.awaitUntil(() -> FarEnd.lineState(line).contains("calls=0"), "the call to end");
    }

    @Test
    public void bluetoothCarriesTheCallUntilItIsTurnedOff() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled before CallSetup.start, so the service finds Bluetooth on from the start.
        shadowOf(adapter).setEnabled(true);
        setup = CallSetup.start();
        activeCall();
        setup.awaitUntil(() -> setup.service.mCurrentOutputMode == IVService.AudioOutputModes.Bluetooth
                && callScreen.findViewById(R.id.all_audio_test) != null, "the call on Bluetooth");
        // While on Bluetooth, the audio button shows and the speaker toggle is hidden.
        assertEquals(View.VISIBLE, callScreen.findViewById(R.id.all_audio_test).getVisibility());
        assertEquals(View.GONE, callScreen.findViewById(R.id.call_option_button_speaker).getVisibility());

        // Both the adapter state and the broadcast extra say off, so they agree whichever one the
        // app reads.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // The speaker toggle showing again means the call has left Bluetooth.
        setup.awaitUntil(() -> callScreen.findViewById(R.id.call_option_button_speaker).getVisibility() == View.VISIBLE,
                "the speaker toggle");
        assertEquals(View.GONE, callScreen.findViewById(R.id.all_audio_test).getVisibility());
    }

    @Test
    public void thePushTokenIsKeptAndRegisteredAtLogin() {
        // The Firebase host sends INSTANCE_ID_EVENT when it issues the token; the manifest routes it
        // to the app's service, which the system then creates.
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        // The package is set, so the manifest's intent filter is resolved within this app only.
        ResolveInfo ri = app.getPackageManager().resolveService(event, 0);
        assertNotNull("a service takes INSTANCE_ID_EVENT", ri);
        assertEquals(MyFirebaseInstanceIDService.class.getName(), ri.serviceInfo.name);
        // Only created, as the system does when the event is routed to the service.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, event).create();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The token must be kept in the default preferences under firebase_id.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("firebase_id", ""));

        // Nothing may reach push/create before a user logs in.
        assertTrue("nothing registered before a user logs in", BehindLicence.server().pushes().isEmpty());

        BehindLicence.login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "alice@acme.example", "Alice2026pw", "acme");
        MainLooper.idleUntil(() -> !BehindLicence.server().pushes().isEmpty(), CallSetup.TIMEOUT_MS, "push/create");
        List<Map<String, Object>> pushes = BehindLicence.server().pushes();
        // Checks the latest registration, in case there is more than one.
        Map<String, Object> push = pushes.get(pushes.size() - 1);
        assertEquals(token, push.get("device_token"));
        // The device field is the logged-in account's SIP address, and the token is sent
        // separately.
        assertEquals("sip:1001m@acme.example", push.get("device"));
        assertEquals("firebase", push.get("network"));
    }
}
