/*
 * Drives the legacy-password path end to end against the local API server. Each recovery test logs
 * the legacy seed account in through BehindLicence, checks the legacy error dialog, presses OK and
 * builds PasswordRecoveryActivity from the intent that OK started, so every test gets a fresh
 * screen. fill, submitButton and submit then act on that screen. The server's hit log is read
 * before and after acting, so only the requests made by the current test are compared.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.testsupport.BehindLicence;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nsapi.NsApiServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Legacy password: a login whose token reply says legacy (PORTAL_LEGACY_WINDOW_BEHAVIOR
 * force_reset) shows the legacy error; its OK opens PasswordRecoveryActivity (legacy), whose new
 * password and voicemail PIN are checked against the UI-config rules and sent with
 * subscriber/update. A null scope shows the error without the recovery screen.
 * Carol (1003) is the legacy subscriber of the seed; the update changes her password on the
 * server, so the rules and refusal tests run first (name order).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LegacyPasswordJobTest {

    /** Logs Carol in behind the licence, presses OK on the legacy error and opens the screen it starts. */
    private PasswordRecoveryActivity openRecoveryScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        BehindLicence.Outcome outcome = BehindLicence.login(login, "carol@acme.example", "carol", "acme");

        assertNull("no main screen", outcome.startedActivity);
        // The message is passed as the assertion text, so a wrong dialog reports what it actually
        // said; title and message must both match the legacy strings before OK is pressed.
        assertEquals(String.valueOf(outcome.dialogMessage()), login.getString(R.string.android_legacy_login_error_title), outcome.dialogTitle().toString());
        assertEquals(login.getString(R.string.android_legacy_login_error_message), outcome.dialogMessage().toString());
        outcome.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK starts the next activity through the main looper; the short idle lets that
        // posted work run before the started intent is read.
        MainLooper.idleFor(50);

        // If OK started nothing this is null and the next line throws, so the null-scope test
        // asserts null itself instead of calling this helper.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PasswordRecoveryActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent carries its extras, which is how the screen arrives
        // with the username and current password already filled, as the update test checks.
        return Robolectric.buildActivity(PasswordRecoveryActivity.class, next).setup().get();
    }

    /**
     * Sets only the three new-value fields; the current-password field keeps what the intent
     * supplied unless a test overwrites it.
     */
    private static void fill(PasswordRecoveryActivity a, String newPass, String confPass, String vpin) {
        ((EditText) a.findViewById(R.id.NewPasswordEditText)).setText(newPass);
        ((EditText) a.findViewById(R.id.ConfirmPasswordEditText)).setText(confPass);
        ((EditText) a.findViewById(R.id.NewVPinEditText)).setText(vpin);
    }

    /** The screen's submit button (onClick onSubmitClicked). */
    private static Button submitButton(PasswordRecoveryActivity a) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(R.string.label_submit), View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws if no view carries the submit label, which fails the test at the
        // lookup rather than at a later click.
        return (Button) found.get(0);
    }

    /** Submits what is filled in and returns the toast it shows. */
    private static String submit(PasswordRecoveryActivity a, String newPass, String confPass, String vpin) {
        fill(a, newPass, confPass, vpin);
        submitButton(a).performClick();
        // This is the latest toast seen so far in the test, so a submit that showed no toast would
        // return the previous text; the expected strings change from call to call to expose that.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void legacyPasswordRulesRejectBadInput() {
        PasswordRecoveryActivity a = openRecoveryScreen();
        NsApiServer server = BehindLicence.server();
        // Count taken before any submit; it must be unchanged at the end, proving every rejection
        // happened on the device.
        int updates = server.hits("subscriber/update").size();

        // the rules read from the UI configs, as the screen states them
        assertEquals("The password needs at least 8 characters, at least 1 capital letter, at least 1 number.",
                ((TextView) a.findViewById(R.id.new_pass_requirements)).getText().toString());
        assertEquals("The voicemail PIN must be numbers only, at least 4 digits.",
                ((TextView) a.findViewById(R.id.new_vpin_requirements)).getText().toString());

        assertEquals(a.getString(R.string.login_missing_new_pass), submit(a, "", "", "2580"));
        // Seven characters fail the minimum of 8 with the same message as an empty field, so
        // length and emptiness share one string.
        assertEquals(a.getString(R.string.login_missing_new_pass), submit(a, "Short12", "Short12", "2580"));
        // A valid new password with an empty confirmation gets its own message, and a non-matching
        // confirmation gets the mismatch message, before any character-class rule is reached.
        assertEquals(a.getString(R.string.login_missing_conf_pass), submit(a, "Garden2026", "", "2580"));
        assertEquals(a.getString(R.string.login_password_mismatch), submit(a, "Garden2026", "Garden2027", "2580"));
        // Lowercase with digits fails only the capital rule; the next case has capitals but no
        // digit, so each class rule is hit on its own.
        assertEquals("The password needs at least 1 capital letter(s).", submit(a, "garden2026", "garden2026", "2580"));
        assertEquals("The password needs at least 1 number(s).", submit(a, "GardenPath", "GardenPath", "2580"));
        // PORTAL_USERS_SECURE_PASSWORD_STRONG with the forbid list 1234,0000,1111
        assertEquals("The password must not contain \"1234\".", submit(a, "Garden1234", "Garden1234", "2580"));
        // The PIN is judged only once the password passes: three digits fail the 4-digit minimum,
        // and a letter fails the digits-only rule.
        assertEquals(a.getString(R.string.login_missing_new_vpin), submit(a, "Garden2026", "Garden2026", "258"));
        assertEquals(a.getString(R.string.login_new_vpin_number_only), submit(a, "Garden2026", "Garden2026", "25a0"));

        // Idling gives any request that a check failed to stop time to reach the server before the
        // count is compared.
        MainLooper.idleFor(200);
        assertEquals("nothing sent", updates, server.hits("subscriber/update").size());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void legacyPasswordRefusedByTheServerIsNotStored() {
        PasswordRecoveryActivity a = openRecoveryScreen();
        ((EditText) a.findViewById(R.id.NewPasswordCurrentPassword)).setText("not-carol");

        fill(a, "Garden2026", "Garden2026", "2580");
        submitButton(a).performClick();
        // The wait ends on either a toast or the screen finishing, so an update wrongly accepted
        // also ends it and then fails on the assertions below instead of timing out.
        MainLooper.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || a.isFinishing(), 30000, "the update");

        List<NsApiServer.Hit> updates = BehindLicence.server().hits("subscriber/update");
        // The last update hit is this test's request; a 403 confirms the server refused it.
        assertEquals(403, updates.get(updates.size() - 1).status);
        assertEquals(a.getString(R.string.password_update_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        // After the refusal no password was saved to preferences.
        assertNull(a.getSharedPreferences(a.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getString(a.getString(R.string.user_preferences_password), null));
    }

    @Test
    public void legacyPasswordUpdateSetsNewPasswordAndPin() {
        PasswordRecoveryActivity a = openRecoveryScreen();
        NsApiServer server = BehindLicence.server();
        // Both values come from the intent the login built, not from typing here.
        assertEquals("carol@acme.example", ((EditText) a.findViewById(R.id.NewPasswordUserName)).getText().toString());
        assertEquals("carol", ((EditText) a.findViewById(R.id.NewPasswordCurrentPassword)).getText().toString());

        fill(a, "Garden2026", "Garden2026", "2580");
        submitButton(a).performClick();
        MainLooper.idleUntil(a::isFinishing, 30000, "the update");

        List<NsApiServer.Hit> updates = server.hits("subscriber/update");
        NsApiServer.Hit update = updates.get(updates.size() - 1);
        assertEquals(200, update.status);
        Map<String, String> p = update.params;
        // The new password travels as pwd_hash, the PIN as pwd, and the old password as
        // current_pass, alongside domain and login.
        assertEquals("acme.example", p.get("domain"));
        assertEquals("carol@acme.example", p.get("login"));
        assertEquals("carol", p.get("current_pass"));
        assertEquals("Garden2026", p.get("pwd_hash"));
        assertEquals("2580", p.get("pwd"));

        // On success the new password replaces the saved one and the screen returns to
        // LoginActivity.
        assertEquals("Garden2026", a.getSharedPreferences(a.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE)
                .getString(a.getString(R.string.user_preferences_password), null));
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // the new password now logs in, with no legacy error
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Logging in again with the new password reaches the main screen without a dialog, which
        // shows the server stored it and no longer treats the account as legacy.
        BehindLicence.Outcome again = BehindLicence.login(login, "carol@acme.example", "Garden2026", "acme");
        assertNull(again.dialog);
        assertEquals(MainActivityTabbed.class.getName(), again.startedActivity.getComponent().getClassName());
    }

    @Test
    public void nullScopeShowsErrorWithoutRecoveryScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This account's token reply carries the null scope, so a different message is expected
        // than in openRecoveryScreen.
        BehindLicence.Outcome outcome = BehindLicence.login(login, "erin@acme.example", "Erin2026pw", "acme");

        assertNull(outcome.startedActivity);
        assertNotNull(outcome.dialog);
        assertEquals(login.getString(R.string.android_legacy_login_error_title), outcome.dialogTitle().toString());
        assertEquals(login.getString(R.string.android_legacy_login_error_email_sent), outcome.dialogMessage().toString());
        // The server's outbox holds a mail to that address, matching the email-sent message the
        // dialog shows.
        assertTrue(BehindLicence.server().outbox().stream().anyMatch(m -> "erin@acme.example".equals(m.get("to"))));

        outcome.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(50);
        // OK here only closes the dialog; no recovery screen is started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
