package com.lanralin.instavoip.android.softphone.call;

import static com.lanralin.instavoip.android.softphone.call.CallScreens.activeScreen;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.choosePopupItem;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.click;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.dialPad;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;

import com.garnelio.call.CallActiveFragment;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.minovex.instavoip.standin.FarEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * In-call controls on the active call screen (CallActiveFragmentBase), against the engine
 * stand-in: mute, hold, speaker, the speaker / handset / Bluetooth route menu, keypad DTMF, hang up
 * by tap and by long press, the headset button, the proximity wake lock.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsJobTest {

    /**
     * Per-test fixture, built anew in setUp and released in tearDown.
     */
    private CallSetup setup;

    @Before
    public void setUp() {
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    @Test
    public void controlsReachTheEngineAndTapHangsUp() {
        // Outgoing call to 1002; awaitCallScreen returns the CallActivity that opens for it.
        setup.main.callNumber("1002");
        CallActivity call = setup.awaitCallScreen();
        CallActiveFragmentBase screen = activeScreen(setup, call, 0);

        click(screen, R.id.call_option_button_mute);
        // Mute is checked in the engine, on the receive side of analog channel 0, not on the
        // button's look.
        setup.awaitUntil(() -> setup.mgr().getAnalogChannel((short) 0).isRxMuted(), "the microphone to be muted");

        click(screen, R.id.call_option_button_hold);
        // The same button toggles: the first click must show hold=on in FarEnd's line state, the
        // second hold=off.
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("hold=on"), "the line to be held");
        click(screen, R.id.call_option_button_hold);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("hold=off"), "the line to be resumed");

        AudioManager audio = (AudioManager) setup.app.getSystemService(Context.AUDIO_SERVICE);
        // The speaker button toggles AudioManager's speakerphone on and then back off.
        click(screen, R.id.call_option_button_speaker);
        setup.awaitUntil(audio::isSpeakerphoneOn, "the speaker to be on");
        click(screen, R.id.call_option_button_speaker);
        setup.awaitUntil(() -> !audio.isSpeakerphoneOn(), "the handset");

        click(screen, R.id.call_option_button_keypad);
        DialerTextFragment pad = dialPad(setup, call);
        // press sends touch down and up instead of a click, because the in-call keypad sends its
        // tones on touch.
        press(pad.getView().findViewById(R.id.dialpadButton_dtmf_4));
        press(pad.getView().findViewById(R.id.dialpadButton_dtmf_hash));
        setup.settle();
        // The trailing space ends the digit run, so exactly 4 then # must have been sent, with
        // nothing after them.
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("dtmf=4# "));
        // Back closes the keypad; the active screen is looked up again below, once it has resumed.
        call.onBackPressed();

        click(activeScreen(setup, call, 0), R.id.call_bottom_left_button);
        setup.awaitUntil(call::isFinishing, "the call screen to close");
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=idle"));
    }

    /** An incoming call from 1002, answered on its call screen; the active call screen. */
    private CallActiveFragmentBase answeredIncomingCall() throws Exception {
        // The incoming call is addressed to the default account's SIP id, so it reaches the
        // registered account.
        int account = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        assertEquals(0, FarEnd.incomingCall("Bob Baker <sip:1002@acme.example>", account));
        CallActivity call = setup.awaitCallScreen();
        // The answer button exists only once the incoming call screen is built.
        setup.awaitUntil(() -> call.findViewById(R.id.call_answer_button) != null, "the incoming call screen");
        call.findViewById(R.id.call_answer_button).performClick();
        return activeScreen(setup, call, 0);
    }

    @Test
    public void keypadSendsEachDigitOnceOnAnAnsweredIncomingCall() throws Exception {
        CallActiveFragmentBase screen = answeredIncomingCall();
        click(screen, R.id.call_option_button_keypad);
        press(dialPad(setup, (CallActivity) screen.getActivity()).getView().findViewById(R.id.dialpadButton_dtmf_7));
        setup.settle();
        // Spaces on both sides pin a single 7, so a doubled tone such as "dtmf=77" would fail.
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains(" dtmf=7 "));
    }

    @Test
    public void longPressHangsUpAndClosesTheScreenAtOnce() throws Exception {
        CallActiveFragmentBase screen = answeredIncomingCall();
        CallActivity call = (CallActivity) screen.getActivity();
        screen.getView().findViewById(R.id.call_bottom_left_button).performLongClick();
        // Checked at once, without waiting: a long press must finish the screen right away, while
        // the hang-up in FarEnd may land later.
        assertTrue(call.isFinishing());
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=idle"), "the call to end");
    }

    @Test
    public void headsetButtonHangsUp() throws Exception {
        answeredIncomingCall();
        // what the system does with a headset button press: the service's media session gets it
        Field f = IVService.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        MediaSession session = (MediaSession) f.get(null);
        // A headset hook key-down event wrapped in a media button intent.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // Calls the session's hidden dispatchMediaButton, naming com.android.systemui with uid and
        // pid 1000 as the sender, so the session's callback gets the press.
        Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1000, 1000), press);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=idle"), "the call to end");
    }

    @Test
    public void proximityLockIsHeldWhileTheCallScreenShows() throws Exception {
        answeredIncomingCall();
        // The newest wake lock created; it must be held while the answered call's screen shows.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, lockLevel(lock));
    }

    /**
     * Reads the lock's private flags and keeps only the low 16 bits, the lock level, so extra flag
     * bits do not spoil the comparison.
     */
    private static int lockLevel(PowerManager.WakeLock lock) throws Exception {
        Field f = PowerManager.WakeLock.class.getDeclaredField("mFlags");
        f.setAccessible(true);
        return (Integer) f.get(lock) & 0xffff;
    }

    @Test
    public void audioRouteMenuWithBluetoothOn() {
        // Turned on before the call, so the call screen is built with Bluetooth present.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        setup.main.callNumber("1002");
        CallActiveFragmentBase screen = activeScreen(setup, setup.awaitCallScreen(), 0);
        AudioManager audio = (AudioManager) setup.app.getSystemService(Context.AUDIO_SERVICE);

        // with Bluetooth on, the route button replaces the speaker button, and Bluetooth is chosen
        assertEquals(View.GONE, screen.getView().findViewById(R.id.call_option_button_speaker).getVisibility());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.all_audio_test).getVisibility());
        // Bluetooth is chosen with no tap: SCO must come on on its own.
        setup.awaitUntil(audio::isBluetoothScoOn, "Bluetooth audio");

        click(screen, R.id.all_audio_test);
        // Row 1 of the route menu is the speaker: speakerphone on, SCO off.
        choosePopupItem(setup, 1);
        setup.awaitUntil(() -> audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn(), "the speaker");

        click(screen, R.id.all_audio_test);
        // Row 2 is the handset: speakerphone and SCO both off.
        choosePopupItem(setup, 2);
        setup.awaitUntil(() -> !audio.isSpeakerphoneOn() && !audio.isBluetoothScoOn(), "the handset");
    }

    @Test
    public void keypadLeavesTheLineScreenUnderItsTag() {
        setup.main.callNumber("1002");
        CallActivity call = setup.awaitCallScreen();
        click(activeScreen(setup, call, 0), R.id.call_option_button_keypad);
        dialPad(setup, call);
        // Opening the keypad must leave the line's active screen findable under TAG_LINE_0.
        assertTrue(call.getSupportFragmentManager().findFragmentByTag(CallActivity.TAG_LINE_0) instanceof CallActiveFragment);
    }
}
