/*
 * Robolectric tests that drive the main screen's navigation drawer through its menu items and
 * header, then check what each action leaves behind: a logout that empties the account database
 * and the saved session, a bug report caught by a swapped-in ACRA sender, a profile edit posted to
 * the NsApiServer from BehindLicence, preference switches and the calling-method popup, and the
 * About screen with its licence activity. Each test gets a fresh CallSetup in setUp, acts on that
 * setup's main activity, and finishes the setup in tearDown. The private helpers tap a drawer
 * item, fetch the view of the fragment shown under a tag, and find the list inside the newest
 * popup window.
 */
package com.lanralin.instavoip.android.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.settings.AboutOpenSource;
import com.lanralin.instavoip.android.softphone.testsupport.CallSetup;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.AboutFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.EditUserProfileFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.PreferencesFragment;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.callmgr.Account;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nsapi.NsApiServer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * The drawer of the main screen, behind the licence: logout, bug report, user profile,
 * preferences, About and the open-source licences.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobTest {

    /**
     * Started fresh before each test and finished after it, so no test sees another's accounts,
     * dialogs or preferences; main is its main activity and is used by every helper.
     */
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

    /** Taps a drawer item and lets the fragment transaction it commits run. */
    private void drawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.navview)).getMenu().performIdentifierAction(id, 0);
        // The assertions after a tap read the fragment manager and the latest dialog, so this idle
        // has to run before them.
        MainLooper.idleFor(100);
    }

    /**
     * Fails the test unless the fragment under the tag is of the given type; a missing fragment
     * fails too, because isInstance(null) is false, so getView is never called on null.
     */
    private View shown(String tag, Class<? extends Fragment> type) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(type.isInstance(f));
        return f.getView();
    }

    @Test
    public void logoutClearsTheSessionAndGoesToLogin() throws Exception {
        // The setup leaves exactly one account, so a count of zero later shows that logout removed
        // it; the SIP id is read now because the row is gone afterwards.
        assertEquals(1, DatabaseManager.getInstance().getAccountCount());
        final int sipId = DatabaseManager.getInstance().getSipIDForDefaultAccount();
        drawerItem(R.id.nav_item_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message makes sure the positive button tapped next belongs to the logout
        // confirmation and not to some other dialog.
        assertEquals(main.getString(R.string.settings_logout_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);

        // the SIP account is gone from the database and, once reconfigured, from the engine
        assertEquals(0, DatabaseManager.getInstance().getAccountCount());
        // The engine drops the account on its own time, so this polls: it passes once the account
        // has no known status event or its last event is anything but PROXY_REGISTERED.
        setup.awaitUntil(() -> {
            AccountStatusChangeEvent e = setup.mgr().getLastKnownStatusEvent(sipId);
            return e == null || e.getStatus() != Account.Status.PROXY_REGISTERED;
        }, "the engine to drop the account");
        // the session is gone, the host and username stay for the next login
        SharedPreferences prefs = main.getSharedPreferences(main.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        assertNull(prefs.getString(main.getString(R.string.user_preferences_password), null));
        assertNull(prefs.getString(main.getString(R.string.user_preferences_access_token), null));
        assertEquals("acme", prefs.getString(main.getString(R.string.user_preferences_hostname), null));
        assertEquals("alice@acme.example", prefs.getString(main.getString(R.string.user_preferences_username), null));
        assertEquals("", User.getAccessToken());

        // The next started activity must be the login screen with FLAG_ACTIVITY_CLEAR_TASK set, so
        // back cannot return to the old task, and the main activity itself must be finishing.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void bugReportFromDrawerSendsSilentReportWithBreadcrumbs() {
        // A CopyOnWriteArrayList because the sender may add a report on another thread while the
        // test polls isEmpty below.
        List<CrashReportData> sent = new CopyOnWriteArrayList<>();
        // Replacing the sender keeps reports local: every report ACRA would send lands in this
        // list instead.
        ACRA.getErrorReporter().setReportSender((context, report) -> sent.add(report));

        drawerItem(R.id.nav_item_bug_report);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.settings_submit_log_title), shadowOf(dialog).getTitle().toString());
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("no ringing on calls");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);
        // The thank-you toast comes before the report is sent, so the report is awaited
        // separately, for up to 30000 ms.
        assertEquals(main.getString(R.string.settings_submit_log_thanks), ShadowToast.getTextOfLatestToast());

        MainLooper.idleUntil(() -> !sent.isEmpty(), 30000, "the silent report");
        CrashReportData report = sent.get(0);
        // The report is told apart from a crash report by this text in its stack-trace field.
        assertTrue(report.get(ReportField.STACK_TRACE).contains("User submitted log file."));
        String breadcrumbs = report.get(ReportField.CUSTOM_DATA);
        // The notes typed in the dialog come back prefixed with "User notes: " in the custom data;
        // the message argument prints the whole breadcrumb text when the check fails.
        assertTrue(breadcrumbs, breadcrumbs.contains("User notes: no ringing on calls"));
        // earlier breadcrumbs of the session travel with it, also those logged in the same
        // millisecond (GetAccessTokenTask logs these two back to back)
        assertTrue(breadcrumbs, breadcrumbs.contains("API: " + User.user.getApiHostName()));
        assertTrue(breadcrumbs, breadcrumbs.contains("SRV: " + User.user.srv));
    }

    @Test
    public void userProfileFromDrawerHeaderSavesTheNames() {
        // The server is fetched first so that its recorded hits can be read once the update is
        // done.
        NsApiServer server = BehindLicence.server();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navview);
        // The profile opens from the header of the navigation view, not from a menu item, so
        // drawerItem does not apply here.
        nav.getHeaderView(0).findViewById(R.id.header_user_profile_layout).performClick();
        MainLooper.idleFor(100);

        View profile = shown("EditUserProfileFragment", EditUserProfileFragment.class);
        EditText last = (EditText) profile.findViewById(R.id.edit_user_profile_last_name);
        assertEquals("Alice", ((EditText) profile.findViewById(R.id.edit_user_profile_first_name)).getText().toString());
        assertEquals("Archer", last.getText().toString());
        assertEquals("alice@acme.example", ((EditText) profile.findViewById(R.id.edit_user_profile_email)).getText().toString());

        last.setText("Abbott");
        // The toast count is taken before submitting, so the wait below ends on a new toast and
        // not on one shown earlier.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(main).clickMenuItem(R.id.action_bar_submit);
        MainLooper.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 30000, "the profile update");

        assertEquals(main.getString(R.string.user_profile_updated), ShadowToast.getTextOfLatestToast());
        List<NsApiServer.Hit> updates = server.hits("subscriber/update");
        // The last hit is taken, since earlier subscriber/update calls may be recorded too; it
        // must have answered 200 and carry the new last name and user 1001.
        NsApiServer.Hit update = updates.get(updates.size() - 1);
        assertEquals(200, update.status);
        assertEquals("Abbott", update.params.get("last_name"));
        assertEquals("1001", update.params.get("user"));
        assertEquals("Abbott", User.getLastName());
        // Besides the stored user, the drawer header is refreshed: the full name now reads Alice
        // Abbott and the initials stay AA.
        assertEquals("Alice Abbott", ((TextView) nav.getHeaderView(0).findViewById(R.id.header_user_full_name)).getText().toString());
        assertEquals("AA", ((TextView) nav.getHeaderView(0).findViewById(R.id.header_user_image_initials)).getText().toString());
        // After a further idle the profile fragment is gone from the manager, so a successful
        // submit also closes it.
        MainLooper.idleFor(100);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("EditUserProfileFragment"));
    }

    @Test
    public void preferencesSwitchesAndCallingMethod() {
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A line number is needed for the mobile-number and calling-method rows to show; the next
        // test covers the null case, where both are hidden.
        shadowOf(tm).setLine1Number("6465550101");
        // Preset to US so that the later check can see the geolocation switch replace it with the
        // SIM's ca.
        SNAPApplication.countryCode = "US";
        // no location fix here: the country code falls back to the SIM's
        shadowOf(tm).setSimCountryIso("ca");
        drawerItem(R.id.nav_item_settings);
        View prefs = shown("PreferencesFragment", PreferencesFragment.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

        // Each click flips one switch; every getBoolean below passes the opposite of the expected
        // value as default, so a key that was never written fails too. Vibration, autodim,
        // autostart and ACRA end false, geolocation and echo cancellation true.
        prefs.findViewById(R.id.vibration_checkbox).performClick();
        prefs.findViewById(R.id.geolocation_checkbox).performClick();
        prefs.findViewById(R.id.echocancellation_checkbox).performClick();
        prefs.findViewById(R.id.autodim_checkbox).performClick();
        prefs.findViewById(R.id.autostart_checkbox).performClick();
        prefs.findViewById(R.id.acra_checkbox).performClick();
        assertFalse(sp.getBoolean("vibration.enable", true));
        assertTrue(sp.getBoolean("geolocation.enable", false));
        assertTrue(sp.getBoolean("echocancellation.enable", false));
        assertFalse(sp.getBoolean("autodim.enable", true));
        assertFalse(sp.getBoolean("autostart.enable", true));
        assertFalse(sp.getBoolean(ACRA.PREF_ENABLE_ACRA, true));
        // the geolocation switch sets the country code again
        assertEquals("ca", SNAPApplication.countryCode);

        // calling method: the row shows the current one, the popup sets another
        TextView method = (TextView) prefs.findViewById(R.id.fragment_preferences_selected_calling_method);
        // The raw 6465550101 is shown in US format, and the current method is the app itself.
        assertEquals("(646) 555-0101", ((TextView) prefs.findViewById(R.id.fragment_preferences_mobile_number)).getText().toString());
        assertEquals(main.getString(R.string.app_name), method.getText().toString());
        prefs.findViewById(R.id.fragment_preferences_default_calling_method_layout).performClick();
        MainLooper.idleFor(100);
        // The popup lives in its own window, so its list is found through the shadow window
        // manager and not in the fragment view.
        ListView popup = popupList();
        // Three calling methods are offered; picking position 1 stores 1 under calltype.enable and
        // shows the phone label.
        assertEquals(3, popup.getCount());
        // performItemClick wants the row view, its position and its id; the row for position 1 is
        // taken from the list's laid-out children.
        popup.performItemClick(popup.getChildAt(1), 1, popup.getItemIdAtPosition(1));
        assertEquals(1, sp.getInt("calltype.enable", 0));
        assertEquals(main.getString(R.string.call_type_phone), method.getText().toString());
    }

    @Test
    public void preferencesWithoutLineNumberKeepCallsInTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // A stored method of 1 (phone) is set first, so the test can see the fragment reset it.
        sp.edit().putInt("calltype.enable", 1).commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);

        drawerItem(R.id.nav_item_settings);
        View prefs = shown("PreferencesFragment", PreferencesFragment.class);

        // Opening preferences with no line number puts calltype.enable back to 0, the in-app
        // method; the default of -1 makes sure the key was written, not just missing.
        assertEquals(0, sp.getInt("calltype.enable", -1));
        assertEquals(View.GONE, prefs.findViewById(R.id.fragment_preferences_mobile_number_layout).getVisibility());
        assertEquals(View.GONE, prefs.findViewById(R.id.fragment_preferences_default_calling_method_layout).getVisibility());
    }

    /** The list of the popup window shown last (the calling-method menu). */
    private ListView popupList() {
        // Windows are scanned from the last added backwards, so the newest popup's list wins over
        // any list in older windows, such as the activity's own; with none found the test fails.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView list = findList(views.get(i));
            if (list != null) {
                return list;
            }
        }
        throw new AssertionError("no popup list shown");
    }

    /**
     * Depth-first search that returns the first ListView found, the given view included, or null
     * when the tree holds none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    @Test
    public void aboutShowsVersionsAndOpensLicencesAndBugReport() throws Exception {
        drawerItem(R.id.nav_item_about);
        View about = shown("AboutFragment", AboutFragment.class);

        // (the manifest names no versionName yet: then the label stays as the layout has it)
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // With a versionName the label is the version string, a colon, a space and the version;
        // without one it is the bare string.
        assertEquals(version == null ? main.getString(R.string.version) : main.getString(R.string.version) + ": " + version,
                ((TextView) about.findViewById(R.id.fragment_about_version)).getText().toString());
        // The voice engine version is shown with "_beta" removed: the text must not end with it
        // and must start with the label, ": " and the stripped version, while startsWith allows
        // more text after that.
        String engine = InstaVoIP.instance().version();
        assertFalse(((TextView) about.findViewById(R.id.fragment_about_voice_version)).getText().toString().endsWith("_beta"));
        assertTrue(((TextView) about.findViewById(R.id.fragment_about_voice_version)).getText().toString()
                .startsWith(main.getString(R.string.voice_version) + ": " + engine.replace("_beta", "")));

        // submit log: the bug report dialog
        about.findViewById(R.id.fragment_about_submit_layout).performClick();
        assertEquals(main.getString(R.string.settings_submit_log_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Dismissed so that the bug report dialog is not left open while the next row is tapped.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // open-source licences
        about.findViewById(R.id.fragment_about_open_source_layout).performClick();
        // Robolectric records started activities without launching them, so the test builds
        // AboutOpenSource itself from the recorded intent to check its content.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutOpenSource.class.getName(), next.getComponent().getClassName());
        AboutOpenSource licences = Robolectric.buildActivity(AboutOpenSource.class, next).setup().get();
        assertEquals(main.getString(R.string.about_open_source_list),
                ((TextView) licences.findViewById(R.id.about_open_source_list)).getText().toString());
        String licence = ((TextView) licences.findViewById(R.id.about_open_source_license)).getText().toString();
        // The licence text must include the Apache License; the message argument prints the text
        // when it does not.
        assertTrue(licence, licence.contains("Apache License"));
    }
}
