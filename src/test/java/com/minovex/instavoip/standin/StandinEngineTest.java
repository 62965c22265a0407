package com.minovex.instavoip.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.PhoneLineManager;
import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.info.SipAccountConfig;
import com.minovex.instavoip.phonelinemgr.Call;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.phonelinemgr.SimplePhoneLineHandler;
import com.minovex.instavoip.ve.AnalogChannel;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.ve.ISystemChannelGroup;
import com.minovex.instavoip.ve.android.SystemChannelGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plain JVM check of the engine stand-in (stubs/instavoip): the libraries load, an account
 * registers, and a call placed with sendCall goes outgoing, rings, is answered by the far end and
 * is hung up, with the PhoneLineHandler callbacks in the order the app relies on.
 */
public class StandinEngineTest {

    /** Records every callback as text; keeps the default tone handling of PhoneLineHandler. */
    static class RecordingHandler extends SimplePhoneLineHandler {
        final List<String> events = new ArrayList<String>();
        ISystemChannelGroup group;

        synchronized void add(String e) { events.add(e); }
        synchronized List<String> snapshot() { return new ArrayList<String>(events); }

        @Override public AnalogChannel getAnalogChannel(short id) {
            add("getAnalogChannel " + id);
            return group == null ? null : group.getMainChannel();
        }
        @Override public void startAnalogDriver() {
            add("startAnalogDriver");
            group = SystemChannelGroup.Factory.build(1, VoiceEngine.SamplingRate.WIDEBAND_16_KHZ, AudioChannel.EchoCanceller.NONE, 0, 0);
            group.start();
        }
        @Override public void stopAnalogDriver() {
            add("stopAnalogDriver");
            group.stop();
            SystemChannelGroup.Factory.destroy(group);
            group = null;
        }
        @Override public void accountStatus(short id, Account.Status status) { add("accountStatus " + id + " " + status); }
        @Override public void accountError(short id, Account.Error error) { add("accountError " + id + " " + error); }
        @Override public void callOutgoing(Line line, Call call) { add("callOutgoing " + line.id() + " " + call.uri()); }
        @Override public void callOutgoingRingback(Line line, Call call) { add("callOutgoingRingback " + line.id()); super.callOutgoingRingback(line, call); }
        @Override public void callActive(Line line, Call call, short n) { add("callActive " + line.id() + " " + n); super.callActive(line, call, n); }
        @Override public void callHangup(Line line, Call call, short n) { add("callHangup " + line.id() + " " + call.uri()); super.callHangup(line, call, n); }
        @Override public void callFailed(Line line, com.minovex.instavoip.callmgr.Call.Error error, Call call, short n) { add("callFailed " + line.id() + " " + error); super.callFailed(line, error, call, n); }
        @Override public void lineAllCallsHungup(Line line) { add("lineAllCallsHungup " + line.id()); }
    }

    private static RecordingHandler handler;
    private static PhoneLineManager plm;
    private static List<String> registration;

    @BeforeClass
    public static void setUp() {
        System.loadLibrary("FusionUtils");
        System.loadLibrary("InstaVoIP");
        InstaVoIP.instance().init(VoiceEngine.SamplingRate.WIDEBAND_16_KHZ);

        SipAccountConfig account = SipAccountConfig.Factory.build();
        account.setLabel("office");
        account.configureDomainUser("100", "pbx.example.com");
        account.setAuthPassword("secret");
        account.setEnabled(true);

        handler = new RecordingHandler();
        handler.init();
        plm = InstaVoIP.instance().phoneLineManager();
        plm.init(1, 2, 1, handler, PhoneLineManager.AnalogDriverActivationMode.WHEN_LINE_ACTIVE, PhoneLineManager.LineSelectionMethod.ACCOUNT_LINE_FIRST_AVAILABLE);
        System.gc();   // the callbacks must survive a GC
        plm.updateAccounts();
        assertTrue(FarEnd.awaitIdle(5000));
        registration = handler.snapshot();
    }

    @AfterClass
    public static void tearDown() {
        plm.destroy();
        InstaVoIP.instance().cleanUp();
    }

    @Test
    public void accountRegistersAndShowsInTheInfoTree() {
        assertEquals("[accountStatus 0 CONFIGURING, accountStatus 0 PROXY_REGISTERING, accountStatus 0 PROXY_REGISTERED]",
                registration.toString());
        assertEquals(Account.Status.PROXY_REGISTERED, plm.account(0).status());
        String tree = InstaVoIP.instance().infoSubsystem().persistTreeToMemory("info").buffer();
        assertTrue(tree, tree.contains("\"label\": \"office\""));
        assertTrue(tree, tree.contains("\"password\": \"secret\""));
        assertEquals("pbx.example.com", InstaVoIP.instance().infoSubsystem().getChildString("voip.accounts[0].sip.domain"));
    }

    @Test
    public void callIsPlacedAnsweredAndHungUp() {
        FarEnd.setAnswerDelay(-1);
        synchronized (handler) { handler.events.clear(); }

        Line line = plm.sendCall("200", 0);
        // callOutgoing arrives inside sendCall
        assertEquals("[callOutgoing 0 sip:200@pbx.example.com]", handler.snapshot().toString());

        assertTrue(FarEnd.awaitIdle(5000));
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=ringback") && FarEnd.lineState(0).contains("tone=RINGBACK"));

        FarEnd.answer(line.id());
        assertTrue(FarEnd.awaitIdle(5000));
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=active") && FarEnd.lineState(0).contains("tone=NONE"));

        line.hangup();
        assertEquals("[callOutgoing 0 sip:200@pbx.example.com, callOutgoingRingback 0, startAnalogDriver, getAnalogChannel 0,"
                + " callActive 0 0, callHangup 0 sip:200@pbx.example.com, lineAllCallsHungup 0, stopAnalogDriver]",
                handler.snapshot().toString());
        assertTrue(FarEnd.lineState(0), FarEnd.lineState(0).contains("state=idle"));
        FarEnd.setAnswerDelay(500);
    }
}
