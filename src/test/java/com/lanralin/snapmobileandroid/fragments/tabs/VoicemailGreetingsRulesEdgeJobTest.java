/*
 * Covers the edge cases behind the voicemail, greetings and answering rules screens, each test
 * starting its own CallSetup with a login. openVoicemailTab selects tab 1 and waits, through
 * awaitReads, for two more audio/read hits and for VoicemailHelper.isGetting to clear, then idles
 * briefly so the adapters bind. The tests check the empty views for an empty folder and for no
 * greetings, a failed read followed by the refresh button, paging past the first 30 messages, and
 * the answering rules item missing from the drawer. Row names are read by binding each adapter
 * position fresh.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;
import java.util.List;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules and error paths the voicemail, greetings and answering rules jobs rest on: empty
 * folders and no greetings ({} from the server),
 * a failed voicemail read and the refresh button, voicemail paging past the first 30 messages,
 * and the answering rules kept out of the drawer by the UI config.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicemailGreetingsRulesEdgeJobTest {

    /**
     * The longest any wait here may take, in milliseconds.
     */
    private static final long WAIT_MS = 60000;

    /**
     * Set when each test instance is built, before CallSetup starts.
     */
    private final NsApiServer server = NsApi.server();
    private CallSetup setup;

    @After
    public void tearDown() {
        // Null when a test failed before starting the app.
        if (setup != null) {
            setup.finish();
        }
    }

    private ListView openVoicemailTab() {
        int before = server.hits("audio/read").size();
        TabFragment.tabLayout.getTabAt(1).select();
        // Opening the tab reads two folders, the new and the saved messages, hence before + 2.
        awaitReads(before + 2);
        return (ListView) setup.main.findViewById(R.id.voicemail_data_view);
    }

    private void awaitReads(int count) {
        // Both conditions are needed: the hits can be recorded before the helper has finished
        // handling the answers, and the idle that follows lets the views update.
        MainLooper.idleUntil(() -> server.hits("audio/read").size() >= count && !VoicemailHelper.isGetting, WAIT_MS,
                "the voicemail reads");
        MainLooper.idleFor(300);
    }

    private View view(int id) {
        return setup.main.findViewById(id);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.voicemailFromNameView)).getText().toString());
        }
        return out;
    }

    @Test
    public void emptyFolderAndNoGreetingsShowTheEmptyViews() {
        setup = CallSetup.start("bob@acme.example", "Bob2026pw", "acme");
        ListView list = openVoicemailTab();
        // Only one new message is listed for this login.
        assertEquals("[Hana Hill]", names(list).toString());

        // the saved folder is {}
        ((Spinner) view(R.id.nav_spinner)).setSelection(1);
        // Position 1 of the spinner shows the saved folder; the idle lets the list switch.
        MainLooper.idleFor(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.voicemail_empty_view).getVisibility());
        // The empty view shows the message for an empty saved folder.
        assertEquals(setup.main.getString(R.string.no_voicemail_saved_message),
                ((TextView) view(R.id.voicemail_empty_text)).getText().toString());

        // no greetings: {}
        int reads = server.hits("audio/read").size();
        ((NavigationView) view(R.id.navview)).getMenu().performIdentifierAction(R.id.nav_item_greetings, 0);
        // Greetings are also read through audio/read, so a new hit marks the greetings read.
        MainLooper.idleUntil(() -> server.hits("audio/read").size() > reads, WAIT_MS, "the greetings read");
        MainLooper.idleFor(300);
        assertEquals(View.GONE, view(R.id.greetings_list_view).getVisibility());
        // With no greetings, the list is hidden and its empty view shown.
        assertEquals(View.VISIBLE, view(R.id.greetings_empty_view).getVisibility());
    }

    @Test
    public void failedReadShowsEmptyAndRefreshLoads() {
        setup = CallSetup.start();
        // The next audio/read is answered with status 500.
        server.failNext("audio/read", 500);
        ListView list = openVoicemailTab();
        // Index size - 2 is the first of the tab's two reads, the one that failed.
        assertEquals(500, server.hits("audio/read").get(server.hits("audio/read").size() - 2).status);
        assertEquals(View.VISIBLE, view(R.id.voicemail_empty_view).getVisibility());
        // After the failure, the empty view shows the message for no new voicemail.
        assertEquals(setup.main.getString(R.string.no_voicemail_new_message),
                ((TextView) view(R.id.voicemail_empty_text)).getText().toString());

        int reads = server.hits("audio/read").size();
        view(R.id.voicemail_empty_button).performClick();
        // The refresh button makes one more read, and the list then shows the messages.
        awaitReads(reads + 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("[Bob Baker, GREEN GUS]", names(list).toString());
    }

    @Test
    public void pagingListsEveryMessageAndRulesStayHidden() {
        // frank has 55 new messages; his domain turns answering rules off
        setup = CallSetup.start("frank@home.example", "Frank2026pw", "home");
        NavigationView nav = (NavigationView) view(R.id.navview);
        // The menu item is absent and the header entry hidden, both following the domain's UI
        // config.
        assertNull(nav.getMenu().findItem(R.id.nav_item_answering_rules));
        assertEquals(View.GONE, nav.getHeaderView(0).findViewById(R.id.answering_rule_navigation_drawer).getVisibility());

        LazyListView list = (LazyListView) openVoicemailTab();
        // The first page holds 30 messages.
        assertEquals(30, list.getAdapter().getCount());

        // scrolled to the bottom twice (once the call history, which shares the loading flag, has
        // loaded): the next pages
        for (int page = 0; page < 2; page++) {
            // The shared loading flag must be clear, or the scroll below starts no read.
            MainLooper.idleUntil(() -> !LazyListView.isLoading, WAIT_MS, "the lists to settle");
            int reads = server.hits("audio/read").size();
            int count = list.getAdapter().getCount();
            // onScroll takes the first visible position, the visible count and the total; with 30
            // rows, 25 + 5 reaches 30, the bottom.
            list.onScroll(list, count - 5, 5, count);
            awaitReads(reads + 1);
        }
        List<String> names = names(list);
        // 30 on the first page plus 25 from the later pages make all 55 messages.
        assertEquals(names.toString(), 55, names.size());
        for (int n = 1; n <= 55; n++) {
            // Names run from Caller 01 to Caller 55 in order, with %02d padding the single digits.
            assertEquals(String.format("Caller %02d", n), names.get(n - 1));
        }
    }
}
