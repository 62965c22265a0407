/*
 * Checks the contacts tab as different logins see it: order and search of the server list, the
 * device address book served by a content provider registered with Robolectric, contact/read
 * paging in steps of 100, the empty view with its refresh button, and later reads that pick up
 * changes made on the server. Each test starts its own CallSetup with a login, waits for an exact
 * number of rows and reads the rows by binding them fresh from the adapter. Calls are observed by
 * registering a PlacedCalls subscriber on the default EventBus before a number is tapped, and
 * e-mail taps are seen as the next started activity. laterReadsShowServerChanges deletes the
 * contacts it adds in a finally block.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.objects.Domain;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nsapi.NsApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Contacts: the server list (contact/read, paged by 100), the phone address book, search,
 * and the details screen (call, e-mail).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /**
     * Null until a test calls start, which is why tearDown checks it.
     */
    private CallSetup setup;
    private MainActivityTabbed main;

    /** Numbers of the calls the app asked for (PlaceCallUIEvent, as MainActivityTabbed.callNumber posts it). */
    public static class PlacedCalls {
        /**
         * Numbers in the order the events arrived.
         */
        public final List<String> numbers = new ArrayList<>();

        /**
         * greenrobot's EventBus delivers events to public onEvent methods by their parameter type,
         * so registering an instance is enough to receive PlacedCallUIEvent posts.
         */
        public void onEvent(PlaceCallUIEvent event) {
            // The tests expect plain digits here, for example 9175550151 for a row displayed as
            // (917) 555-0151.
            numbers.add(event.getParticipant().getNumber());
        }
    }

    /** The device address book as ContactsContract serves it: two people with phone numbers. */
    public static class AddressBook extends ContentProvider {
        /**
         * Returning true reports that the provider loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The request is routed by its path segments: a first segment of contacts gets the
            // people, a second segment of phones gets numbers for one contact, and anything else,
            // such as the e-mail data path, gets e-mail rows.
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("contacts")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED});
                // Each row gives an id, a display name and a starred flag as strings.
                c.addRow(new Object[] {"7", "Wendy Wu", "0"});
                c.addRow(new Object[] {"8", "Olga Ortiz", "1"});
                return c;
            }
            if (path.size() > 1 && path.get(1).equals("phones")) {
                MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE});
                // The first selection argument is the contact id; id 7 gets a mobile number and
                // any other id gets a work number.
                if ("7".equals(args[0])) {
                    c.addRow(new Object[] {"13125550190", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                } else {
                    c.addRow(new Object[] {"4155550111", ContactsContract.CommonDataKinds.Phone.TYPE_WORK});
                }
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            // Only id 7 has an e-mail; any other id gets an empty cursor.
            if ("7".equals(args[0])) {
                c.addRow(new Object[] {"wendy@home.example"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // The write methods do nothing, because only queries are served.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // a fresh process: the domain's residential flag is read again (it is kept for the process)
        new Domain();
    }

    @After
    public void tearDown() {
        // A test that failed before start leaves this null.
        if (setup != null) {
            setup.finish();
        }
    }

    private void start(String login, String password) {
        // Starts the app logged in as the given user, keeping the activity for the helpers.
        setup = CallSetup.start(login, password, "acme");
        main = setup.main;
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.contact_data_view);
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Names are trimmed, so whitespace around the bound text doesn't affect the list
            // comparisons.
            names.add(((TextView) row.findViewById(R.id.contact_item_name)).getText().toString().trim());
        }
        return names;
    }

    private void awaitRows(int count) {
        // Needs the exact count, not just rows, so a list still showing 6 rows while 7 are
        // expected keeps the wait going until the limit.
        MainLooper.idleUntil(() -> list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() == count,
                60000, count + " contacts shown");
    }

    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    private void tapRow(int position) {
        ListView list = list();
        // Clicks the row at that position and waits for its details screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        setup.awaitUntil(() -> shown() instanceof ContactDetailsFragment, "the contact details");
    }

    /** Title and subtitle of each row of a details section. */
    private List<String> detailRows(int layoutId) {
        // Each entry reads title / subtitle, for example (212) 555-0150 / Work.
        List<String> out = new ArrayList<>();
        ViewGroup layout = (ViewGroup) main.findViewById(layoutId);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.contact_details_item_title)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.contact_details_item_subtitle)).getText());
        }
        return out;
    }

    private void tapDetailRow(int layoutId, int index) {
        ((ViewGroup) main.findViewById(layoutId)).getChildAt(index).findViewById(R.id.contact_details_item_layout).performClick();
    }

    private void search(String text) {
        // The search view comes from the menu kept in TabFragment.menu; passing false sets the
        // text without submitting it, so the list must filter on the text alone.
        SearchView search = (SearchView) TabFragment.menu.findItem(R.id.action_bar_search).getActionView();
        search.setQuery(text, false);
    }

    @Test
    public void serverListSearchAndDetails() {
        start("alice@acme.example", "Alice2026pw");
        // Six rows is her own contacts plus her domain's other subscribers.
        awaitRows(6);
        // her own contacts and the other subscribers of her domain: favourites first, then those
        // with a presence, by last name
        assertEquals("[Dana Diaz, Bob Baker, Carol Chen, Dave Dorsey, Erin Ellis, Gus Green]", rows().toString());

        // The lower-case dia matches Diaz, so the search ignores case.
        search("dia");
        awaitRows(1);
        assertEquals("[Dana Diaz]", rows().toString());
        tapRow(0);
        // Numbers are shown formatted with their type, in the order the contact holds them.
        assertEquals("[(212) 555-0150 / Work, (917) 555-0151 / Mobile]",
                detailRows(R.id.contact_details_number_layout).toString());
        assertEquals("[dana@supplier.example / E-mail]", detailRows(R.id.contact_details_email_layout).toString());

        // Tapping the e-mail row starts a SENDTO intent with a mailto address.
        tapDetailRow(R.id.contact_details_email_layout, 0);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("dana@supplier.example", mail.getData().getSchemeSpecificPart());

        PlacedCalls calls = new PlacedCalls();
        // The subscriber must be registered before the tap, or the event would pass unseen.
        EventBus.getDefault().register(calls);
        // Row 1 is the mobile number; the call asks for its digits without formatting.
        tapDetailRow(R.id.contact_details_number_layout, 1);
        assertEquals("[9175550151]", calls.numbers.toString());
    }

    @Test
    public void phoneAddressBook() {
        // The provider is registered before start, so the app's first address-book query reaches
        // it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        start("alice@acme.example", "Alice2026pw");
        awaitRows(6);

        Spinner spinner = (Spinner) main.findViewById(R.id.nav_spinner);
        // Position 1 of the spinner switches the list to the phone's address book.
        spinner.setSelection(1);
        awaitRows(2);
        // The two people from AddressBook, in the order the list shows them.
        assertEquals("[Olga Ortiz, Wendy Wu]", rows().toString());
        // The refresh button is hidden while the list has rows.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.contact_empty_button).getVisibility());

        // Position 1 is the second name listed above, the contact with id 7.
        tapRow(1);
        // The provider's mobile number and e-mail for that id show in the details.
        assertEquals("[(312) 555-0190 / Mobile]", detailRows(R.id.contact_details_number_layout).toString());
        assertEquals("[wendy@home.example / E-mail]", detailRows(R.id.contact_details_email_layout).toString());
        // no edit or delete rows, no favourite button: the address book is read only here
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.contact_details_delete_layout)).getChildCount());
        // The extras section has no edit row for an address-book contact.
        assertFalse(detailRows(R.id.contact_details_extras_layout).toString().contains(main.getString(R.string.edit_contact)));
        assertEquals(View.GONE, main.findViewById(R.id.contact_details_fab).getVisibility());

        PlacedCalls calls = new PlacedCalls();
        EventBus.getDefault().register(calls);
        tapDetailRow(R.id.contact_details_number_layout, 0);
        // The call takes the digits without the leading 1 that the address book stores.
        assertEquals("[3125550190]", calls.numbers.toString());
    }

    @Test
    public void moreThanOnePageOfContacts() throws Exception {
        start("bob@acme.example", "Bob2026pw");
        // Five rows before the additions, which the count of 125 below builds on.
        awaitRows(5);
        // bob's list grows past one page (the server answers 100 at a time), added by another client
        MainLooper.inBackground(() -> {
            for (int i = 0; i < 120; i++) {
                SNAPApplication.getApiData("contact", "create", "domain=acme.example&user=1002&first_name=Page"
                        + "&last_name=Person" + (1000 + i) + "&work_phone=21255" + (51000 + i));
            }
            return null;
        }, 60000);
        NsApiServer server = NsApi.server();
        // Reads before this count belong to earlier loads; from indexes the first read of the
        // reload.
        int from = server.hits("contact/read").size();

        // read again when the contacts tab is shown again
        TabFragment.tabLayout.getTabAt(2).select();
        // Waiting until page 2 is shown makes the switch back to tab 0 show the contacts tab
        // again, which starts a new read.
        setup.awaitUntil(() -> TabFragment.viewPager.getCurrentItem() == 2, "the call history page");
        TabFragment.tabLayout.getTabAt(0).select();
        // 120 added, Hana Hill, and the four other subscribers of the domain
        awaitRows(125);
        List<String> names = rows();
        // Both ends of the added range are checked, so no page was dropped.
        assertTrue(names.contains("Hana Hill"));
        assertTrue(names.contains("Page Person1000"));
        assertTrue(names.contains("Page Person1119"));
        assertTrue(names.contains("Alice Archer"));
        List<NsApiServer.Hit> reads = server.hits("contact/read");
        // The reload starts at 0 and its second request starts at 100, so 125 contacts take two
        // pages.
        assertEquals("0", reads.get(from).params.get("start"));
        assertEquals("100", reads.get(from + 1).params.get("start"));
    }

    @Test
    public void emptyListOffersRefresh() {
        // frank's domain is residential: only his own contacts, and he has none
        setup = CallSetup.start("frank@home.example", "Frank2026pw", "home");
        // A residential domain, set by the third argument.
        main = setup.main;
        NsApiServer server = NsApi.server();
        // With no contacts, the empty view is shown instead of rows.
        setup.awaitUntil(() -> main.findViewById(R.id.contact_empty_view).getVisibility() == View.VISIBLE, "the empty view");
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(main.getString(R.string.no_contacts_server_message),
                ((TextView) main.findViewById(R.id.contact_empty_text)).getText().toString());
        List<NsApiServer.Hit> reads = server.hits("contact/read");
        // The latest read carries no includeDomain parameter.
        assertFalse(reads.get(reads.size() - 1).params.containsKey("includeDomain"));

        int from = reads.size();
        // The refresh button starts another contact read.
        main.findViewById(R.id.contact_empty_button).performClick();
        // Waits both for a new hit and for the empty view to be shown again, since the refreshed
        // list is still empty.
        setup.awaitUntil(() -> server.hits("contact/read").size() > from
                && main.findViewById(R.id.contact_empty_view).getVisibility() == View.VISIBLE, "a new read");
        // A refresh starts again from the first page.
        assertEquals("0", server.hits("contact/read").get(from).params.get("start"));
    }

    @Test
    public void laterReadsShowServerChanges() throws Exception {
        start("alice@acme.example", "Alice2026pw");
        awaitRows(6);

        try {
            // added on the server by another client, then the contacts tab is left and shown again
            MainLooper.inBackground(() -> SNAPApplication.getApiData("contact", "create",
                    "domain=acme.example&user=1001&first_name=Nina&last_name=Nash&cell_phone=6465550188"), 30000);
            // Leaving for tab 1 and coming back to tab 0 makes the contacts tab read again.
            TabFragment.tabLayout.getTabAt(1).select();
            setup.awaitUntil(() -> TabFragment.viewPager.getCurrentItem() == 1, "the voicemail page");
            TabFragment.tabLayout.getTabAt(0).select();
            // The seeded six plus the contact just added.
            awaitRows(7);
            assertTrue(rows().contains("Nina Nash"));

            // the same for the read the contact updater makes every minute (the minute cut short)
            MainLooper.inBackground(() -> SNAPApplication.getApiData("contact", "create",
                    "domain=acme.example&user=1001&first_name=Omar&last_name=Olsen&cell_phone=6465550189"), 30000);
            // Asking the pager's adapter for position 0 reaches the contacts fragment the pager
            // holds.
            Fragment contacts = (Fragment) TabFragment.viewPager.getAdapter().instantiateItem(TabFragment.viewPager, 0);
            Field updater = ContactFragment.class.getDeclaredField("contactUpdater");
            // The updater thread is a private field, so it is reached by reflection; the interrupt
            // ends its wait so the read happens now.
            updater.setAccessible(true);
            ((Thread) updater.get(contacts)).interrupt();
            // One more row again, from the updater's read rather than from a tab switch.
            awaitRows(8);
            assertTrue(rows().contains("Omar Olsen"));
        } finally {
            // alice's list as the seed has it, for the other tests of this class
            MainLooper.inBackground(() -> {
                // Both added contacts are deleted by name, even if an assertion above failed; the
                // lambda returns the last call's result.
                SNAPApplication.getApiData("contact", "delete", "domain=acme.example&user=1001&first_name=Nina&last_name=Nash");
                return SNAPApplication.getApiData("contact", "delete", "domain=acme.example&user=1001&first_name=Omar&last_name=Olsen");
            }, 30000);
        }
    }
}
