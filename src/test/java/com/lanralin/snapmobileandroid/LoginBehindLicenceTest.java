/*
 * Checks the login steps that follow the licence against the local API server. Each test builds a
 * fresh LoginActivity, runs BehindLicence.login with a seed account and then inspects several
 * results: the returned Outcome, the hits the server recorded, the static User values, the saved
 * preferences and the database's default SIP account. The choice of seed account selects the
 * branch. The branches are an existing mobile device, a device that must be created, a wrong
 * password, a password with form characters, and a disabled mobile app.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import java.util.List;
import java.util.Map;

import nsapi.NsApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rest of login, behind the licence: oauth2/token password grant, subscriber/read,
 * uiconfig/read, device/read (or device/create), SNAPApplication.setupAccount (SIP account row),
 * finishLogin saving the preferences, and MainActivityTabbed started. A UI config
 * MOBILE_ANDROID_ENABLED=no blocks the login with its message.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginBehindLicenceTest {

    /**
     * Kept so tests can mark the hit count before logging in and read back only the requests that
     * follow.
     */
    private NsApiServer server;
    private LoginActivity activity;

    @Before
    public void setUp() {
        server = NsApi.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }


    @Test
    public void loginReachesMainScreen() throws Exception {
        // Hit count before this login; apiRequestsSince lists only what comes after it.
        int from = server.hits().size();

        BehindLicence.Outcome outcome = BehindLicence.login(activity, "alice@acme.example", "Alice2026pw", "acme");

        assertNull("no error dialog: " + outcome.dialogMessage(), outcome.dialog);
        assertNotNull("main screen started", outcome.startedActivity);
        assertEquals(MainActivityTabbed.class.getName(), outcome.startedActivity.getComponent().getClassName());
        // Starting the main screen also finishes the login screen.
        assertTrue(activity.isFinishing());

        // the program's own requests, in order, all answered
        List<String> requests = server.apiRequestsSince(from);
        // The indexes fix the order: token first, then subscriber, UI config and device read, each
        // answered with 200.
        assertEquals("oauth2/token 200", requests.get(0));
        assertEquals("subscriber/read 200", requests.get(1));
        assertEquals("uiconfig/read 200", requests.get(2));
        assertEquals("device/read 200", requests.get(3));
        // device/read found the mobile device, so no create request was made.
        assertFalse(requests.toString(), requests.contains("device/create 200"));
        // The token request is a password grant using the server's client id.
        assertEquals("password", server.lastHit("oauth2/token").params.get("grant_type"));
        assertEquals(server.clientId(), server.lastHit("oauth2/token").params.get("client_id"));

        // what the replies set
        String token = User.getAccessToken();
        assertFalse(token.isEmpty());
        // The token from the reply is sent as the bearer of the later device request.
        assertEquals(token, server.lastHit("device/read").bearer);
        // These values are set from the replies and are fixed by the seed data.
        assertEquals("1001", User.getExtension());
        assertEquals("acme.example", User.getDomain());
        assertEquals("Alice", User.getFirstName());
        assertEquals("Archer", User.getLastName());
        assertEquals("America/New_York", User.getTimeZoneOffset());
        assertEquals("acme.example", User.getDialplan());
        assertTrue(User.isSecure());
        assertEquals(1, SNAPApplication.DefaultGreetingIndex);

        // finishLogin saved the session
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        // Each session value is saved to preferences; the API hostname is stored as an https URL
        // of the API host ending in /ns-api/, and the password is kept exactly as typed.
        assertEquals(token, prefs.getString(activity.getString(R.string.user_preferences_access_token), null));
        assertEquals(User.getRefreshToken(), prefs.getString(activity.getString(R.string.user_preferences_refresh_token), null));
        assertEquals(server.clientId(), prefs.getString(activity.getString(R.string.user_preferences_client_id), null));
        assertEquals(server.clientSecret(), prefs.getString(activity.getString(R.string.user_preferences_client_secret), null));
        assertEquals("https://" + NsApi.apiHost() + "/ns-api/", prefs.getString(activity.getString(R.string.user_preferences_api_hostname), null));
        assertEquals("alice@acme.example", prefs.getString(activity.getString(R.string.user_preferences_username), null));
        assertEquals("Alice2026pw", prefs.getString(activity.getString(R.string.user_preferences_password), null));
        assertEquals("acme", prefs.getString(activity.getString(R.string.user_preferences_hostname), null));
        assertEquals("acme.example", prefs.getString(activity.getString(R.string.user_preferences_domain), null));

        // setupAccount: the SIP account from the device the server keeps
        Account account = DatabaseManager.getInstance().getDefaultAccount();
        // The SIP user is the extension with an m suffix, the mobile device's name on the server.
        assertEquals("1001m", account.getUserName());
        assertEquals("acme.example", account.getDomainName());
        assertEquals("alice@acme.example", account.getAuthUserName());
        // The auth password is the key of the device the server already holds for this account.
        assertEquals("k7Pq2Wx9Rt", account.getAuthPassword());
        assertEquals("Alice Archer", account.getDisplayName());
        assertEquals("sip.acme.example", account.getProxyServer());
        assertEquals("5060", account.getProxyPort());
    }

    @Test
    public void loginWithoutMobileDeviceCreatesOne() throws Exception {
        // Precondition: this account has no mobile device yet, so the login must create one.
        assertTrue(server.devices("acme.example", "1002").stream().noneMatch(d -> "sip:1002m@acme.example".equals(d.get("device"))));

        BehindLicence.Outcome outcome = BehindLicence.login(activity, "bob@acme.example", "Bob2026pw", "acme");

        assertNull("no error dialog: " + outcome.dialogMessage(), outcome.dialog);
        assertNotNull("main screen started", outcome.startedActivity);
        assertEquals(MainActivityTabbed.class.getName(), outcome.startedActivity.getComponent().getClassName());
        assertEquals(200, server.lastHit("device/create").status);

        Map<String, Object> created = null;
        // The loop keeps the last device whose address matches the created mobile device.
        for (Map<String, Object> d : server.devices("acme.example", "1002")) {
            if ("sip:1002m@acme.example".equals(d.get("device"))) {
                created = d;
            }
        }
        assertNotNull("device created on the server", created);
        Account account = DatabaseManager.getInstance().getDefaultAccount();
        assertEquals("1002m", account.getUserName());
        assertEquals("acme.example", account.getDomainName());
        // The key is generated when the device is created, so it is compared with the server's
        // record rather than with a fixed value.
        assertEquals(created.get("authentication_key"), account.getAuthPassword());
        assertEquals("Bob Baker", account.getDisplayName());
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        int from = server.hits().size();

        BehindLicence.Outcome outcome = BehindLicence.login(activity, "alice@acme.example", "not-her-password", "acme");

        assertNull("main screen not started", outcome.startedActivity);
        assertNotNull("error dialog", outcome.dialog);
        assertEquals(activity.getString(R.string.login_error), outcome.dialogTitle().toString());
        assertEquals(activity.getString(R.string.user_username_password_exception), outcome.dialogMessage().toString());
        // the refused password grant is the only token request: no refresh grant follows it
        assertEquals("[oauth2/token 401]", server.apiRequestsSince(from).toString());
        // The single request is the refused password grant.
        assertEquals("password", server.lastHit("oauth2/token").params.get("grant_type"));
    }

    @Test
    public void passwordWithFormCharactersReachesTheServerAsTyped() {
        // +, & and = are form-encoding delimiters; the password must reach the server as one
        // unaltered value, whatever the login's outcome.
        BehindLicence.login(activity, "alice@acme.example", "pw+1&x=2", "acme");

        assertEquals("pw+1&x=2", server.lastHit("oauth2/token").params.get("password"));
    }

    @Test
    public void mobileAppDisabledBlocksWithItsMessage() {
        BehindLicence.Outcome outcome = BehindLicence.login(activity, "dave@acme.example", "Dave2026pw", "acme");

        assertNull("main screen not started", outcome.startedActivity);
        assertNotNull("error dialog", outcome.dialog);
        assertEquals(activity.getString(R.string.access_denied), outcome.dialogTitle().toString());
        // The text comes from the account's UI config, not from a string resource.
        assertEquals("The mobile app is turned off for your account. Please ask your administrator.", outcome.dialogMessage().toString());
        // The login screen stays open after the block.
        assertFalse(activity.isFinishing());
    }
}
