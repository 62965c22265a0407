/*
 * Runs the sign-in screen and the flows around it. onResume reads the saved server, user and
 * password from the user preferences file. When all three are present it hides the form behind the
 * splash image and calls login() itself; otherwise the user presses the button, which goes through
 * onLoginClicked. login() checks the trimmed fields, clears cached data and constructs a User with
 * this activity. finishLogin() saves credentials and tokens and opens the tabbed main screen,
 * while errorLogin() and showLegacyError() remove the saved password and show dialogs. The
 * forgot-login and forgot-password dialogs check the host on a worker thread, report on the UI
 * thread, and then ask the API to send an email. The fields oauthUser, oauthPass and serverName
 * carry values between these paths.
 */
package com.lanralin.snapmobileandroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.objects.User;

import org.acra.ACRA;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This activity does the following: Displays the login screen, validates login
 * credentials, and starts the main app screen.
 */

public class LoginActivity extends Activity {

    final String TAG = "LoginActivity";

    /**
     * Begin layout object declarations.
     */

    private EditText server, username, password;


    /**
     * End layout object declarations.
     */

    private String oauthUser, oauthPass, serverName;


    /**
     * Called when activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_login);

        // This static application flag is raised when the screen is created; nothing in this class
        // clears it.
        SNAPApplication.loggingIn = true;

        // When the launching intent asks to run in the background, the activity is still created
        // and its layout set. Only the task is moved behind other apps.
        if (getIntent().getBooleanExtra("run_in_background", false)) {
            Log.w(TAG, "onCreate, runInBackground is true. Moving task to back. SMAService");

            moveTaskToBack(true);
        } else {
            Log.w(TAG, "onCreate, runInBackground is false. SMAService");
        }

        // getActionBar() returns null for themes without an action bar, so the check avoids a
        // NullPointerException.
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.hide();
        }

    }// End of onCreate() Override.


    /**
     * This runs on every return to the screen, so the view lookups, colour setup and saved-login
     * check repeat each time. A fully saved login starts a new automatic attempt on each resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Flags left by an earlier attempt show the security dialog first. showLegacyError()
        // removes the saved password with a synchronous commit before the preferences are read
        // below, so oauthPass comes back null. The automatic login is then skipped, and the form
        // is only pre-filled.
        if (User.getSecurityLegacyMode() || User.getSecurityNullScope()) {
            showLegacyError();
        }

        ScrollView loginLayout = (ScrollView) findViewById(R.id.login_scroll_layout);
        Button loginButton = (Button) findViewById(R.id.loginButton);

        username = (EditText) findViewById(R.id.UserNameEditText);
        password = (EditText) findViewById(R.id.PasswordEditText);
        // A password input type can switch the field to a monospace font; resetting it keeps the
        // field matching the others.
        password.setTypeface(Typeface.DEFAULT);

        server = (EditText) findViewById(R.id.ServerNameEditText);

        //Fill in last used login data.
        SharedPreferences sharedpreferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);

        oauthUser = sharedpreferences.getString(getString(R.string.user_preferences_username), null);
        oauthPass = sharedpreferences.getString(getString(R.string.user_preferences_password), null);
        serverName = sharedpreferences.getString(getString(R.string.user_preferences_hostname), null);
        // The password must be non-null but may be empty. For example, a saved password of ""
        // passes this test, and login() then shows error_password and reveals the form again.
        if (oauthUser != null && oauthPass != null && serverName != null && !("".equals(serverName))  && !("".equals(oauthUser))) {

            // As long as those are set, we should attempt to be logged in.
            server.setText(serverName);
            username.setText(oauthUser);
            password.setText(oauthPass);
            // The form is hidden and the splash image shown, so the automatic attempt looks like a
            // splash screen. Each failure path in login() and errorLogin() reverses these two
            // visibilities.
            findViewById(R.id.loginLayout).setVisibility(View.GONE);
            findViewById(R.id.splash_image).setVisibility(View.VISIBLE);

            SNAPApplication.trackBreadcrumb("Using saved login. Server: " + serverName + " User:" + oauthUser);
            login();

        } else if(oauthPass == null) {
            //Display saved usernames
            username.setText(oauthUser);
            // This branch is reached when no password is saved, for example after errorLogin() or
            // showLegacyError() removed it. If the password is saved but the user or server is
            // empty, neither branch runs and the fields stay blank.
            server.setText(serverName);
        }

        //Change background color to Primary Login Color
        int loginPrimaryID = getResources().getIdentifier( "login_primary", "color", getPackageName());
        // getIdentifier returns 0 when the package has no colour named login_primary. In that case
        // the layout keeps its default background.
        if(loginPrimaryID != 0) {
            loginLayout.setBackgroundResource(loginPrimaryID);
        }

        //Change login button color to Secondary Login Color
        int loginSecondaryID = getResources().getIdentifier("login_secondary", "color", getPackageName());
        if( loginSecondaryID != 0) {
            ShapeDrawable drawableButton = new ShapeDrawable();
            // RoundRectShape takes eight values, an x and y radius for each of the four corners.
            // All eight are the same dimension here, and the null inner shapes give a solid
            // rounded rectangle.
            float r = getResources().getDimension(R.dimen.login_button_radii);
            float[] radii ={r,r,r,r,r,r,r,r};
            RoundRectShape rr = new RoundRectShape(radii, null, null);
            drawableButton.setShape(rr);
            drawableButton.getPaint().setColor(getResources().getColor(loginSecondaryID));
            loginButton.setBackgroundDrawable(drawableButton);
        }


        // If server and username are already filled, the cursor goes to the password. Otherwise
        // the scroll layout takes focus, so no field grabs it and opens the keyboard.
        if(!server.getText().toString().equals("") && !username.getText().toString().equals("") ) {
            password.requestFocus();
        } else {
            loginLayout.requestFocus();
        }



        int loginColor = ContextCompat.getColor(this, R.color.login_primary);
        // The two "forgot" links are drawn in black or white, depending on what
        // SNAPApplication.UseBlackWithColor returns for the primary login colour.
        if(SNAPApplication.UseBlackWithColor(loginColor)) {
            ((TextView)findViewById(R.id.forgot_login_text)).setTextColor(ContextCompat.getColor(this,R.color.black));
            ((TextView)findViewById(R.id.forgot_password_text)).setTextColor(ContextCompat.getColor(this,R.color.black));
        } else {
            ((TextView)findViewById(R.id.forgot_login_text)).setTextColor(ContextCompat.getColor(this,R.color.white));
            ((TextView)findViewById(R.id.forgot_password_text)).setTextColor(ContextCompat.getColor(this,R.color.white));
        }


    }


    /**
     * Copies the visible fields into the shared strings, because login() reads only those fields
     * and not the views.
     */
    public void onLoginClicked(View v) {

        oauthUser = username.getText().toString();
        oauthPass = password.getText().toString();
        serverName = server.getText().toString();

        // getCurrentFocus() can be null when no view has focus, so the keyboard is hidden only
        // when there is one.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        username.clearFocus();
        password.clearFocus();
        server.clearFocus();

        login();
    }

