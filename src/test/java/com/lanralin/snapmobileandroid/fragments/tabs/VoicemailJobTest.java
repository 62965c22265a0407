package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.dialpad.DialerFragment;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Voicemail tab, as Alice (1001) behind the licence: new and saved lists from audio/read,
 * play (the remotepath stream), save, forward to an extension, delete, details and call back. The
 * tests change the stand-in server's voicemail, so they run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VoicemailJobTest {

    private static final long WAIT_MS = 60000;

    private NsApiServer server;
    private CallSetup setup;
    /**
     * Filled in order of creation, so the last entry is the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        server = NsApi.server();
        // The listener is set before the app starts, so any player it creates is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // MediaInfo takes a duration of 4000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        setup = CallSetup.start();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    /** Shows the voicemail tab and waits until both lists have loaded. */
    private ListView openVoicemailTab() {
        int before = server.hits("audio/read").size();
        TabFragment.tabLayout.getTabAt(1).select();
        // Two reads, one for new and one for saved, must arrive and the helper must finish before
        // the rows are read.
        MainLooper.idleUntil(() -> server.hits("audio/read").size() >= before + 2 && !VoicemailHelper.isGetting, WAIT_MS,
                "the voicemail lists to load");
        MainLooper.idleFor(200);
        return (ListView) setup.main.findViewById(R.id.voicemail_data_view);
    }

    private void showSaved() {
        ((Spinner) setup.main.findViewById(R.id.nav_spinner)).setSelection(1);
        // Position 1 of the spinner shows the saved folder; the idle lets the list switch.
        MainLooper.idleFor(300);
    }

    /** The rows of the list as its adapter binds them. */
    static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are bound with a null convert view, so each one is a new view built from the
            // data.
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            out.add(text(row, R.id.voicemailFromNameView));
        }
        return out;
    }

    private static View row(ListView list, String name) {
        for (View row : rows(list)) {
            if (name.equals(text(row, R.id.voicemailFromNameView))) {
                return row;
            }
        }
        // A miss fails the test and lists the names that are shown.
        throw new AssertionError(name + " not listed in " + names(list));
    }

    /** In the open forward dialog: taps the contact with the extension, then Forward. */
    private static void pickExtensionAndForward(String extension) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView contacts = (ListView) dialog.findViewById(R.id.contact_data_forward_voicemail);
        int pos = -1;
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            // Each contact with that extension is checked; the last match wins, and pos stays -1
            // when there is none.
            if (extension.equals(((Contact) contacts.getAdapter().getItem(i)).getExtension())) {
                pos = i;
            }
        }
        contacts.performItemClick(contacts.getAdapter().getView(pos, null, contacts), pos, 0);
        // The positive button is Forward.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void awaitHits(String what, int count) {
        // At least count hits, so hits that arrived earlier also count toward it.
        MainLooper.idleUntil(() -> server.hits(what).size() >= count, WAIT_MS, what);
    }

    @Test
    public void a_listsNewAndSavedAndPlaysTheStream() {
        // Reads before this count are skipped when looking for the next-page request below.
        int first = server.hits("audio/read").size();
        ListView list = openVoicemailTab();

        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[Bob Baker, GREEN GUS]", names(list).toString());
        View bob = rows(list).get(0);
        // The row shows a duration of four seconds and the message's transcription.
        assertEquals("0:04", text(bob, R.id.voicemailDurationTextView));
        assertEquals("Hi Alice, the order from Dana arrived. Call me back.", text(bob, R.id.voicemailTranscriptionTextView));

        // the list's bottom asks for the next page; it comes back empty, and no read follows it
        MainLooper.idleUntil(() -> server.hits("audio/read").stream().skip(first)
                .anyMatch(h -> "30".equals(h.params.get("start"))) && !VoicemailHelper.isGetting, WAIT_MS, "the next page");
        // Once the start=30 request has finished, the count must not grow during the next 1.5 s,
        // showing that an empty page stops paging.
        int reads = server.hits("audio/read").size();
        MainLooper.idleFor(1500);
        assertEquals(reads, server.hits("audio/read").size());

        // expanding the row streams the message's remotepath in the shared player
        list.performItemClick(bob, 0, 0);
        // Clicking the row expands it; the idle lets the player be created and given its source.
        MainLooper.idleFor(300);
        MediaPlayer player = players.get(players.size() - 1);
        // The URL comes from the static list of new voicemails, whose first entry is this row's
        // message.
        String url = VoicemailFragment.newVoicemails.get(0).vmailUrl;
        // An https address on the API host under /audio/, ending in .wav.
        assertTrue(url, url.startsWith("https://" + NsApi.apiHost() + "/audio/") && url.endsWith(".wav"));
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());
        // The expanded row shows its seek bar and the total time of four seconds.
        assertEquals(View.VISIBLE, bob.findViewById(R.id.seekbarLayout).getVisibility());
        assertEquals("0:04", text(bob, R.id.voicemailTotalTime));
        bob.findViewById(R.id.voicemailPlayButton).performClick();
        // The play button starts the shared player.
        assertTrue(player.isPlaying());

        showSaved();
        // The saved folder holds one message before any test changes it.
        assertEquals("[Carol Chen]", names(list).toString());
    }

    @Test
    public void b_savesForwardsAndDeletesFromTheRows() {
        ListView list = openVoicemailTab();
        // The forward dialog lists the server contacts, so they must be loaded first.
        MainLooper.idleUntil(() -> !ServerContact.serverContacts.isEmpty(), WAIT_MS, "the contacts");

        // save: new -> saved
        int updates = server.hits("audio/update").size();
        row(list, "GREEN GUS").findViewById(R.id.voicemailSave).performClick();
        awaitHits("audio/update", updates + 1);
        // The type names the folder the message was saved from.
        assertEquals("vmail/new", server.lastHit("audio/update").params.get("type"));
        assertEquals(200, server.lastHit("audio/update").status);
        // The saved message leaves the new list.
        assertEquals("[Bob Baker]", names(list).toString());

        // forward Bob's message to Bob (1002), picked from the contact list
        row(list, "Bob Baker").findViewById(R.id.voicemailForward).performClick();
        pickExtensionAndForward("1002");
        awaitHits("audio/update", updates + 2);
        // Forwarding sends an update with the picked extension and the new folder as type.
        assertEquals("1002", server.lastHit("audio/update").params.get("forward"));
        assertEquals("vmail/new", server.lastHit("audio/update").params.get("type"));
        assertEquals(200, server.lastHit("audio/update").status);

        // delete the saved message from Carol
        showSaved();
        // The message saved above now comes first in the saved folder.
        assertEquals("[GREEN GUS, Carol Chen]", names(list).toString());
        int deletes = server.hits("audio/delete").size();
        row(list, "Carol Chen").findViewById(R.id.voicemailDelete).performClick();
        // Deleting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitHits("audio/delete", deletes + 1);
        // The delete names the saved folder as its type.
        assertEquals("vmail/save", server.lastHit("audio/delete").params.get("type"));
        assertEquals(200, server.lastHit("audio/delete").status);
        assertEquals("[GREEN GUS]", names(list).toString());
    }

    @Test
    public void c_detailsShowTheMessageAndCallBack() {
        ListView list = openVoicemailTab();
        MainLooper.idleUntil(() -> !ServerContact.serverContacts.isEmpty(), WAIT_MS, "the contacts");

        // The info button opens the details fragment found by its tag.
        row(list, "Bob Baker").findViewById(R.id.voicemailInfo).performClick();
        MainLooper.idleFor(300);
        View details = setup.main.getSupportFragmentManager().findFragmentByTag("VoicemailDetailsFrag").getView();
        assertEquals("Bob Baker", text(details, R.id.voicemail_details_name));
        assertEquals("0:04", text(details, R.id.voicemail_details_duration));
        // The contact part of the details is shown for a sender in the contacts.
        assertEquals(View.VISIBLE, details.findViewById(R.id.voicemail_details_contact_layout).getVisibility());

        // forward from the details screen, to Bob (1002) picked from the contact list
        int updates = server.hits("audio/update").size();
        // The forward dialog opens from the details screen too, with the same contact list.
        details.findViewById(R.id.voicemail_details_forward_layout).performClick();
        pickExtensionAndForward("1002");
        awaitHits("audio/update", updates + 1);
        assertEquals("1002", server.lastHit("audio/update").params.get("forward"));
        assertEquals("vmail/new", server.lastHit("audio/update").params.get("type"));
        assertEquals(200, server.lastHit("audio/update").status);

        details.findViewById(R.id.voicemail_details_callback_layout).performClick();
        // Calling back dials the sender's extension, which DialerFragment keeps as the last number
        // dialled.
        assertEquals("1002", DialerFragment.mLastDialed);
    }
}
