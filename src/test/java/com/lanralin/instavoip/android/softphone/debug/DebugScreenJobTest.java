/*
 * Robolectric tests that reach the debug menu the way a user does: they type 306# on the main
 * screen's dial pad, long-press #, then open options by their button label and read the text each
 * option screen shows. Every helper follows one pattern: act, then awaitUntil the fragment in
 * containerView becomes the expected kind with its view created. setUp and tearDown reset
 * process-wide state (the cached current device, the auto-answer flag and saved custom device
 * properties), so settings from one test do not reach the next.
 */
package com.lanralin.instavoip.android.softphone.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.devices.DeviceDatabase;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.standin.FarEnd;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Debug screen: 306# and a long press on # in the dial pad open the debug options; each
 * option button opens its screen; "Disable Debug" closes the debug screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenJobTest {

    private CallSetup setup;

    @Before
    public void setUp() {
        // Cleared before start so the device properties used at this start are built afresh rather
        // than left over from an earlier test.
        DeviceDatabase.currentDevice = null;
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        // Toggle Auto Answer sets this static flag; resetting it keeps later tests from having
        // calls answered automatically.
        AndroidSoftphone.mAutoAnswerDebugOption = false;
        // Removes custom audio settings saved by a test, which would otherwise override the device
        // profile at later engine starts.
        AndroidSoftphone.clearCustomDeviceProperties(setup.app);
        DeviceDatabase.currentDevice = null;
        setup.finish();
    }

    private Fragment shown() {
        // The fragment now in the main screen's containerView; each wait below compares against
        // it.
        return setup.main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** Types 306# on the main screen's dial pad and long-presses #. */
    private void openDebug() {
        setup.main.showDialer();
        // Waits for the dialer fragment and its view, since the buttons can only be found once the
        // view is inflated.
        setup.awaitUntil(() -> shown() instanceof DialerTextFragment && shown().getView() != null, "the dial pad");
        View pad = shown().getView();
        // Each click appends one character, so the header reads 306# before the long press on #.
        for (int id : new int[] {R.id.dialpadButton_dtmf_3, R.id.dialpadButton_dtmf_0, R.id.dialpadButton_dtmf_6, R.id.dialpadButton_dtmf_hash}) {
            pad.findViewById(id).performClick();
        }
        assertEquals("306#", ((EditText) pad.findViewById(R.id.dialpad_header_number)).getText().toString());
        pad.findViewById(R.id.dialpadButton_dtmf_hash).performLongClick();
        setup.awaitUntil(() -> shown() instanceof DebugFragment && shown().getView() != null, "the debug screen");
    }

    private LinearLayout menu() {
        // The option buttons are the direct children of this layout, in menu order.
        return (LinearLayout) shown().getView().findViewById(R.id.debug_linear_layout);
    }

    private List<String> optionLabels() {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu().getChildCount(); i++) {
            labels.add(((Button) menu().getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /** Clicks the option button with that label on the debug menu and returns the option's screen. */
    private View option(String label) {
        // The menu fragment is kept so the wait can tell that a different fragment has replaced
        // it.
        final Fragment menuFragment = shown();
        for (int i = 0; i < menu().getChildCount(); i++) {
            Button b = (Button) menu().getChildAt(i);
            if (label.equals(b.getText().toString())) {
                b.performClick();
                // The label doubles as the wait's description in a timeout message.
                setup.awaitUntil(() -> shown() != menuFragment && shown() != null && shown().getView() != null, label);
                return shown().getView();
            }
        }
        // Lists the labels actually present, so a renamed option is easy to spot.
        throw new AssertionError("no option " + label + " in " + optionLabels());
    }

    private static String text(View screen) {
        return ((TextView) screen.findViewById(R.id.debug_text_view)).getText().toString();
    }

    /** Back from an option to the debug menu. */
    private void back() {
        // Back pops the option screen; the wait also requires the menu to hold buttons again, not
        // just a DebugFragment with a view.
        setup.main.onBackPressed();
        setup.awaitUntil(() -> shown() instanceof DebugFragment && shown().getView() != null
                && menu() != null && menu().getChildCount() > 0, "the debug menu");
    }

    @Test
    public void debugScreenOpensFromTheDialPadRunsAnOptionAndDisableDebugClosesIt() throws Exception {
        openDebug();
        List<String> labels = optionLabels();
        // Fifteen options, the engine dump first and Disable Debug last; the label list is the
        // failure message.
        assertEquals(labels.toString(), 15, labels.size());
        assertEquals("InfoSubsystem Dump", labels.get(0));
        assertEquals("Disable Debug", labels.get(14));

        // The default account's label is read from the database so the status screen can be
        // checked to show it as registered.
        Account account = DatabaseManager.getInstance().getDefaultAccount();
        View status = option("Last Known Account Status");
        assertTrue(text(status), text(status).contains("Name: " + account.getAccountLabel() + " Status: PROXY_REGISTERED"));

        back();
        String info = text(option("Show Device Info"));
        // Build.MODEL is Robolectric's value; the trailing newline checks that it ends its line.
        assertTrue(info, info.contains("Build.MODEL: " + Build.MODEL + "\n"));
        assertTrue(info, info.contains("CurrentConnectionType: "));

        back();
        option("Disable Debug");
        // Disable Debug returns to the dial pad and removes the debug fragment, which is looked up
        // by its tag.
        setup.awaitUntil(() -> shown() instanceof DialerTextFragment, "the dial pad again");
        assertNull(setup.main.getSupportFragmentManager().findFragmentByTag(DebugFragment.TAG));
    }

    @Test
    public void engineOptionsDumpWithPasswordsMaskedShowTheVersionAndRestartTheAccount() throws Exception {
        openDebug();
        String dump = text(option("InfoSubsystem Dump"));
        // The dump shows the user name, while the password field holds the text yes and the stored
        // password itself appears nowhere.
        assertTrue(dump, dump.contains("\"user\": \"1001m\""));
        assertTrue(dump, dump.contains("\"password\": \"yes\""));
        assertFalse(dump, dump.contains(DatabaseManager.getInstance().getDefaultAccount().getAuthPassword()));

        back();
        // The version screen shows exactly the engine's version string and nothing else.
        assertEquals("0.0.0-standin", text(option("InfoSubsystems System Version")));

        back();
        final int sipId = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        // The last status event is captured before the restart, so the wait can spot a new event
        // by identity, together with registration.
        final AccountStatusChangeEvent before = setup.mgr().getLastKnownStatusEvent(sipId);
        assertEquals("Accounts Restarted", text(option("Restart Accounts")));
        setup.awaitUntil(() -> setup.mgr().getLastKnownStatusEvent(sipId) != before && setup.registered(),
                "the account to register again");
    }

    /** The custom device properties saved here are what the next engine start uses. */
    @Test
    public void customAudioSettingsAreSavedUsedByTheNextEngineStartAndRemoved() {
        // Before any custom setting, the engine runs at the wideband rate from the device profile.
        assertEquals(VoiceEngine.SamplingRate.WIDEBAND_16_KHZ, setup.mgr().getDeviceProperties().getSamplingRate());
        openDebug();
        View custom = option("Custom Audio Settings");
        Spinner rate = (Spinner) custom.findViewById(R.id.debug_custom_audio_sampling_rate);
        EditText txGain = (EditText) custom.findViewById(R.id.debug_custom_audio_tx_audio_gain);
        assertEquals(DevicePropertiesTyped.SamplingRate_WIDEBAND_16_KHZ, rate.getSelectedItem());
        assertEquals("0", txGain.getText().toString());
        // Spinner position 0 is the narrowband rate, as the reopened screen confirms below.
        rate.setSelection(0);
        txGain.setText("6");
        // Save stores the custom properties; View Audio Settings then reports that they are in
        // use.
        custom.findViewById(R.id.debug_custom_button_save).performClick();

        back();
        String audio = text(option("View Audio Settings"));
        assertTrue(audio, audio.startsWith("Using Custom properties: true"));

        back();
        // Reopening the screen shows the saved values, not the defaults.
        custom = option("Custom Audio Settings");
        assertEquals(DevicePropertiesTyped.SamplingRate_NARROWBAND_8_KHZ,
                ((Spinner) custom.findViewById(R.id.debug_custom_audio_sampling_rate)).getSelectedItem());
        assertEquals("6", ((EditText) custom.findViewById(R.id.debug_custom_audio_tx_audio_gain)).getText().toString());

        // The next engine start: the service starts again (the merged properties are kept per
        // process, so they are built again as in a new process).
        setup.serviceController.destroy();
        // Cleared so the new start builds the properties again, this time picking up the saved
        // custom ones.
        DeviceDatabase.currentDevice = null;
        // A second IVService is built and created, which starts the engine read through
        // getInstavoipMgr.
        ServiceController<IVService> next = Robolectric.buildService(IVService.class, new Intent(setup.app, IVService.class)).create();
        try {
            assertEquals(VoiceEngine.SamplingRate.NARROWBAND_8_KHZ, IVService.getInstavoipMgr().getDeviceProperties().getSamplingRate());
            assertEquals(6, IVService.getInstavoipMgr().getDeviceProperties().getTxAudioGain());

            // Remove is clicked on the screen opened before the restart; it still deletes the
            // saved settings, so View Audio Settings then reports false.
            custom.findViewById(R.id.debug_custom_button_remove).performClick();
            back();
            audio = text(option("View Audio Settings"));
            assertTrue(audio, audio.startsWith("Using Custom properties: false"));
        } finally {
            // The second service is outside CallSetup, so the test destroys it itself, even when
            // an assertion fails.
            next.destroy();
        }
    }

    @Test
    public void savedAccountsShowsEveryAccount() {
        // A second account with its own user name is saved, so View Saved Accounts must list it
        // next to the default account's user.
        Account second = new Account();
        second.setAccountLabel("Second line");
        second.setUserName("1001x");
        second.setDomainName("other.example");
        DatabaseManager.getInstance().saveItem(Account.class, second);

        openDebug();
        String json = text(option("View Saved Accounts"));
        assertTrue(json, json.contains("\"userName\":\"1001m\""));
        assertTrue(json, json.contains("\"userName\":\"1001x\""));
    }

    @Test
    public void autoAnswerAnswersTheNextIncomingCallAndTheTestChatMessageIsSent() throws Exception {
        openDebug();
        // One toggle from the reset state turns auto answer on.
        assertEquals("Auto answer set to: true", text(option("Toggle Auto Answer")));

        // FarEnd rings the default account; a negative line would mean no line took the call.
        final int line = FarEnd.incomingCall("Carol <sip:1003@acme.example>", DatabaseManager.getInstance().getSipIDForDefaultAccount());
        assertTrue(line >= 0);
        // Nothing in the test answers, so the line turning active shows the auto answer at work.
        setup.awaitUntil(() -> FarEnd.lineState(line).contains("state=active"), "the call to be answered");
        FarEnd.hangup(line);
        // calls=0 marks the line empty before the next step.
        setup.awaitUntil(() -> FarEnd.lineState(line).contains("calls=0"), "the call to end");

        back();
        View chat = option("Send Test Chat Message");
        // The chat form is reached by position: its first child holds the address field, the
        // message field and the send button, in that order.
        LinearLayout form = (LinearLayout) ((ViewGroup) chat).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("sip:1002@acme.example");
        ((EditText) form.getChildAt(1)).setText("hello from debug");
        form.getChildAt(2).performClick();
        // FarEnd records each sent message as address: text.
        setup.awaitUntil(() -> FarEnd.sentChatMessages().contains("sip:1002@acme.example: hello from debug"), "the chat message");
    }
}
