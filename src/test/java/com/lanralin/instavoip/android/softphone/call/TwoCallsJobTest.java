package com.lanralin.instavoip.android.softphone.call;

import static com.lanralin.instavoip.android.softphone.call.CallScreens.activeScreen;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.bringMainForward;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.choosePopupItem;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.click;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.dial;
import static com.lanralin.instavoip.android.softphone.call.CallScreens.dialPad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.CallActivity;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.minovex.instavoip.standin.FarEnd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Two calls, against the engine stand-in: add call from the call screen (the main screen's
 * dial pad and add-call bar), swap lines, merge, assisted and blind transfer; the hold state across
 * a swap, the two-participant limit, a transfer the far end refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoCallsJobTest {

    /**
     * Per-test harness giving the application, the main screen and the manager; it is replaced
     * before each test and finished after it.
     */
    private CallSetup setup;

    @Before
    public void setUp() {
        // A fresh CallSetup per test keeps lines and activities from one test out of the next;
        // @After runs finish even when a test fails.
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    /** A first call to 1002, answered; its call screen. */
    private CallActivity firstCall() {
        setup.main.callNumber("1002");
        CallActivity call = setup.awaitCallScreen();
        activeScreen(setup, call, 0);
        return call;
    }

    /** Add call on the screen of line 0, then 1003 on the main screen's dial pad; answered. */
    private void addSecondCall(CallActivity call) {
        click(activeScreen(setup, call, 0), R.id.call_option_button_add);
        bringMainForward(setup);
        dial(dialPad(setup, setup.main), "1003");
        // The wait is on the far end rather than the UI because the answer arrives asynchronously;
        // the text names the wait in a timeout message.
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("state=active"), "the second call to be answered");
    }

    @Test
    public void addSwapAndMerge() {
        CallActivity call = firstCall();
        CallActiveFragmentBase one = activeScreen(setup, call, 0);
        // With a single call, Add is offered and Merge stays hidden; Merge only becomes usable
        // once there is a second line.
        assertEquals(View.VISIBLE, one.getView().findViewById(R.id.call_option_button_add).getVisibility());
        assertEquals(View.GONE, one.getView().findViewById(R.id.call_option_button_merge).getVisibility());
        addSecondCall(call);
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=held") && FarEnd.lineState(0).contains("foreground=no"));

        // the second call's screen, with the first call in the other-call bar
        CallActiveFragmentBase second = activeScreen(setup, call, 1);
        assertEquals(View.VISIBLE, second.getView().findViewById(R.id.call_on_other_line_layout).getVisibility());

        click(second, R.id.call_bottom_right_button);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("foreground=yes"), "the first call in front");
        CallActiveFragmentBase first = activeScreen(setup, call, 0);

        click(first, R.id.call_option_button_merge);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("calls=2") && FarEnd.lineState(1).contains("state=idle"), "the merged call");
        assertEquals(2, setup.mgr().getParticipantCount(0));
        assertEquals(1, setup.mgr().linesInUseCount());
    }

    @Test
    public void aHeldCallShowsHeldAfterSwappingBack() {
        CallActivity call = firstCall();
        addSecondCall(call);
        CallActiveFragmentBase second = activeScreen(setup, call, 1);
        click(second, R.id.call_option_button_hold);
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("hold=on"), "the second call held");

        click(second, R.id.call_bottom_right_button);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("foreground=yes"), "the first call in front");
        click(activeScreen(setup, call, 0), R.id.call_bottom_right_button);
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("foreground=yes"), "the second call in front again");
        // settle lets the remaining UI updates land before the hold button is read, so the button
        // is not read in an earlier state.
        setup.settle();

        // what the screen shows is what the line is
        boolean shown = ((CompoundButton) activeScreen(setup, call, 1).getView().findViewById(R.id.call_option_button_hold)).isChecked();
        // The button is compared with the line's real hold flag, not with a fixed value, so the
        // test checks that screen and engine agree.
        assertEquals(FarEnd.lineState(1), FarEnd.lineState(1).contains("hold=on"), shown);
    }

    @Test
    public void aThirdCallIsRefused() {
        CallActivity call = firstCall();
        addSecondCall(call);
        CallActiveFragmentBase second = activeScreen(setup, call, 1);
        click(second, R.id.call_bottom_right_button);
        click(activeScreen(setup, call, 0), R.id.call_option_button_merge);
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("calls=2"), "the merged call");

        // two participants: Add call is greyed out, and a call placed anyway does not go out
        setup.awaitUntil(() -> !activeScreen(setup, call, 0).getView().findViewById(R.id.call_option_button_add).isEnabled(), "Add call disabled");
        setup.main.callNumber("1004");
        setup.settle();
        assertTrue(FarEnd.lineState(1), FarEnd.lineState(1).contains("state=idle"));
        assertEquals(call.getString(R.string.call_failed_too_many_calls), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assistedTransferWithOneCallAddsTheSecondThenCompletes() {
        CallActivity call = firstCall();
        click(activeScreen(setup, call, 0), R.id.call_option_button_transfer);
        // Popup item 0 is chosen here and item 1 in blindTransferScreen; the two lead to different
        // transfer flows.
        choosePopupItem(setup, 0);
        // one call: the transfer waits for a second call, placed from the add-call dial pad
        bringMainForward(setup);
        dial(dialPad(setup, setup.main), "1003");
        setup.awaitUntil(() -> FarEnd.lineState(1).contains("state=active"), "the second call to be answered");

        CallActiveFragmentBase second = activeScreen(setup, call, 1);
        Button transfer = (Button) second.getView().findViewById(R.id.call_option_button_transfer);
        // contentEquals is used because getText returns a CharSequence; the label switching to the
        // Complete transfer string shows the transfer is ready to finish.
        setup.awaitUntil(() -> call.getString(R.string.complete_transfer).contentEquals(transfer.getText()), "Complete transfer");
        transfer.performClick();
        // Completing the transfer ends both lines on this phone.
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=idle") && FarEnd.lineState(1).contains("state=idle"), "both calls to end");
        assertTrue(FarEnd.lineState(1), !FarEnd.lineState(1).contains("transferredTo= "));
    }

    /** A button of the main screen's add-call bar (outside the dial pad, which reuses the ids). */
    private View addCallBar(int id) {
        View container = setup.main.findViewById(R.id.containerView);
        ViewGroup frame = (ViewGroup) container.getParent();
        for (int i = 0; i < frame.getChildCount(); i++) {
            // Mapping the container itself to null keeps the dial pad's buttons, which share these
            // ids, from being found; the first sibling that holds the id wins, e.g. with children
            // [containerView, bar] the bar's button is returned.
            View v = frame.getChildAt(i) == container ? null : frame.getChildAt(i).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        // Thrown as AssertionError so a missing bar fails the test like a failed assert.
        throw new AssertionError("no add-call bar button " + id);
    }

    @Test
    public void addCallBarEndsTheCallAndGoesBack() {
        CallActivity call = firstCall();
        click(activeScreen(setup, call, 0), R.id.call_option_button_add);
        bringMainForward(setup);
        // On the add-call bar the bottom-left button ends the current call and the bottom-right
        // one goes back, as the clicks below check.
        View endCall = addCallBar(R.id.call_bottom_left_button);
        View back = addCallBar(R.id.call_bottom_right_button);
        assertEquals(View.VISIBLE, endCall.getVisibility());
        assertEquals(View.VISIBLE, back.getVisibility());

        endCall.performClick();
        setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=idle"), "the call to end");
        back.performClick();
        // Going back from the add-call screen finishes the main activity rather than leaving it in
        // place.
        assertTrue(setup.main.isFinishing());
    }

    /** Transfer > Blind on the call screen; the transfer dial pad the app starts, built as the system would. */
    private ActivityController<MainActivityTabbed> blindTransferScreen(CallActivity call) {
        click(activeScreen(setup, call, 0), R.id.call_option_button_transfer);
        // Item 1 picks the blind-transfer flow, which starts its own main screen.
        choosePopupItem(setup, 1);
        // a new main screen: the intent has no REORDER_TO_FRONT
        final Intent[] started = new Intent[1];
        setup.awaitUntil(() -> {
            // Each poll takes the next started activity off Robolectric's queue; intents for other
            // activities are dropped, and polling goes on until the main-tab screen's intent
            // appears.
            Intent i = shadowOf(setup.app).getNextStartedActivity();
            if (i != null && MainActivityTabbed.class.getName().equals(i.getComponent().getClassName())) {
                started[0] = i;
            }
            return started[0] != null;
        }, "the transfer dial pad");
        // Robolectric does not launch started activities itself, so the screen is built from the
        // captured intent and taken through create, start and resume by setup().
        ActivityController<MainActivityTabbed> screen = Robolectric.buildActivity(MainActivityTabbed.class, started[0]).setup();
        // Callers dial right away, so the helper returns only after CallSetup.bound reports the
        // new screen bound.
        setup.awaitUntil(() -> CallSetup.bound(screen.get()), "the transfer screen to bind");
        return screen;
    }

    @Test
    public void blindTransferSendsTheCallToTheDialledNumber() {
        ActivityController<MainActivityTabbed> transferScreen = blindTransferScreen(firstCall());
        try {
            dial(dialPad(setup, transferScreen.get()), "1003");
            setup.awaitUntil(() -> FarEnd.lineState(0).contains("state=idle"), "the call to be transferred");
            assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("transferredTo=sip:1003@acme.example"));
            // The transfer dial pad closes itself once the transfer is sent.
            assertTrue(transferScreen.get().isFinishing());
        } finally {
            // The helper built this controller outside CallSetup, so the test must destroy it;
            // finally does so even when an assertion fails.
            transferScreen.pause().stop().destroy();
        }
    }

    @Test
    public void refusedTransferKeepsTheCall() {
        ActivityController<MainActivityTabbed> transferScreen = blindTransferScreen(firstCall());
        try {
            // Armed just before dialling, so the refusal hits this transfer.
            FarEnd.failNextTransfer();
            dial(dialPad(setup, transferScreen.get()), "1003");
            // settle is used rather than awaitUntil because nothing should change: the line must
            // stay active and remain the only one in use.
            setup.settle();
            assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=active"));
            assertEquals(1, setup.mgr().linesInUseCount());
            assertEquals(transferScreen.get().getString(R.string.transfer_failed), ShadowToast.getTextOfLatestToast());
        } finally {
            transferScreen.pause().stop().destroy();
        }
    }

    @Test
    public void addCallOnTheScreenLeftFromATransferAddsTheCall() {
        ActivityController<MainActivityTabbed> screen = blindTransferScreen(firstCall());
        try {
            // Add call brings the same main screen forward, without the transfer extras
            screen.pause().newIntent(new Intent(setup.app, MainActivityTabbed.class)
                    .putExtra(MainActivity.KeyExtraAddOrTransferCall, true)).resume();
            dial(dialPad(setup, screen.get()), "1003");
            setup.awaitUntil(() -> FarEnd.lineState(1).contains("state=active"), "the second call");
            assertTrue(FarEnd.lineState(0), !FarEnd.lineState(0).contains("transferredTo=sip:1003"));
        } finally {
            screen.pause().stop().destroy();
        }
    }
}
