/*
 * Checks how API calls recover from an expired access token, against the test API server. setUp
 * logs in through the login screen so that User and the preferences hold real tokens. Each test
 * expires tokens on the server and calls getApiData on a background thread while the main looper
 * runs. It then compares the requests the server recorded after a hit index taken just before the
 * call, so the login traffic does not count. The second test first sets up the main-screen state
 * with the VoIP service created and no call, then expects the login screen.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;


import nsapi.NsApiServer;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Token refresh: an API call answered 401 (the access token has expired on the server)
 * runs refreshAccessToken (refresh grant) and updateAccessToken, then the call once more. When
 * the refresh fails too and no call is up, the app goes back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenRefreshTest {

    private static final String LOGIN = "alice@acme.example";

    private NsApiServer server;
    private LoginActivity activity;

    @Before
    public void setUp() {
        server = NsApi.server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login goes through the licence step; a non-null started activity shows the login
        // finished and saved its tokens.
        BehindLicence.Outcome outcome = BehindLicence.login(activity, LOGIN, "Alice2026pw", "acme");
        assertNotNull("logged in", outcome.startedActivity);
    }


    /**
     * Reads the token from the user preferences file, so the test can check that the refreshed
     * token was persisted and not only held in User.
     */
    private String savedAccessToken() {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        return prefs.getString(activity.getString(R.string.user_preferences_access_token), null);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() throws Exception {
        String oldToken = User.getAccessToken();
        String oldRefresh = User.getRefreshToken();
        // The server must report exactly one expired token for this login, the one issued by
        // setUp's login.
        assertEquals(1, server.expireAccessTokens(LOGIN));
        // This is the baseline for apiRequestsSince, so only requests caused by the call below are
        // listed.
        int from = server.hits().size();

        // inBackground runs the call off the main thread and waits up to 30000 ms for its result,
        // while the main looper keeps running.
        JSONArray domain = MainLooper.inBackground(() -> SNAPApplication.getApiData("domain", "read", "domain=acme.example"), 30000);

        assertNotNull("the retried call's reply", domain);
        assertEquals("no", domain.getJSONObject(0).getString("resi"));
        // The list shows exactly one refresh and one retry; a second 401 or a missing retry would
        // change it.
        assertEquals("[domain/read 401, oauth2/token 200, domain/read 200]", server.apiRequestsSince(from).toString());
        NsApiServer.Hit refresh = server.lastHit("oauth2/token");
        // The refresh grant must send the old refresh token and the server's client id.
        assertEquals("refresh_token", refresh.params.get("grant_type"));
        assertEquals(oldRefresh, refresh.params.get("refresh_token"));
        assertEquals(server.clientId(), refresh.params.get("client_id"));

        String newToken = User.getAccessToken();
        assertNotEquals(oldToken, newToken);
        // The refresh also replaces the refresh token, so a later refresh has to send the new one.
        assertNotEquals(oldRefresh, User.getRefreshToken());
        // The retry carries the new token as its bearer, so it must pick up the token after
        // updateAccessToken and not reuse the failed call's token.
        assertEquals(newToken, server.lastHit("domain/read").bearer);
        assertEquals(newToken, savedAccessToken());

        // the same through the URL form of getApiData, used by the login and list tasks
        server.expireAccessTokens(LOGIN);
        from = server.hits().size();
        // Starts at -1 until getApiData stores the status of the final response in it.
        MutableInteger code = new MutableInteger(-1);
        String body = MainLooper.inBackground(() -> SNAPApplication.getApiData(User.getApiHostname(),
                "object=subscriber&action=read&domain=acme.example&login=" + LOGIN + "&format=json", code), 30000);
        // 200 is the status of the retried request, not of the first 401.
        assertEquals(200, code.value);
        assertEquals("Alice", new JSONArray(body).getJSONObject(0).getString("first_name"));
        assertEquals("[subscriber/read 401, oauth2/token 200, subscriber/read 200]", server.apiRequestsSince(from).toString());
        assertNotEquals(newToken, User.getAccessToken());
    }

    @Test
    public void failedRefreshWithNoCallGoesBackToLogin() throws Exception {
        // the main screen is up (MainActivityTabbed.onCreate clears loggingIn), the VoIP service runs, no call
        SNAPApplication.loggingIn = false;
        // The service is only created, not started, and is destroyed in finally so it does not
        // outlive this test.
        ServiceController<IVService> service = Robolectric.buildService(IVService.class).create();
        try {
            assertNotNull(IVService.getInstavoipMgr());
            // Drops activities started earlier, such as the main screen after login, so the next
            // started activity can only come from the failed refresh.
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
            server.expireAccessTokens(LOGIN);
            // With the refresh token rejected too, the refresh grant itself is answered 401.
            server.expireRefreshTokens(LOGIN);
            int from = server.hits().size();

            JSONArray domain = MainLooper.inBackground(() -> SNAPApplication.getApiData("domain", "read", "domain=acme.example"), 30000);

            assertNull(domain);
            // The call is not retried after a failed refresh, and getApiData returns null.
            assertEquals("[domain/read 401, oauth2/token 401]", server.apiRequestsSince(from).toString());
            Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull("login screen started", login);
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // FLAG_ACTIVITY_CLEAR_TASK makes the login screen replace the whole task, so back
            // cannot return to the main screen.
            assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        } finally {
            service.destroy();
        }
    }
}
