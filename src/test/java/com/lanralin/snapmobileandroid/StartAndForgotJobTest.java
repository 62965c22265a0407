/*
 * Covers the steps before and around login. These are the Application's start-up state, the login
 * form refilled from saved preferences, the two forgot dialogs that end at a refused licence, a
 * forgot link pressed with no host, and the bug-report button shown after a login error. start
 * builds a fresh LoginActivity, and sendForgot drives one forgot dialog through to its toast. The
 * bug-report test replaces ACRA's report sender with a collecting lambda so the silent report can
 * be read in the test.
 */
package com.lanralin.snapmobileandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.snapmobileandroid.testsupport.MainLooper;
import com.lanralin.snapmobileandroid.testsupport.NsApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nsapi.NsApiServer;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Start (the Application and the login form refilled from the saved preferences), forgot
 * login / forgot password (licence refused: the error toast, no e-mail request) and bug report
 * from the login error.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndForgotJobTest {

    private Context app;

    @Before
    public void setUp() {
        // The application context, used to write preferences before any activity exists.
        app = RuntimeEnvironment.getApplication();
    }

    private LoginActivity start() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String text(LoginActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsLoginFormRefilledFromSavedPreferences() {
        // what a logout leaves (User.destroyUser): host and username, no password
        app.getSharedPreferences(app.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.user_preferences_hostname), "acme")
                .putString(app.getString(R.string.user_preferences_username), "alice@acme.example")
                .commit();

        // the Application: ACRA, the database, R.raw.phone, no saved custom device
        assertTrue(app instanceof AndroidSoftphone);
        assertTrue(ACRA.getConfig() != null);
        // No SIP account rows exist at start.
        assertEquals(0, DatabaseManager.getInstance().getAccountCount());
        // These values are read from the properties the Application loads.
        assertEquals(2, AndroidSoftphone.getIntegerProperty("number_of_phone_lines", 0));
        assertTrue(AndroidSoftphone.getBooleanProperty("warn_user_before_exit"));
        assertFalse(AndroidSoftphone.haveCustomDeviceProperties());

        // the launcher is the login screen
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, a.findViewById(R.id.loginLayout).getVisibility());
        // With the form shown, the splash image is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.splash_image).getVisibility());
        assertEquals("acme", text(a, R.id.ServerNameEditText));
        assertEquals("alice@acme.example", text(a, R.id.UserNameEditText));
        assertEquals("", text(a, R.id.PasswordEditText));
        // No password was saved, so the field is empty and takes the focus for typing.
        assertTrue(a.findViewById(R.id.PasswordEditText).hasFocus());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Fills and sends the forgot dialog the link opens, and waits for the licence's answer. */
    private void sendForgot(LoginActivity a, int link, int field, String value, int button, NsApiServer server) {
        int before = server.hits("/mlp/devices/create").size();
        // Toast count before, so the wait below ends on a new toast rather than on text left over
        // from an earlier one.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) a.findViewById(R.id.ServerNameEditText)).setText("acme");
        a.findViewById(link).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(field)).setText(value);
        dialog.findViewById(button).performClick();

        // Pressing the dialog's button replaces it with a progress dialog while the request runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        MainLooper.idleUntil(() -> ShadowToast.shownToastCount() > toasts, 60000, "the forgot-request answer");
        // The progress dialog is closed once the answer arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please enter a valid Host/ID", ShadowToast.getTextOfLatestToast());

        if (!server.servesLicenceHosts()) {
            return; // port 443 held by another test run: the request went elsewhere, refused all the same
        }
        List<NsApiServer.Hit> licence = server.hits("/mlp/devices/create");
        assertEquals(before + 1, licence.size());
        // licence.get(before) is the first hit added by this call; it carries uid 1 and the typed
        // host.
        assertEquals(403, licence.get(before).status);
        assertEquals("1", licence.get(before).params.get("uid"));
        assertEquals("acme", licence.get(before).params.get("server"));
    }

    @Test
    public void forgotLoginAndPasswordEndAtTheRefusedLicence() {
        NsApiServer server = NsApi.server();
        LoginActivity a = start();

        sendForgot(a, R.id.forgot_login_text, R.id.forgot_login_email, "alice@acme.example", R.id.forgot_login_button, server);
        // Both dialogs use the same server, so the second call's count already includes the first
        // call's hit.
        sendForgot(a, R.id.forgot_password_text, R.id.forgot_password_login_name, "alice@acme.example", R.id.forgot_password_button, server);

        MainLooper.idleFor(300);
        // A refused licence ends both flows: no e-mail or version request and nothing in the
        // outbox.
        assertTrue(server.hits("email/create").isEmpty());
        assertTrue(server.hits("version/version").isEmpty());
        assertTrue(server.outbox().isEmpty());
    }

    @Test
    public void forgotWithoutHostOnlyAsksForIt() {
        LoginActivity a = start();
        ((EditText) a.findViewById(R.id.ServerNameEditText)).setText("");

        a.findViewById(R.id.forgot_login_text).performClick();
        assertEquals("Please enter a Host/ID", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.forgot_password_text).performClick();
        // Two toasts in this test means each link showed one and went no further.
        assertEquals(2, ShadowToast.shownToastCount());
        // No dialog opened for either link.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bugReportFromLoginErrorSendsSilentReportWithBreadcrumbs() {
        // A thread-safe list, since the sender may add from another thread while the test polls
        // it.
        List<CrashReportData> sent = new CopyOnWriteArrayList<>();
        ACRA.getErrorReporter().setReportSender((context, report) -> sent.add(report));
        LoginActivity a = start();
        // a login that ended in an error: the licence is refused
        ((EditText) a.findViewById(R.id.ServerNameEditText)).setText("acme");
        ((EditText) a.findViewById(R.id.UserNameEditText)).setText("alice@acme.example");
        ((EditText) a.findViewById(R.id.PasswordEditText)).setText("Alice2026pw");
        a.findViewById(R.id.loginButton).performClick();
        MainLooper.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 60000, "the login error");
        assertEquals(a.getString(R.string.login_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The error dialog is dismissed so that the next latest dialog is the notes dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        View bug = a.findViewById(R.id.login_bug_report);
        assertEquals(View.VISIBLE, bug.getVisibility());
        bug.performClick();
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.login_submit_log_title), shadowOf(notes).getTitle().toString());
        ((EditText) shadowOf(notes).getView()).setText("cannot log in at the office");
        notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainLooper.idleFor(100);

        // The thanks toast shows right away; the report itself is sent later, hence the wait
        // below.
        assertEquals(a.getString(R.string.settings_submit_log_thanks), ShadowToast.getTextOfLatestToast());
        MainLooper.idleUntil(() -> !sent.isEmpty(), 30000, "the silent report");
        CrashReportData report = sent.get(0);
        // The report is tagged as the login bug report in its stack trace, and the typed notes are
        // included in its custom data.
        assertTrue(report.get(ReportField.STACK_TRACE).contains("LoginActivity Bug Report."));
        assertTrue(report.get(ReportField.CUSTOM_DATA), report.get(ReportField.CUSTOM_DATA).contains("Login Notes: cannot log in at the office"));
    }
}