    /**
     * Attempts to log into the Portal as an API user corresponding to the username, password, and
     * server provided; then, starts the activity for displaying the main app user interface
     */
    public void login() {

        // The three fields are never null here. onLoginClicked takes them from toString(), and
        // onResume calls login() only after a non-null check.
        oauthUser = oauthUser.trim();
        oauthPass = oauthPass.trim();
        serverName = serverName.trim();


        // The checks run in order user, password, server, and only the first empty field is
        // reported. Each branch restores the form, because an automatic attempt from onResume had
        // hidden it.
        if (oauthUser.length() == 0) {

            Toast.makeText(this, getString(R.string.error_login), Toast.LENGTH_SHORT).show();
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        }
        else if (oauthPass.length() == 0) {
            Toast.makeText(this, getString(R.string.error_password), Toast.LENGTH_SHORT).show();
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        }
        else if (serverName.length() == 0) {
            Toast.makeText(this, getString(R.string.error_servername), Toast.LENGTH_SHORT).show();
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
        }
        else {
            try {



                /*
                 * In order to prevent errors from ever arising from trying to retrieve data
                 * cached from another user, all of the cached data is cleared.
                 */
                Log.i(TAG, "Clearing user's phone data. (Call History, Voicemails, Contacts, Answering Rules)");
                // Cached data is cleared before the new User is built, so nothing from a previous
                // account survives into this session.
                User.clearUserSnapmobileData();
                findViewById(R.id.loginLayout).setVisibility(View.GONE);
                findViewById(R.id.splash_image).setVisibility(View.VISIBLE);

                Log.i(TAG, "Creating new user");
                SNAPApplication.trackBreadcrumb("Logging in with new user. Server: " + serverName + " User:" + oauthUser);
                // The created object is not assigned here; the constructor receives the
                // credentials and this activity twice.
                new User(oauthUser, oauthPass, serverName, this, this);
            } catch (Exception e) {
                findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.splash_image).setVisibility(View.GONE);
                Log.e(TAG, "Login exception in LoginActivity: ");
                Log.e(TAG, String.valueOf(e.getMessage()));
                Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            }

        }
    } // End of login() method.

    /**
     * This finishes the sequence of methods called by the user being created by login(). At the end
     * of this method, the main activity interface is started.
     */
    public void finishLogin() {

        /*
         * This should only be called if User.user is initialized.
         */

        Log.i(TAG, "User called finishLogin");

        // The attempt is rejected only when a security flag is set and encounteredSecurityError()
        // agrees. For example, legacy mode with a PORTAL_LEGACY_WINDOW_BEHAVIOR other than
        // reject_and_email or force_reset passes this check, and the login is saved as normal.
        if( (User.getSecurityNullScope() || User.getSecurityLegacyMode()) && encounteredSecurityError()) {
            showLegacyError();
            User.resetSecurityValues(true);
        } else {

            //Save Login Data
            SharedPreferences sharedpreferences = getSharedPreferences(
                    getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            // The API host name comes from the User.user instance; the other values come from
            // static getters on User.
            editor.putString(getString(R.string.user_preferences_api_hostname), User.user.getApiHostName());
            editor.putString(getString(R.string.user_preferences_hostname), User.getServername());
            editor.putString(getString(R.string.user_preferences_domain), User.getDomain());
            editor.putString(getString(R.string.user_preferences_username), User.getUsername());
            editor.putString(getString(R.string.user_preferences_password), User.getPassword());
            editor.putString(getString(R.string.user_preferences_access_token), User.getAccessToken());
            editor.putString(getString(R.string.user_preferences_refresh_token), User.getRefreshToken());
            editor.putString(getString(R.string.user_preferences_client_id), User.getClientId());
            editor.putString(getString(R.string.user_preferences_client_secret), User.getClientSecret());
            // The stored refresh time is in epoch seconds, one hour ahead. For example, 1000000000
            // ms now gives 1000000 s, so 1003600 is stored.
            editor.putLong(getString(R.string.user_preferences_refresh_time), (System.currentTimeMillis() / 1000) + 3600); //Refresh every hour.
            // apply() writes in the background, so startMainActivity() is not delayed by the disk
            // write.
            editor.apply();


            startMainActivity();
        }
    }

    /**
     * This starts the activity that displays the main app user interface, and finishes the login
     * activity.
     */
    public void startMainActivity() {


        Intent i = new Intent(this, MainActivityTabbed.class);

        startActivity(i);
        // finish() takes the login screen off the back stack, so Back from the main screen does
        // not return here.
        finish();

    }

    /**
     * Shows the login error to the user and offers a way to submit a bug report.
     *
     * @param msg  A message describing the login error.
     */
    public void errorLogin(String msg) {
        Log.e(TAG, "/User called errorLogin with message: " + msg);


        //Clear out old Password
        SharedPreferences sharedpreferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedpreferences.edit();
        // Putting null for a SharedPreferences key removes it. On the next onResume, oauthPass is
        // null and only the user and server are pre-filled.
        spe.putString(getString(R.string.user_preferences_password), null);  //Remove old password
        spe.commit();

        // This is the same rejection test as in finishLogin(). In both branches the security
        // values are reset afterwards.
        if( (User.getSecurityNullScope() || User.getSecurityLegacyMode()) &&encounteredSecurityError()) {
            showLegacyError();
            User.resetSecurityValues(true);
        } else {
            User.resetSecurityValues(true);

            String title = getResources().getString(R.string.login_error);
            // When the server's UI config disables Android, the passed message is replaced by the
            // config's MOBILE_ANDROID_DISABLED_ERROR_MESSAGE or, failing that, a built-in text.
            // The title becomes access_denied.
            if (!User.checkBoolUIConfig("MOBILE_ANDROID_ENABLED", true)) {
                if (User.checkUIConfig("MOBILE_ANDROID_DISABLED_ERROR_MESSAGE", null) != null) {
                    msg = User.checkUIConfig("MOBILE_ANDROID_DISABLED_ERROR_MESSAGE", null);
                }
                if (msg == null) {
                    msg = getResources().getString(R.string.android_disabled_error_message);
                }
                title = getResources().getString(R.string.access_denied);
            }

            AlertDialog.Builder adb = new AlertDialog.Builder(this);

            adb.setTitle(title);
            adb.setMessage(msg);
            adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Close the dialog
                }
            });
            // Messages that begin with the unable_to_access_mlp text also get a button that opens
            // the system Wi-Fi settings.
            if (msg.startsWith(getString(R.string.unable_to_access_mlp))) {
                adb.setNeutralButton(R.string.internet_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LoginActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                });
            }
            AlertDialog alert = adb.create();
            alert.show();

            // The anonymous listeners below use this final reference to reach the activity.
            final LoginActivity activity = this;

            //Show Button to report Log
            findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.splash_image).setVisibility(View.GONE);
            // The bug-report icon is revealed only after a failed login, and nothing here hides it
            // again.
            ImageView bugReport = (ImageView) findViewById(R.id.login_bug_report);
            bugReport.setVisibility(View.VISIBLE);
            bugReport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    final EditText input = new EditText(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    input.setLayoutParams(lp);
                    final AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(activity.getString(R.string.login_submit_log_title))
                            .setMessage(activity.getString(R.string.login_submit_log_message))
                            .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    View view = LoginActivity.this.getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }
                                    try {
                                        // Throwing and catching at once gives a real exception
                                        // with a stack trace. ACRA's handleSilentException sends
                                        // it as a report without crashing. The user's notes are
                                        // recorded as a breadcrumb first, so they go with the
                                        // report.
                                        throw new RuntimeException("LoginActivity Bug Report.");
                                    } catch (Exception caughtException) {
                                        SNAPApplication.trackBreadcrumb("Login Notes: " + input.getText().toString());
                                        ACRA.getErrorReporter().handleSilentException(caughtException);
                                        String msg = activity.getString(R.string.settings_submit_log_thanks);
                                        Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    View view = LoginActivity.this.getCurrentFocus();
                                    if (view != null) {
                                        InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }

                                }
                            })
                            .setView(input)
                            .create();

                    // When the notes field takes focus, the dialog window is told to keep the soft
                    // keyboard visible.
                    input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                            }
                        }
                    });
                    dialog.show();

                }
            });


        }

    }


    /**
     * A null-scope flag alone means rejection. Legacy mode means rejection only when the UI
     * config's PORTAL_LEGACY_WINDOW_BEHAVIOR is reject_and_email or force_reset, so these configs
     * are loaded through getUIConfigs() before checkUIConfig is read. With neither flag set, the
     * result is false.
     */
    private boolean encounteredSecurityError() {
        boolean reject = false;
        if(User.getSecurityNullScope()) {
            reject = true;
        } else if(User.getSecurityLegacyMode()) {
            //Verify specific error cases.
            User.getUIConfigs();
            String legacyWindowBehavior = User.checkUIConfig("PORTAL_LEGACY_WINDOW_BEHAVIOR",null);
            boolean legacyReject = "reject_and_email".equals(legacyWindowBehavior);
            boolean legacyForce = "force_reset".equals(legacyWindowBehavior);
            if(legacyReject || legacyForce) {
                reject = true;
            }
        }
        return reject;
    }


    /**
     * Removes the saved password synchronously, brings the form back and picks one of three
     * messages: the legacy text if legacy mode is set, otherwise one based on whether a security
     * email was sent. The dialog cannot be cancelled, so the user must press OK.
     */
    private void showLegacyError() {
        SharedPreferences sharedpreferences = getSharedPreferences(
                getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sharedpreferences.edit();
        spe.putString(getString(R.string.user_preferences_password), null);  //Remove old password
        spe.commit();
        findViewById(R.id.loginLayout).setVisibility(View.VISIBLE);
        findViewById(R.id.splash_image).setVisibility(View.GONE);
        final boolean legacyMode = User.getSecurityLegacyMode();
        boolean emailSent = User.getSecurityEmailSent();
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.android_legacy_login_error_title));
        if (legacyMode) {
            adb.setMessage(getResources().getString(R.string.android_legacy_login_error_message));
        } else if (emailSent) {
            adb.setMessage(getResources().getString(R.string.android_legacy_login_error_email_sent));
        } else {
            adb.setMessage(getResources().getString(R.string.android_legacy_login_error_no_email));
        }
        adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // legacyMode is captured when the dialog is built, so only a dialog raised in
                // legacy mode opens password recovery when OK is pressed.
                if (legacyMode == true) {
                    startPasswordRecoveryActivity(legacyMode);
                }
            }
        });
        adb.setCancelable(false);
        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * Returns true and shows a toast when the server field is empty. Both "forgot" handlers
     * continue only when it returns false.
     */
    private boolean emptyHostId() {
        boolean empty = true;
        if (server.getText() != null && !server.getText().toString().equals("")) {
            empty = false;
        } else {
            Toast.makeText(this, "Please enter a Host/ID", Toast.LENGTH_LONG).show();
        }
        return empty;
    }

    /**
     * URL-encodes a user-entered value for use in an API request parameter string.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Holds the last thanks dialog from either "forgot" flow, so apiLevelTooLowPSU() can close it
     * if it is still showing.
     */
    Dialog psuDialog;

    public void onForgotLoginClicked(View v) {
        if (!emptyHostId()) {
            // The server text goes into the shared field, which the worker thread reads when it
            // calls setupPasswordReset.
            serverName = server.getText().toString();
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_forgot_login);
            Button submit = (Button) dialog.findViewById(R.id.forgot_login_button);
            final LoginActivity activity = this;
            submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    //Collect Data
                    EditText emailEditText = (EditText) dialog.findViewById(R.id.forgot_login_email);
                    EditText extensionEditText = (EditText) dialog.findViewById(R.id.forgot_login_extension);
                    String email = emailEditText.getText().toString();
                    String extension = extensionEditText.getText().toString();
                    String sender = getResources().getString(R.string.password_recovery_email);
                    // The input dialog closes before the progress dialog opens, so only one dialog
                    // is on screen at a time.
                    dialog.dismiss();

                    //Make API call
                    final String addl = "sender=" + sender + "&subject=Your%20Login%20Recovery&template=forgotten_username_email.php&recipient=" + encodeParam(email) + "&user=" + encodeParam(extension);
                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setTitle("Loading");
                    progress.setMessage("Please wait while your request is sent.");
                    progress.setCancelable(false);
                    progress.show();
                    new Thread(new Runnable() {
                        public void run() {
                            // This runs on a worker thread. Its boolean result decides both what
                            // the user sees and whether the email request is made.
                            final boolean valid = User.user.setupPasswordReset("1", "1", serverName);

                            // Views may only be touched on the UI thread, so the progress dialog
                            // is dismissed and the result shown through runOnUiThread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.dismiss();
                                    if (valid) {
                                        // When the API does not support this, a notice replaces
                                        // the thanks dialog. The email request below depends only
                                        // on valid, so it still runs.
                                        if (!User.user.apiSupportsPSU()) {
                                            apiLevelTooLowPSU();

                                        } else {

                                            // Show thanks popup
                                            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                                            adb.setTitle(R.string.forgot_login);
                                            adb.setMessage(getString(R.string.forgot_login_sent));
                                            adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            psuDialog = adb.create();
                                            psuDialog.show();
                                        }

                                    } else {
                                        Toast.makeText(activity, "Please enter a valid Host/ID", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            //If security is good then email request
                            if (valid == true) {
                                // The request runs on the worker thread after the UI update is
                                // posted, so the thanks dialog can appear before the request
                                // finishes. The client id is appended to the parameters.
                                SNAPApplication.getApiJSONObjectData("email", "create", addl + "&client_id=" + User.getClientId());
                            }
                        }
                    }).start();
                }
            });

            dialog.show();
        }//emptyHostId
    }

    public void onForgotPasswordClicked(View v) {
        if (!emptyHostId()) {
            serverName = server.getText().toString();
            final Dialog dialog = new Dialog(this);

            User.getSecurityLegacyMode();
            dialog.setContentView(R.layout.dialog_forgot_password);

            // The recovery dialog is pre-filled with whatever is typed in the login form's
            // username field.
            if (username.getText() != null) {
                EditText usernameEditText = (EditText) dialog.findViewById(R.id.forgot_password_login_name);
                usernameEditText.setText(username.getText().toString());
            }


            Button submit = (Button) dialog.findViewById(R.id.forgot_password_button);
            final LoginActivity activity = this;
            submit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Collect user data
                    EditText edit = (EditText) dialog.findViewById(R.id.forgot_password_login_name);
                    String text = edit.getText().toString();

                    String sender = getResources().getString(R.string.password_recovery_email);

                    dialog.dismiss();
                    //Make API call
                    final String addl = "sender=" + sender + "&subject=Your%20Password%20Security&template=password_reset_email.php&username=" + encodeParam(text);

                    final ProgressDialog progress = new ProgressDialog(activity);
                    progress.setTitle("Loading");
                    progress.setMessage("Please wait while your request is sent.");
                    progress.setCancelable(false);
                    progress.show();

                    new Thread(new Runnable() {
                        public void run() {
                            // The worker thread follows the same check, report and email order as
                            // the forgot-login flow.
                            final boolean valid = User.user.setupPasswordReset("1", "1", serverName);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progress.dismiss();
                                    if (valid) {


                                        if (!User.user.apiSupportsPSU()) {
                                            apiLevelTooLowPSU();

                                        } else {

                                            // Show thanks popup
                                            AlertDialog.Builder adb = new AlertDialog.Builder(activity);
                                            adb.setTitle(R.string.forgot_password);
                                            adb.setMessage(getString(R.string.forgot_password_sent));
                                            adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Just closes the dialog
                                                }
                                            });
                                            psuDialog = adb.create();
                                            psuDialog.show();
                                        }

                                    } else {
                                        Toast.makeText(activity, "Please enter a valid Host/ID", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });

                            //If security is good then email request
                            if (valid == true) {
                                // The password-reset email is requested only when the host check
                                // succeeded.
                                SNAPApplication.getApiJSONObjectData("email", "create", addl + "&client_id=" + User.getClientId());
                            }
                        }
                    }).start();
                }
            });

            dialog.show();
        }//emptyHostId
    }

    /**
     * The "legacy" extra tells the recovery screen which case it is in. This activity is not
     * finished, so returning lands back on the login screen.
     */
    public void startPasswordRecoveryActivity(boolean legacy) {
        Intent intent = new Intent(this, PasswordRecoveryActivity.class);
        intent.putExtra("legacy", legacy);
        startActivity(intent);
    }

    /**
     * psuDialog is assigned only in the thanks branch, so a dialog closed here comes from an
     * earlier request.
     */
    private void apiLevelTooLowPSU() {
        if (psuDialog != null) {
            if (psuDialog.isShowing()) {
                psuDialog.dismiss();
            }
        }
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle(getResources().getString(R.string.password_update_api_unavailable_title));
        adb.setMessage(getResources().getString(R.string.password_update_api_unavailable_message));
        adb.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the dialog
            }
        });
        AlertDialog alert = adb.create();
        alert.show();
    }

    /**
     * The activity is not finished, so reopening the app shows this screen again and onResume runs
     * its saved-login check once more.
     */
    @Override
    public void onBackPressed() {
        //Overriding onBackPressed to prevent users from getting into invalid states.
        moveTaskToBack(true);
    }

} // End of LoginActivity.java.
