/*
 * Checks the call history tab of the main activity against the test API server, for a login with
 * calls and one with none. setUp resets the statics that keep history lists, filter and tab state,
 * using reflection for a private field. Each UI test then starts the main screen through CallSetup
 * and waits for contacts before switching to the third tab. Rows are read straight from the list
 * adapter, skipping the loading footer. The last test needs no screen: it runs a history task's
 * background step by reflection to check what a late page does after a reset.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.CallHistoryDetailsFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Domain;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Call history: cdr/read in 3-day windows going back, the filters all / missed /
 * incoming / outgoing, names matched to contacts, details with call back and add as contact.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryJobTest {

    private CallSetup setup;
    private MainActivityTabbed main;
    private NsApiServer server;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the history lists, the filter and the tab state are kept in statics
        new Domain();
        // Clears the loaded history so each test starts with no pages.
        CallHistory.resetCallHistories();
        // 0 is the all filter, as the empty-message test shows; the filter tests move to 1 to 3
        // through the spinner.
        CallHistoryFragment.viewingWhichHistory = 0;
        // currentState is read with a null target, so it is static; reflection puts it back to
        // START.
        Field state = CallHistoryFragment.class.getDeclaredField("currentState");
        state.setAccessible(true);
        state.set(null, TabFragment.State.START);
        server = NsApi.server();
    }

    @After
    public void tearDown() {
        if (setup != null) {
            setup.finish();
        }
    }

    /**
     * Logs in with the given account and keeps its main activity for the helpers below.
     */
    private void start(String login, String password, String serverName) {
        setup = CallSetup.start(login, password, serverName);
        main = setup.main;
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.call_history_data_view);
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /** "name | number" of each row shown. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.NameTextView) == null) {
                continue; // the loading footer
            }
            out.add(((TextView) row.findViewById(R.id.NameTextView)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.call_history_item_number)).getText());
        }
        return out;
    }

    private void showHistoryTab() {
        // the contacts load first (names are matched against them)
        MainLooper.idleUntil(() -> main.findViewById(R.id.contact_data_view).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.contact_empty_view).getVisibility() == View.VISIBLE, 60000, "the contacts");
        // Index 2 is the call history page; the page change is awaited before rows are read.
        TabFragment.tabLayout.getTabAt(2).select();
        setup.awaitUntil(() -> TabFragment.viewPager.getCurrentItem() == 2, "the call history page");
    }

    private void filter(int position) {
        ((Spinner) main.findViewById(R.id.nav_spinner)).setSelection(position);
        // Position 1 is the missed filter, as the empty-message test shows; 300 ms lets the list
        // refilter.
        MainLooper.idleFor(300);
    }

    /**
     * Clicks the info button of the row at that position and waits until the details fragment
     * fills the main container.
     */
    private void openDetails(int position) {
        View row = list().getAdapter().getView(position, null, list());
        row.findViewById(R.id.InfoImageButton).performClick();
        setup.awaitUntil(() -> shown() instanceof CallHistoryDetailsFragment, "the call details");
    }

    /**
     * Returns the titles of the detail screen's option rows in order; the tests click them by the
     * same index.
     */
    private List<String> actions() {
        List<String> out = new ArrayList<>();
        ViewGroup options = (ViewGroup) main.findViewById(R.id.OptionsLayout);
        for (int i = 0; i < options.getChildCount(); i++) {
            out.add(((TextView) options.getChildAt(i).findViewById(R.id.call_history_details_item_title)).getText().toString());
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void historyFiltersDetailsAndCallBack() {
        start("alice@acme.example", "Alice2026pw", "acme");
        showHistoryTab();
        // five calls over the last week (a MoveMyCall record is left out), newest first, each
        // once; names from the contacts where a number or name matches
        MainLooper.idleUntil(() -> rows().size() == 5 && list().getVisibility() == View.VISIBLE, 60000, "the call history");
        MainLooper.idleFor(500);
        assertEquals("[Bob Baker | 1002, Dana Diaz | (212) 555-0150, Gus Green | (718) 555-0160, "
                + "WIRELESS CALLER | (312) 555-0190, Carol Chen | 1003]", rows().toString());
        List<NsApiServer.Hit> reads = server.hits("cdr/read");
        // The first read asks in ascending order, which sets it apart from the paging reads
        // filtered out next.
        assertEquals("true", reads.get(0).params.get("is_asc"));
        // the pages (without is_asc; the tab's refresh may come between them): the second ends where the first starts
        List<NsApiServer.Hit> pages = reads.stream().filter(read -> read.params.get("is_asc") == null).collect(Collectors.toList());
        // The windows join end to start: the second page's end_date equals the first page's
        // start_date.
        assertEquals(pages.get(0).params.get("start_date"), pages.get(1).params.get("end_date"));

        filter(2);
        assertEquals("[Bob Baker | 1002, Carol Chen | 1003]", rows().toString());
        filter(3);
        assertEquals("[Dana Diaz | (212) 555-0150]", rows().toString());
        // a tap on a row calls its number
        ContactsJobTest.PlacedCalls calls = new ContactsJobTest.PlacedCalls();
        EventBus.getDefault().register(calls);
        list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
        // The dialled number is digits only, so (212) 555-0150 becomes 2125550150.
        assertEquals("[2125550150]", calls.numbers.toString());
        filter(1);
        assertEquals("[Gus Green | (718) 555-0160, WIRELESS CALLER | (312) 555-0190]", rows().toString());

        // details of a known caller: call back
        openDetails(0);
        assertEquals("Gus Green", text(R.id.call_history_details_name));
        assertEquals("(718) 555-0160", text(R.id.call_history_details_number));
        assertEquals("Missed", text(R.id.call_history_details_call_type_text));
        assertEquals("[Call Gus, " + main.getString(R.string.view_contact_information) + "]", actions().toString());
        ((ViewGroup) main.findViewById(R.id.OptionsLayout)).getChildAt(0).findViewById(R.id.call_history_details_item_layout).performClick();
        // Numbers accumulate across taps, so the call-back number is added after the earlier one.
        assertEquals("[2125550150, 7185550160]", calls.numbers.toString());

        // details of an unknown caller: add as a new contact, the number filled in
        main.onBackPressed();
        // Back returns to the tab with the missed filter still chosen, so row 1 is the unknown
        // caller.
        setup.awaitUntil(() -> shown() instanceof TabFragment, "the call history again");
        openDetails(1);
        assertEquals("WIRELESS CALLER", text(R.id.call_history_details_name));
        assertEquals("[Call (312) 555-0190, " + main.getString(R.string.add_as_new_contact) + "]", actions().toString());
        ((ViewGroup) main.findViewById(R.id.OptionsLayout)).getChildAt(1).findViewById(R.id.call_history_details_item_layout).performClick();
        setup.awaitUntil(() -> shown() instanceof AddEditContactFragment, "the add form");
        // The work number field gets 13125550190, with a leading 1 that the formatted row does not
        // show.
        assertEquals("13125550190", ((EditText) main.findViewById(R.id.WorkNumberEditText)).getText().toString());
    }

    @Test
    public void noCallsShowsTheEmptyMessageOfEachFilter() {
        start("frank@home.example", "Frank2026pw", "home");
        showHistoryTab();
        // With no calls, the empty view is shown in place of the list, and its text follows the
        // chosen filter.
        MainLooper.idleUntil(() -> main.findViewById(R.id.call_history_empty_view).getVisibility() == View.VISIBLE, 60000, "the empty view");
        assertEquals(main.getString(R.string.no_call_history_all_message), text(R.id.call_history_empty_text));
        filter(1);
        assertEquals(main.getString(R.string.no_call_history_missed_message), text(R.id.call_history_empty_text));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void callerKnownFromTheAddressBookShowsThatContact() {
        // the missed call from 13125550190 matches no server contact, only Wendy Wu of the address book
        Robolectric.setupContentProvider(ContactsJobTest.AddressBook.class, ContactsContract.AUTHORITY);
        // The address book provider is registered before start, so it is in place when history
        // names are matched.
        start("alice@acme.example", "Alice2026pw", "acme");
        showHistoryTab();
        MainLooper.idleUntil(() -> rows().size() == 5 && list().getVisibility() == View.VISIBLE, 60000, "the call history");
        MainLooper.idleFor(500);
        // The matched name ends with a space, hence two spaces before the bar.
        assertEquals("Wendy Wu  | (312) 555-0190", rows().get(3));

        openDetails(3);
        assertEquals("[Call Wendy Wu, " + main.getString(R.string.view_contact_information) + "]", actions().toString());
        ((ViewGroup) main.findViewById(R.id.OptionsLayout)).getChildAt(1).findViewById(R.id.call_history_details_item_layout).performClick();
        setup.awaitUntil(() -> shown() instanceof ContactDetailsFragment, "the contact");
        ViewGroup numbers = (ViewGroup) main.findViewById(R.id.contact_details_number_layout);
        assertEquals("(312) 555-0190", ((TextView) numbers.getChildAt(0).findViewById(R.id.contact_details_item_title)).getText().toString());
    }

    @Test
    public void aPagingRequestThatAResetCancelledLeavesTheNewWindow() throws Exception {
        // This task is registered as the fragment's current task before the reset, as if a page
        // request were in flight.
        CallHistory.GetCallHistoryTask late = new CallHistory.GetCallHistoryTask();
        CallHistoryFragment.callHistoryTask = late;
        CallHistory.resetCallHistories();
        Field end = CallHistory.class.getDeclaredField("endDate");
        end.setAccessible(true);
        // endDate after the reset marks where the next page starts; it is read by reflection with
        // a null target.
        long latest = ((Date) end.get(null)).getTime();

        // the request the cancelled task was in returns after the reset
        Method request = CallHistory.GetCallHistoryTask.class.getDeclaredMethod("doInBackground", Object[].class);
        request.setAccessible(true);
        // The (Object) cast passes the array as the one Object[] argument instead of spreading it
        // as varargs; the call runs on this thread, as a late reply would finish.
        request.invoke(late, (Object) new Object[] {null, "0"});
        assertEquals("the next page starts from now", latest, ((Date) end.get(null)).getTime());
    }
}
