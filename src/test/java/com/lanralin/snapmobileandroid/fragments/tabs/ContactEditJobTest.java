/*
 * Drives the contacts form and details screen in a Robolectric-hosted tabbed activity, then checks
 * both the requests the API server recorded and the contact data it returns afterwards. setUp
 * starts a CallSetup and waits until the contacts list shows at least one row. Each test counts a
 * route's recorded hits before acting and waits for that count to grow, so its checks index the
 * hit the action caused rather than older ones. Helpers find rows by display name, open details by
 * clicking a row and submit the form from the action bar, each time waiting for the expected
 * fragment in the container view. onServer re-reads the owner's contacts off the main looper to
 * confirm what was stored.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.objects.Domain;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import java.util.List;

import nsapi.NsApiServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Contact add / edit / delete / favourite: the form and the details screen send
 * contact/create, contact/update, contact/delete (an edit of a contact without an extension, and
 * a favourite change, are a delete followed by a create).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditJobTest {

    /**
     * Started in setUp and finished in tearDown; it supplies the activity and the awaitUntil waits
     * the helpers use.
     */
    private CallSetup setup;
    private MainActivityTabbed main;
    /**
     * Records each handled request by route, with its status and params; the tests compare the
     * counts of these hits before and after an action.
     */
    private NsApiServer server;

    @Before
    public void setUp() {
        // Built before CallSetup starts, the same way ContactsJobTest does before each of its
        // tests.
        new Domain();
        server = NsApi.server();
        setup = CallSetup.start();
        main = setup.main;
        // Every test relies on the server contacts already being listed when it begins.
        awaitList();
    }

    @After
    public void tearDown() {
        setup.finish();
    }

    private ListView list() {
        // The view can be absent before the contacts tab is inflated, which is why awaitList
        // checks for null first.
        return (ListView) main.findViewById(R.id.contact_data_view);
    }

    private void awaitList() {
        // the first read can take a while on a loaded machine
        MainLooper.idleUntil(() -> list() != null && list().getVisibility() == View.VISIBLE && list().getAdapter().getCount() > 0, 60000, "the contacts");
    }

    private Fragment shown() {
        // Whatever fragment sits in the container view is the screen currently shown, which the
        // waits compare by type.
        return main.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    /**
     * Returns the first adapter position whose bound name equals the given text exactly, or -1
     * when none matches; the delete and discard checks assert that -1.
     */
    private int row(String name) {
        ListView list = list();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is bound fresh with a null convert view, so the result comes from the
            // adapter's data whether or not the row is laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.contact_item_name)).getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private void openDetails(String name) {
        int position = row(name);
        // Failing here names the missing contact instead of clicking position -1.
        assertTrue(name + " listed", position >= 0);
        ListView list = list();
        // Passes the position as the item id as well, then waits for the details fragment the
        // click should open.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        setup.awaitUntil(() -> shown() instanceof ContactDetailsFragment, "the contact details");
    }

    /**
     * The index picks a row within one details section, and the click goes to that row's inner
     * item layout rather than to the row itself.
     */
    private void tapDetailRow(int layoutId, int index) {
        ((ViewGroup) main.findViewById(layoutId)).getChildAt(index).findViewById(R.id.contact_details_item_layout).performClick();
    }

    private EditText field(int id) {
        return (EditText) main.findViewById(id);
    }

    /** Submits the form; the app goes back to the screen the form was opened from. */
    private void submit(Class<? extends Fragment> backTo) {
        // The action bar's submit item is clicked through the activity's shadow, as a tap would.
        shadowOf(main).clickMenuItem(R.id.action_bar_submit);
        // The add form opened from the toolbar returns to TabFragment, and the edit form opened
        // from details returns to ContactDetailsFragment.
        setup.awaitUntil(() -> backTo.isInstance(shown()), "the screen before the form");
    }

    /**
     * Waits for more than from hits, so hits(what).get(from) is the first request made after the
     * count was taken; with from at 3, it waits for a fourth hit, found at index 3.
     */
    private void awaitHit(String what, int from) {
        MainLooper.idleUntil(() -> server.hits(what).size() > from, 30000, what);
    }

    /** The owner's contact as the server now keeps it (contact/read without the domain directory). */
    private JSONObject onServer(String first, String last) throws Exception {
        // Runs the read off the main looper with a 30 s limit; the query names the domain and the
        // user only.
        JSONArray all = MainLooper.inBackground(() -> SNAPApplication.getApiData("contact", "read", "domain=acme.example&user=1001"), 30000);
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            // Both names must match exactly, and null is returned when no contact matches, which
            // the delete check asserts.
            if (first.equals(c.getString("first_name")) && last.equals(c.getString("last_name"))) {
                return c;
            }
        }
        return null;
    }

    @Test
    public void addEditAndDelete() throws Exception {
        // add from the toolbar
        int creates = server.hits("contact/create").size();
        // The create count taken just before becomes the index of the create this add sends.
        shadowOf(main).clickMenuItem(R.id.action_bar_add_contact);
        setup.awaitUntil(() -> shown() instanceof AddEditContactFragment, "the add form");
        field(R.id.FirstNameEditText).setText("Nora");
        field(R.id.LastNameEditText).setText("North");
        field(R.id.WorkNumberEditText).setText("2125550177");
        field(R.id.EmailEditText).setText("nora@north.example");
        // Added from the toolbar, so the form returns to the tab.
        submit(TabFragment.class);
        awaitHit("contact/create", creates);
        // The hit at index creates is the add's own request, not an earlier create.
        assertEquals(200, server.hits("contact/create").get(creates).status);
        assertTrue(row("Nora North") >= 0);
        JSONObject nora = onServer("Nora", "North");
        assertNotNull(nora);
        // The server keeps the digits as typed and the e-mail as entered.
        assertEquals("2125550177", nora.getString("work_phone"));
        assertEquals("nora@north.example", nora.getString("email"));

        // the tab reads the list again after the add; the details must hold the contact that read gives
        MainLooper.idleUntil(() -> ContactFragment.serverContactsTask.getStatus() == AsyncTask.Status.FINISHED, 30000, "the contacts read after the add");

        // edit from the details: no extension, so the old copy is deleted and the new one created
        openDetails("Nora North");
        // Row 0 of the extras section opens the edit form for a server contact.
        tapDetailRow(R.id.contact_details_extras_layout, 0);
        setup.awaitUntil(() -> shown() instanceof AddEditContactFragment, "the edit form");
        // The edit form is prefilled from the contact that the details show.
        assertEquals("Nora", field(R.id.FirstNameEditText).getText().toString());
        assertEquals("2125550177", field(R.id.WorkNumberEditText).getText().toString());
        // Both counts are taken before the change, because this edit sends a delete and then a
        // create.
        int deletes = server.hits("contact/delete").size();
        creates = server.hits("contact/create").size();
        // Only the cell number is added; the work number already in the form must carry over into
        // the new copy.
        field(R.id.CellNumberEditText).setText("6465550177");
        submit(ContactDetailsFragment.class);
        // Both waits must pass, but they don't check the order of the delete and the create.
        awaitHit("contact/delete", deletes);
        awaitHit("contact/create", creates);
        nora = onServer("Nora", "North");
        assertEquals("6465550177", nora.getString("cell_phone"));
        // The recreated contact keeps its old work number next to the new cell number, so the
        // create sent every field of the form.
        assertEquals("2125550177", nora.getString("work_phone"));

        // delete from the details, confirmed
        deletes = server.hits("contact/delete").size();
        // Row 0 of the delete section opens a confirmation dialog rather than deleting at once.
        tapDetailRow(R.id.contact_details_delete_layout, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.delete_contact_message), shadowOf(confirm).getMessage().toString());
        // The positive button confirms the deletion.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setup.awaitUntil(() -> shown() instanceof TabFragment, "the contact list again");
        awaitHit("contact/delete", deletes);
        // The toast text confirms the delete to the user.
        assertEquals(main.getString(R.string.contact_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, row("Nora North"));
        // The contact is gone both from the list and from the server.
        assertNull(onServer("Nora", "North"));
    }

    @Test
    public void favouriteOffAndOn() throws Exception {
        // The seeded contact starts tagged as a favourite; contains allows other tags in the same
        // string.
        assertTrue(onServer("Dana", "Diaz").getString("tags").contains("fav"));
        openDetails("Dana Diaz");
        // The favourite button is the details screen's floating action button, shown for server
        // contacts.
        View star = main.findViewById(R.id.contact_details_fab);
        assertEquals(View.VISIBLE, star.getVisibility());

        int creates = server.hits("contact/create").size();
        // The first click removes the favourite; the wait is on contact/create, because the change
        // ends with a create.
        star.performClick();
        awaitHit("contact/create", creates);
        assertFalse(onServer("Dana", "Diaz").getString("tags").contains("fav"));

        creates = server.hits("contact/create").size();
        // The second click restores the favourite through another delete and create.
        star.performClick();
        awaitHit("contact/create", creates);
        JSONObject dana = onServer("Dana", "Diaz");
        assertTrue(dana.getString("tags").contains("fav"));
        // The phone and e-mail must survive both delete-and-create cycles unchanged.
        assertEquals("2125550150", dana.getString("work_phone"));
        assertEquals("dana@supplier.example", dana.getString("email"));
    }

    @Test
    public void contactWithExtensionIsUpdatedInPlaceAndCannotBeDeleted() throws Exception {
        // This contact has an extension, which changes both the delete and edit paths.
        openDetails("Bob Baker");
        // No delete row is built for a contact with an extension.
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.contact_details_delete_layout)).getChildCount());
        tapDetailRow(R.id.contact_details_extras_layout, 0);
        setup.awaitUntil(() -> shown() instanceof AddEditContactFragment, "the edit form");
        // The name field can't be edited, and the extension is shown as text.
        assertFalse(field(R.id.FirstNameEditText).isEnabled());
        assertEquals("1002", ((TextView) main.findViewById(R.id.ExtensionSecondView)).getText().toString());

        int updates = server.hits("contact/update").size();
        // The delete count is kept to prove the edit sends none.
        int deletes = server.hits("contact/delete").size();
        field(R.id.WorkNumberEditText).setText("2125550199");
        submit(ContactDetailsFragment.class);
        awaitHit("contact/update", updates);
        // An in-place contact/update succeeded.
        assertEquals(200, server.hits("contact/update").get(updates).status);
        // Unlike the edit of a contact without an extension, no delete was sent.
        assertEquals(deletes, server.hits("contact/delete").size());
        assertEquals("2125550199", onServer("Bob", "Baker").getString("work_phone"));
    }

    @Test
    public void backFromAChangedFormAsksToDiscard() {
        shadowOf(main).clickMenuItem(R.id.action_bar_add_contact);
        setup.awaitUntil(() -> shown() instanceof AddEditContactFragment, "the add form");
        // Typing a first name marks the form as changed, so going back asks first.
        field(R.id.FirstNameEditText).setText("Half");

        // Going back from a changed form shows the discard dialog instead of leaving.
        main.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.discard_changes), shadowOf(ask).getMessage().toString());
        // The negative button keeps the form; the short idle lets any fragment change settle
        // before the check.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        MainLooper.idleFor(200);
        assertTrue(shown() instanceof AddEditContactFragment);

        main.onBackPressed();
        // This time the positive button discards the changes, which returns the app to the tab.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        setup.awaitUntil(() -> shown() instanceof TabFragment, "the contact list again");
        // Nothing with that name reached the list.
        assertEquals(-1, row("Half"));
        List<NsApiServer.Hit> creates = server.hits("contact/create");
        // The hit list may already hold creates from earlier actions, so only the latest one is
        // checked, and only when there is one.
        assertTrue(creates.isEmpty() || !"Half".equals(creates.get(creates.size() - 1).params.get("first_name")));
    }
}
