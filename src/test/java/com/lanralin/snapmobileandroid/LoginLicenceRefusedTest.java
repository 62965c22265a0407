/*
 * Tests LoginActivity's own form and button, not the BehindLicence helper. One test types
 * credentials, clicks login and waits for the error dialog that follows a licence request refused
 * with 403, then reads that request's parameters from the licence server's hits. The other test
 * leaves the username blank and checks that nothing is sent.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;

import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import java.util.List;

import nsapi.NsApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login: the login button sends the licence request to the licence host, whose stand-in
 * refuses it; the login ends in the error dialog and goes no further. An empty field stops the
 * login with its toast before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginLicenceRefusedTest {

    private NsApiServer server;
    private LoginActivity activity;

    @Before
    public void setUp() {
        // The licence server records the licence requests the login sends.
        server = NsApi.licenceServer();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void fill(String user, String pass, String host) {
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText(user);
        ((EditText) activity.findViewById(R.id.PasswordEditText)).setText(pass);
        ((EditText) activity.findViewById(R.id.ServerNameEditText)).setText(host);
    }

    @Test
    public void licenceRefusedEndsInLoginError() {
        // Hit count before the click; exactly one more must follow.
        int before = server.hits("/mlp/devices/create").size();
        fill("alice@acme.example", "Alice2026pw", "acme");

        activity.findViewById(R.id.loginButton).performClick();
        // the login shows a ProgressDialog (an AlertDialog too) until it ends
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 60000, "the login error dialog");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.user_server_exception), shadowOf(dialog).getMessage().toString());

        List<NsApiServer.Hit> licence = server.hits("/mlp/devices/create");
        assertEquals(before + 1, licence.size());
        NsApiServer.Hit request = licence.get(licence.size() - 1);
        assertEquals(403, request.status);
        // The licence request carries the typed username and host together with the platform and
        // app name.
        assertEquals("alice@acme.example", request.params.get("uid"));
        assertEquals("acme", request.params.get("server"));
        assertEquals("android", request.params.get("phone_type"));
        assertEquals("GoVoip", request.params.get("app_name"));

        // nothing past the licence: no token, no main screen, the form is back
        assertTrue(server.hits("oauth2/token").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // After the error the form and the bug-report link are shown again, so the user can retry
        // or report.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_bug_report).getVisibility());
    }

    @Test
    public void emptyUsernameShowsToastAndSendsNothing() {
        int before = server.hits().size();
        // A username of only spaces counts as empty.
        fill("  ", "Alice2026pw", "acme");

        activity.findViewById(R.id.loginButton).performClick();
        // The idle gives any request time to leave if the check let one through.
        MainLooper.idleFor(500);

        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(activity.getString(R.string.error_login), ShadowToast.getTextOfLatestToast());
        // No hit of any kind reached the server.
        assertEquals(before, server.hits().size());
        // Not even the progress dialog was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
