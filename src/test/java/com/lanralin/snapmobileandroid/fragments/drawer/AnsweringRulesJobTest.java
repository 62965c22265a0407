/*
 * Checks the answering rules screen of the main activity against the test API server. setUp starts
 * the logged-in main screen through CallSetup and waits for the reads the main screen makes by
 * itself. That means three rules loaded and at least three forward-target reads for every rule
 * read, so no read is still pending when a test begins. Each test opens the screen from the
 * navigation drawer and reads its rows by asking the list adapter for views. The drag test then
 * checks what closing the screen sends and what a fresh read shows.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;
import com.nhaarman.listviewanimations.util.Swappable;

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

/**
 * Answering rules, as Alice (1001) behind the licence: the list (answerrule/read, with
 * dialrule/read for the forward targets), the rule info screen, and the order changed by a drag
 * sent with answerrule/reorder when the screen closes. The last test changes the stand-in
 * server's rule order, so the tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AnsweringRulesJobTest {

    private static final long WAIT_MS = 60000;

    private NsApiServer server;
    private CallSetup setup;

    @Before
    public void setUp() {
        server = NsApi.server();
        setup = CallSetup.start();
        // the main screen reads the rules (and the forward targets) for the drawer header
        MainLooper.idleUntil(() -> AnsweringRule.myAnsweringRules.size() == 3, WAIT_MS, "the answering rules");
        // Three target reads are needed per rule read recorded so far; for example, two rule reads
        // need six target reads before the test starts.
        MainLooper.idleUntil(() -> server.hits("dialrule/read").size() >= 3 * runs(), WAIT_MS, "the forward targets");
    }

    /**
     * This counts rule reads and serves both as the multiplier above and to detect the read that
     * follows a reorder.
     */
    private int runs() {
        return server.hits("answerrule/read").size();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    /**
     * Opens the screen through the drawer menu and gives the fragment transaction 300 ms of looper
     * time before the list is looked up.
     */
    private ListView openRules() {
        NavigationView nav = (NavigationView) setup.main.findViewById(R.id.navview);
        nav.getMenu().performIdentifierAction(R.id.nav_item_answering_rules, 0);
        MainLooper.idleFor(300);
        return (ListView) setup.main.findViewById(R.id.answeringRuleDynamicListView);
    }

    /**
     * Each row is built through the adapter with no recycled view, so every position gets a fresh
     * view whether or not it would be on screen.
     */
    private static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Each row is rendered as "title: time description", where the description text depends on the
     * kind of schedule the rule has.
     */
    private List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) {
            out.add(text(row, R.id.answeringRuleTitle) + ": " + text(row, R.id.answeringRuleTimeDescription));
        }
        return out;
    }

    @Test
    public void a_listsRulesAndOpensTheirInfo() {
        ListView list = openRules();
        String defaultName = setup.main.getString(R.string.answering_rules_default_name);
        assertEquals("[Business Hours: " + setup.main.getString(R.string.answering_rules_days_and_times)
                + ", Holidays: " + setup.main.getString(R.string.answering_rules_specific_dates)
                + ", " + defaultName + ": " + setup.main.getString(R.string.answering_rules_always) + "]", shown(list).toString());
        // The second row is expected to show its status image.
        assertEquals(View.VISIBLE, rows(list).get(1).findViewById(R.id.answering_rule_item_status_image).getVisibility());

        // the info area of the Holidays row
        rows(list).get(1).findViewById(R.id.answeringRuleInfo).performClick();
        MainLooper.idleFor(300);
        // The info fragment is found by its tag. It must list exactly one forward action, resolved
        // to a contact name and a formatted number.
        View info = setup.main.getSupportFragmentManager().findFragmentByTag("AnsweringRuleInfoFragment").getView();
        LinearLayout actions = (LinearLayout) info.findViewById(R.id.answering_rule_info_actions);
        assertEquals(1, actions.getChildCount());
        assertEquals("Dana Diaz (212) 555-0150", text(actions.getChildAt(0), R.id.answering_rule_info_item_text));
        LinearLayout times = (LinearLayout) info.findViewById(R.id.answering_rule_info_times);
        assertEquals("2026-12-24 to 2026-12-26", text(times.getChildAt(0), R.id.answering_rule_info_item_text));
    }

    @Test
    public void b_dragReordersOnTheServer() {
        ListView list = openRules();
        // what the drag-and-drop list does when a row is dragged over its neighbour
        ((Swappable) list.getAdapter()).swapItems(0, 1);
        MainLooper.idleFor(100);

        int reads = runs();
        int reorders = server.hits("answerrule/reorder").size();
        // Back closes the screen, which should send the reorder and then read the rules again. The
        // wait needs both, or the reopened list could still show the old order.
        setup.main.onBackPressed();
        MainLooper.idleUntil(() -> server.hits("answerrule/reorder").size() > reorders && runs() > reads, WAIT_MS, "the reorder and the read");
        MainLooper.idleFor(300);
        // get(reorders) picks the first reorder sent after the baseline, not an earlier one.
        NsApiServer.Hit reorder = server.hits("answerrule/reorder").get(reorders);
        assertEquals(200, reorder.status);
        // After the first two rows are swapped, priority[0..2] must read 1, 0, 2, with the third
        // rule left in place.
        assertEquals("1", reorder.params.get("priority[0]"));
        assertEquals("0", reorder.params.get("priority[1]"));
        assertEquals("2", reorder.params.get("priority[2]"));

        // the server's order, read again, is what the screen shows next time
        list = openRules();
        MainLooper.idleFor(300);
        // The list is looked up again after the wait, so the assertions read the view shown once
        // the new read has been applied.
        list = (ListView) setup.main.findViewById(R.id.answeringRuleDynamicListView);
        assertEquals("Holidays", text(rows(list).get(0), R.id.answeringRuleTitle));
        assertEquals("Business Hours", text(rows(list).get(1), R.id.answeringRuleTitle));
    }
}
