/*
 * Checks the greetings list and the new-greeting screen against the test API server, with
 * Robolectric's media player and audio record shadows in place of playback and the microphone.
 * setUp keeps every MediaPlayer created, so a test can inspect the latest one. It also gives every
 * media source the same reported duration before CallSetup starts the main screen. The static
 * helpers open the list from the drawer, wait for a new audio/read and describe the rows, with a
 * star on the selected greeting. tearDown removes the recording source before closing CallSetup.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import java.util.ArrayList;
import java.util.List;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Greetings, as Alice (1001) behind the licence: list and play (audio/read type=greeting),
 * select the default (subscriber/update vmail_greeting), delete (audio/delete), and record, play
 * back, redo and upload a new one (WavFormatHelper, multipart audio/upload). The tests change the
 * stand-in server's greetings, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GreetingsJobTest {

    private static final long WAIT_MS = 60000;

    private NsApiServer server;
    private CallSetup setup;
    /**
     * Every MediaPlayer created during the test is kept in creation order; the last one is the
     * player under test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        server = NsApi.server();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Every source reports a 3000 ms duration and no preparation delay, so players become
        // ready without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        // Removes the recording source installed by the recording test so later tests do not read
        // from it.
        ShadowAudioRecord.clearSource();
        setup.finish();
    }

    /** Opens Greetings from the drawer and waits for the list read. */
    static ExpandableListView openGreetings(CallSetup setup, NsApiServer server) {
        // Counting audio/read first makes the wait end only on the read that this opening
        // triggers, not on an earlier one.
        int before = server.hits("audio/read").size();
        NavigationView nav = (NavigationView) setup.main.findViewById(R.id.navview);
        nav.getMenu().performIdentifierAction(R.id.nav_item_greetings, 0);
        awaitGreetingsRead(server, before);
        return (ExpandableListView) setup.main.findViewById(R.id.greetings_list_view);
    }

    static void awaitGreetingsRead(NsApiServer server, int before) {
        MainLooper.idleUntil(() -> server.hits("audio/read").size() > before, WAIT_MS, "the greetings read");
        // After the read arrives, 300 ms more of looper time lets the list redraw before rows are
        // read.
        MainLooper.idleFor(300);
    }

    /**
     * Returns group titles in adapter order, appending " *" where the selected marker is visible;
     * "[A *, B]" means the first greeting is the default.
     */
    static List<String> titles(ExpandableListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View group = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            String title = ((TextView) group.findViewById(R.id.greeting_title)).getText().toString();
            out.add(group.findViewById(R.id.greeting_selected).getVisibility() == View.VISIBLE ? title + " *" : title);
        }
        return out;
    }

    /**
     * Confirms the latest alert dialog through its positive button; both select and delete ask
     * before sending.
     */
    private void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void a_listsPlaysSelectsAndDeletes() {
        ExpandableListView list = openGreetings(setup, server);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[Office hours *, greeting_2.wav]", titles(list).toString());

        // open the second greeting: its remotepath plays in the adapter's player
        list.expandGroup(1);
        // The child view is built before the last player is taken, so the player checked is the
        // one this expansion created.
        View child = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        MainLooper.idleFor(300);
        MediaPlayer player = players.get(players.size() - 1);
        String url = Greeting.myGreetings.get(1).getRemotePath();
        // The remote path must be an https URL on the API host, under /audio/ and ending in .wav.
        assertTrue(url, url.startsWith("https://" + NsApi.apiHost() + "/audio/") && url.endsWith(".wav"));
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        assertEquals("0:02", ((TextView) child.findViewById(R.id.greeting_total_time)).getText().toString());
        child.findViewById(R.id.greeting_play).performClick();
        assertTrue(player.isPlaying());

        // make it the default
        int updates = server.hits("subscriber/update").size();
        child.findViewById(R.id.item_greeting_sub_select_text).performClick();
        yes();
        MainLooper.idleUntil(() -> server.hits("subscriber/update").size() > updates, WAIT_MS, "subscriber/update");
        // vmail_greeting carries the index of the chosen greeting, here "2".
        assertEquals("2", server.lastHit("subscriber/update").params.get("vmail_greeting"));
        assertEquals(200, server.lastHit("subscriber/update").status);
        MainLooper.idleFor(200);
        // The selection marker has moved to the second row.
        assertEquals("[Office hours, greeting_2.wav *]", titles(list).toString());

        // delete it: the list is read again
        int reads = server.hits("audio/read").size();
        child.findViewById(R.id.item_greeting_sub_delete_text).performClick();
        yes();
        awaitGreetingsRead(server, reads);
        // The delete names the greeting by index "2" and type "greeting".
        assertEquals("2", server.lastHit("audio/delete").params.get("index"));
        assertEquals("greeting", server.lastHit("audio/delete").params.get("type"));
        assertEquals(200, server.lastHit("audio/delete").status);
        assertEquals("[Office hours]", titles(list).toString());
    }

    @Test
    public void b_recordsPlaysBackRedoesAndUploads() {
        openGreetings(setup, server);
        // the microphone: one second of a tone takes one second to read, as on a device
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = (byte) ((i / 2) % 20 < 10 ? 0x40 : -0x40);
                }
                try {
                    // The sleep works out at 16000 bytes per second, so a 32000-byte read takes
                    // 2000 ms.
                    Thread.sleep(sizeInBytes * 1000L / 16000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the recording thread can still see it was
                    // interrupted.
                    Thread.currentThread().interrupt();
                }
                // Reports the whole requested size as filled.
                return sizeInBytes;
            }
        });

        // The add action opens the new-greeting screen, which is then found by its fragment tag.
        shadowOf(setup.main).clickMenuItem(R.id.action_bar_add);
        MainLooper.idleFor(300);
        View screen = setup.main.getSupportFragmentManager().findFragmentByTag("AddGreetingFragment").getView();
        View fab = screen.findViewById(R.id.greetings_fab);
        View bottomBar = screen.findViewById(R.id.greeting_new_bottom_bar);

        // record, listen, redo
        fab.performClick();
        assertEquals(setup.main.getString(R.string.recording), ((TextView) screen.findViewById(R.id.greeting_record_text)).getText().toString());
        // This gives 1200 ms of looper time while the recorder reads; the duration shown
        // afterwards must be 00:01.
        MainLooper.idleFor(1200);
        // Taps on the same button step through record, stop and play; the third tap starts the
        // player checked below on greetingFileName.
        fab.performClick();
        assertEquals(View.VISIBLE, bottomBar.getVisibility());
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.greeting_recording_duration)).getText().toString());
        fab.performClick();
        MediaPlayer playback = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(Greeting.greetingFileName), shadowOf(playback).getDataSource());
        assertTrue(playback.isPlaying());
        fab.performClick();
        // Redo returns the screen to its start: the record prompt comes back and the bottom bar is
        // hidden.
        screen.findViewById(R.id.new_greeting_redo_button).performClick();
        assertEquals(setup.main.getString(R.string.touch_to_record), ((TextView) screen.findViewById(R.id.greeting_record_text)).getText().toString());
        assertEquals(View.INVISIBLE, bottomBar.getVisibility());

        // record again, name it, upload
        fab.performClick();
        MainLooper.idleFor(2200);
        fab.performClick();
        ((EditText) screen.findViewById(R.id.greeting_name)).setText("Front desk");
        int reads = server.hits("audio/read").size();
        // The upload is expected to use the next index after the highest one known; for example, a
        // highest index of 2 gives "3".
        String index = String.valueOf(Greeting.maxGreetingIndex + 1);
        screen.findViewById(R.id.new_greeting_save_button).performClick();
        MainLooper.idleUntil(() -> !server.hits("audio/upload").isEmpty(), WAIT_MS, "audio/upload");
        assertEquals(200, server.lastHit("audio/upload").status);
        assertEquals(index, server.lastHit("audio/upload").params.get("index"));
        // The typed name goes up as the script parameter.
        assertEquals("Front desk", server.lastHit("audio/upload").params.get("script"));

        // back on the list, read again, with the new greeting
        ExpandableListView list = (ExpandableListView) setup.main.findViewById(R.id.greetings_list_view);
        awaitGreetingsRead(server, reads);
        assertEquals(setup.main.getString(R.string.uploaded_greeting), ShadowToast.getTextOfLatestToast());
        // The list is looked up again once the read is in, so the rows come from the refreshed
        // list.
        list = (ExpandableListView) setup.main.findViewById(R.id.greetings_list_view);
        assertTrue(titles(list).toString(), titles(list).contains("Front desk"));
        // The new greeting's position is found by its title, since the test does not fix where it
        // lands in the list.
        View child = list.getExpandableListAdapter().getChildView(titles(list).indexOf("Front desk"), 0, true, null, list);
        assertEquals("0:02", ((TextView) child.findViewById(R.id.greeting_total_time)).getText().toString());
    }
}
