/*
 * Robolectric test of the main screen after login: TabFragment must hold the contacts, voicemail
 * and call history pages, each giving the toolbar spinner its own entries; the drawer header must
 * show the logged-in subscriber and the active answering rule; the FAB must swap in the dial pad,
 * and back must return to the tabs. A CallSetup started before the test and finished after it
 * supplies the main activity. The helpers read the fragment in the container, the toolbar spinner,
 * and a page of TabFragment's static view pager.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen: tabs Contacts / Voicemail / Call history with the toolbar spinner of
 * each, the drawer header (name, initials, extension, current answering rule), the FAB opening
 * the dial pad, and back leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsJobTest {

    private CallSetup setup;
    private MainActivityTabbed main;

    @Before
    public void setUp() {
        setup = CallSetup.start();
        main = setup.main;
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private Spinner spinner() {
        return (Spinner) main.findViewById(R.id.nav_spinner);
    }

    /**
     * Goes through the pager adapter's instantiateItem, so pages that are not currently shown can
     * be checked too.
     */
    private Fragment page(int position) {
        return (Fragment) TabFragment.viewPager.getAdapter().instantiateItem(TabFragment.viewPager, position);
    }

    @Test
    public void tabsDrawerHeaderAndDialPad() {
        // the tabs, their pages and the spinner of the page shown
        assertTrue(shown() instanceof TabFragment);
        assertEquals(3, TabFragment.tabLayout.getTabCount());
        assertTrue(page(0) instanceof ContactFragment);
        assertTrue(page(1) instanceof VoicemailFragment);
        assertTrue(page(2) instanceof CallHistoryFragment);
        assertEquals(0, TabFragment.viewPager.getCurrentItem());
        // On the contacts page the spinner has two entries with Server first; the later checks
        // show each page putting in its own entries, four for call history and Saved for
        // voicemail.
        assertEquals(2, spinner().getAdapter().getCount());
        assertEquals("Server", spinner().getAdapter().getItem(0));

        TabFragment.tabLayout.getTabAt(2).select();
        // The pager change is awaited before the spinner is read, so the entries checked belong to
        // the newly selected page.
        setup.awaitUntil(() -> TabFragment.viewPager.getCurrentItem() == 2, "the call history page");
        assertEquals(4, spinner().getAdapter().getCount());
        assertEquals("Missed", spinner().getAdapter().getItem(1));
        TabFragment.tabLayout.getTabAt(1).select();
        setup.awaitUntil(() -> TabFragment.viewPager.getCurrentItem() == 1, "the voicemail page");
        assertEquals("Saved", spinner().getAdapter().getItem(1));

        // drawer header: the subscriber read at login and the rule the answering rules make current
        View header = main.findViewById(R.id.navview);
        assertEquals("Alice Archer", ((TextView) header.findViewById(R.id.header_user_full_name)).getText().toString());
        assertEquals("AA", ((TextView) header.findViewById(R.id.header_user_image_initials)).getText().toString());
        assertEquals("1001", ((TextView) header.findViewById(R.id.header_user_login)).getText().toString());
        // The rules come in after login; three are expected, and current ends up as the name of
        // the last one marked active.
        setup.awaitUntil(() -> AnsweringRule.myAnsweringRules.size() == 3, "the answering rules");
        String current = null;
        for (AnsweringRule rule : AnsweringRule.myAnsweringRules) {
            if (rule.isActive) {
                current = rule.name;
            }
        }
        // Fails when no rule is active, since the header text would then have nothing to be
        // compared with.
        assertTrue("one rule is current", current != null);
        assertEquals(current, ((TextView) main.findViewById(R.id.nav_answering_rule)).getText().toString());

        // the FAB opens the dial pad over the tabs; back returns to them
        main.findViewById(R.id.fab).performClick();
        setup.awaitUntil(() -> shown() instanceof DialerTextFragment, "the dial pad");
        // While the dial pad shows, the FAB is hidden and the start drawer is locked closed.
        assertEquals(View.GONE, main.findViewById(R.id.fab).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) main.findViewById(R.id.drawerLayout)).getDrawerLockMode(GravityCompat.START));

        // Back pops the dial pad instead of closing the activity, so the tabs and the FAB return
        // and the activity is not finishing.
        main.onBackPressed();
        setup.awaitUntil(() -> shown() instanceof TabFragment, "the tabs again");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab).getVisibility());
        assertFalse(main.isFinishing());
    }
}
