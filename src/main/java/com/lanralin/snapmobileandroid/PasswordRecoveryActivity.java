/*
 * Lets a user set a new account password in one of two modes, chosen by the boolean "legacy" extra
 * of the launching intent. The non-legacy screen takes a new password, its confirmation and an
 * authorization code. The legacy screen takes a username, the current password, a new password,
 * its confirmation and a new VPIN. Both modes check the input against policy fields that start at
 * built-in defaults and are replaced with server UI configs by setUIConfigValues. A valid request
 * is sent on a background thread, and on success the new password is saved to shared preferences
 * before the screen hands over to LoginActivity.
 */
package com.lanralin.snapmobileandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class PasswordRecoveryActivity extends Activity {
    private static final Pattern DECIMAL_DIGIT = Pattern.compile("\\p{Nd}");
    private static final Pattern UPPERCASE_LETTER = Pattern.compile("[A-Z]");
    private static final Pattern SPECIAL_CHARACTER = Pattern.compile("[!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]+]");

    /**
     * Shown while the background request runs and dismissed on the UI thread in both outcomes; it
     * is a field so the nested Runnables can reach it.
     */
    ProgressDialog pd;

    /**
     * The SECURE_PASSWORD fields govern the account password in both modes; these defaults apply
     * until setUIConfigValues overwrites them.
     */
    int PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH = 8;
    int PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT = 1;
    int PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT = 1; // actually, count of decimal digits
    int PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT = 0;
    boolean PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC = false;
    boolean PORTAL_USERS_SECURE_PASSWORD_STRONG = false;
    boolean PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD = false;
    String[] PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST = {};

    /**
     * These fields govern only the legacy VPIN; by default it must be at least 4 characters, all
     * digits.
     */
    int PORTAL_USERS_MIN_PASSWORD_LENGTH = 4;
    boolean PORTAL_USERS_FORCE_NUMERIC = true;
    boolean PORTAL_USERS_PASSWORD_STRONG = false;
    boolean PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD = false;
    String[] PORTAL_USER_EXTENSION_FORBID_LIST = {};

    /**
     * Set once in onCreate and read again by setUIConfigValues, because only the legacy layout has
     * the VPIN requirements view.
     */
    private boolean legacy = false;

    /**
     * A null value is sent as an empty parameter rather than failing, e.g. "a b&c" becomes
     * "a+b%26c". UTF-8 support is mandatory on Java, so the checked exception is only rethrown
     * unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, since getExtras() returns null when there are
        // none; an absent "legacy" key reads as false.
        legacy = getIntent().getExtras().getBoolean("legacy");

        if (legacy) {
            setContentView(R.layout.activity_password_legacy);
            ((EditText) findViewById(R.id.NewPasswordUserName)).setText(User.getUsername());

            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
            // The default "" leaves the current-password field empty when no password was stored
            // earlier.
            String lastPass = sharedpreferences.getString("last_used_password", "");

            ((EditText) findViewById(R.id.NewPasswordCurrentPassword)).setText(lastPass);
        } else {
            setContentView(R.layout.activity_password);
        }

        // Must run after setContentView, because setUIConfigValues writes its requirement text
        // into views of the layout chosen above.
        setupUIConfigs();
        User.resetSecurityValues(false);
    }

    // we need some config values from the server.
    private void setupUIConfigs() {
        JSONArray ja = User.getUIConfigs();
        // A null array means the configs are not cached yet, so they are requested and the policy
        // fields keep their defaults for now.
        if (ja == null) {
            // get the API
            User.user.runGetUIConfigsTask(this);
        } else {
            setUIConfigValues();
        }
    }

    public void setUIConfigValues() {
        User.getUIConfigs();

        // Integer.parseInt throws NumberFormatException if a server value is not an integer, so
        // these configs must hold plain whole numbers.
        PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH", "8"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT", "1"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT", "1"));
        PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT", "0"));
        PORTAL_USERS_MIN_PASSWORD_LENGTH = Integer.parseInt(User.checkUIConfig("PORTAL_USERS_MIN_PASSWORD_LENGTH", "4"));

        PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC = User.checkBoolUIConfig("PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC", false);
        PORTAL_USERS_SECURE_PASSWORD_STRONG = User.checkBoolUIConfig("PORTAL_USERS_SECURE_PASSWORD_STRONG", false);
        PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD = User.checkBoolUIConfig("PORTAL_USER_SECURE_PASSWORD_ALLOW_EXT_IN_PASSWORD", false);
        PORTAL_USERS_FORCE_NUMERIC = User.checkBoolUIConfig("PORTAL_USERS_FORCE_NUMERIC", true);
        PORTAL_USERS_PASSWORD_STRONG = User.checkBoolUIConfig("PORTAL_USERS_PASSWORD_STRONG", false);
        PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD = User.checkBoolUIConfig("PORTAL_USER_PASSWORD_ALLOW_EXT_IN_PASSWORD", false);

        // Splitting "" yields one empty string, which is why the forbid-list loops skip empty
        // entries; "1001,1002" gives two entries. Spaces are not trimmed, so "1001, 1002" yields "
        // 1002".
        PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST = User.checkUIConfig("PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST", "").split(",");
        PORTAL_USER_EXTENSION_FORBID_LIST = User.checkUIConfig("PORTAL_USER_EXTENSION_FORBID_LIST", "").split(",");

        // update the requirements text

        String newPassRequirements;

        // In numeric mode the requirement text is built from the minimum digit count alone, and no
        // capital, special or period clauses are added.
        if (PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC) {
            newPassRequirements = getString(R.string.password_update_new_pass_requirements_numeric);
            newPassRequirements = String.format(newPassRequirements, PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT);
        } else {

            // Each clause is appended only when its minimum is above zero, with "s" added for
            // counts above one. For example, length 8, capitals 2, digits 1 and special 0 gives
            // the base text, then the capital clause plus "s", then the digit clause, then ".".
            newPassRequirements = getString(R.string.password_update_new_pass_requirements);
            newPassRequirements = String.format(newPassRequirements, PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH);

            if (PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT > 0) {
                newPassRequirements += String.format(getString(R.string.password_update_new_pass_requirements_capital), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT);

                if (PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT > 1) {
                    newPassRequirements += "s";
                }
            }

            if (PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT > 0) {
                newPassRequirements += String.format(getString(R.string.password_update_new_pass_requirements_decimal), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT);

                if (PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT > 1) {
                    newPassRequirements += "s";
                }
            }
            if (PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT > 0) {
                newPassRequirements += String.format(getString(R.string.password_update_new_pass_requirements_special), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT);

                if (PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT > 1) {
                    newPassRequirements += "s";
                }
            }

            newPassRequirements += ".";
        }

        ((TextView) findViewById(R.id.new_pass_requirements)).setText(newPassRequirements);

        // Only the legacy layout has new_vpin_requirements, so looking it up in the other layout
        // would yield null.
        if (legacy) {
            String newVPINRequirements;
            if (PORTAL_USERS_FORCE_NUMERIC) {
                newVPINRequirements = getString(R.string.password_update_new_vpin_requirements_numeric);
                newVPINRequirements = String.format(newVPINRequirements, PORTAL_USERS_MIN_PASSWORD_LENGTH);
            } else {
                newVPINRequirements = getString(R.string.password_update_new_vpin_requirements);
                newVPINRequirements = String.format(newVPINRequirements, PORTAL_USERS_MIN_PASSWORD_LENGTH);
            }

            ((TextView) findViewById(R.id.new_vpin_requirements)).setText(newVPINRequirements);
        }
    }

    // onSaveClicked - for !legacy
    public void onSaveClicked(final View v) {
        // Handles the non-legacy save: it validates locally, verifies the authorization code, and
        // then submits the new password.
        final String newPass = ((EditText) findViewById(R.id.NewPasswordEditText)).getText().toString();
        final String confPass = ((EditText) findViewById(R.id.ConfirmPasswordEditText)).getText().toString();
        final String authCode = ((EditText) findViewById(R.id.AuthCodeEditText)).getText().toString();

        // Removing every character outside a class and taking the length counts that class. For
        // "Abc12!", 2 ASCII digits and 1 uppercase letter remain.
        int numDecimal = newPass.replaceAll("[^0-9]", "").length();
        int numSpecial = newPass.replaceAll("[^!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]]", "").length();
        int numUppercase = newPass.replaceAll("[^A-Z]", "").length();

        // Forbidden words are matched as plain substrings, and the first match shows its toast and
        // stops the save.
        if (PORTAL_USERS_SECURE_PASSWORD_STRONG) {
            for (int i = 0; i < PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST.length; i++) {
                if (!PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i].isEmpty() && newPass.contains(PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_pass_forbidden_word), PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Checks run in order and only the first failure is reported. With the defaults,
        // "Passw0rd" passes: length 8, one uppercase, one digit.
        if ((newPass.length() == 0) || (newPass.length() < PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH)) {
            Toast.makeText(this, getString(R.string.login_missing_new_pass), Toast.LENGTH_SHORT).show();
        } else if (confPass.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_conf_pass), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals(confPass)) {
            Toast.makeText(this, getString(R.string.login_password_mismatch), Toast.LENGTH_SHORT).show();
        } else if (numUppercase < PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_uppercase), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numSpecial < PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_lowercase), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numDecimal < PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_number), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC && numDecimal != newPass.length()) {
            Toast.makeText(this, getString(R.string.login_new_pass_number_only), Toast.LENGTH_SHORT).show();
        } else if (authCode.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_auth_code), Toast.LENGTH_SHORT).show();
        } else {
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.updating_password));
            pd.setIndeterminate(true);
            // Not cancelable, so the user cannot act on the form until the thread dismisses the
            // dialog.
            pd.setCancelable(false);
            pd.show();

            final Activity activity = this;

            // The network calls run off the main thread, and the outcome is passed back through
            // runOnUiThread, because dialogs, toasts and navigation must run on the UI thread.
            new Thread(new Runnable() {
                public void run() {
                    // The update request below is sent only when this code check succeeds.
                    final boolean success = User.user.passwordRecoveryViaAuthCode(authCode);

                    if (success) {
                        // call subscriber.update to actually set the new password
                        String addl = "domain=" + encodeParam(User.getDomain()) +
                                "&login=" + encodeParam(User.getUsername()) +
                                "&pwd_hash=" + encodeParam(newPass) +
                                "&auth_code=" + encodeParam(authCode);

                        // Its return value is not read, so the result shown afterwards depends
                        // only on passwordRecoveryViaAuthCode.
                        SNAPApplication.getApiJSONObjectData("subscriber", "update", addl);
                    }

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!success) {
                                pd.dismiss();
                                Toast.makeText(activity, "Invalid authorization code.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = sharedpreferences.edit();
                            spe.putString(getString(R.string.user_preferences_password), newPass);
                            // commit() writes synchronously, so the password is stored before this
                            // activity finishes.
                            spe.commit();

                            pd.dismiss();
                            // Finishing before starting LoginActivity removes this screen from the
                            // back stack.
                            finish();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        }
    }

    // onSubmitClicked - for legacy
    public void onSubmitClicked(final View v) {
        // Handles the legacy submit: it validates the password and the VPIN, then sends both in a
        // single update request.
        final String userName = ((EditText) findViewById(R.id.NewPasswordUserName)).getText().toString();
        final String currentPass = ((EditText) findViewById(R.id.NewPasswordCurrentPassword)).getText().toString();
        final String newPass = ((EditText) findViewById(R.id.NewPasswordEditText)).getText().toString();
        final String confPass = ((EditText) findViewById(R.id.ConfirmPasswordEditText)).getText().toString();
        final String newVPIN = ((EditText) findViewById(R.id.NewVPinEditText)).getText().toString();

        int numDecimal = newPass.replaceAll("[^0-9]", "").length();
        int numSpecial = newPass.replaceAll("[^!\"#$%&'()*+,-.:;<=>?@[\\]^_`{|}~]]", "").length();
        int numUppercase = newPass.replaceAll("[^A-Z]", "").length();

        // Used to test the VPIN numeric-only rule against the VPIN's length.
        int numDecimalVPIN = newVPIN.replaceAll("[^0-9]", "").length();

        if (PORTAL_USERS_SECURE_PASSWORD_STRONG) {
            for (int i = 0; i < PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST.length; i++) {
                if (!PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i].isEmpty() && newPass.contains(PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_pass_forbidden_word), PORTAL_USER_SECURE_PASSWORD_EXTENSION_FORBID_LIST[i]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // The VPIN uses its own forbid list and strong flag, which are separate from the
        // password's.
        if (PORTAL_USERS_PASSWORD_STRONG) {
            for (int i = 0; i < PORTAL_USER_EXTENSION_FORBID_LIST.length; i++) {
                if (!PORTAL_USER_EXTENSION_FORBID_LIST[i].isEmpty() && newVPIN.contains(PORTAL_USER_EXTENSION_FORBID_LIST[i])) {
                    Toast.makeText(this, String.format(getString(R.string.login_new_vpin_forbidden_word), PORTAL_USER_EXTENSION_FORBID_LIST[i]), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        if ((newPass.length() == 0) || (newPass.length() < PORTAL_USERS_SECURE_PASSWORD_MIN_LENGTH)) {
            Toast.makeText(this, getString(R.string.login_missing_new_pass), Toast.LENGTH_SHORT).show();
        } else if (confPass.length() == 0) {
            Toast.makeText(this, getString(R.string.login_missing_conf_pass), Toast.LENGTH_SHORT).show();
        } else if (!newPass.equals(confPass)) {
            Toast.makeText(this, getString(R.string.login_password_mismatch), Toast.LENGTH_SHORT).show();
        } else if (numUppercase < PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_uppercase), PORTAL_USERS_SECURE_PASSWORD_MIN_CAPITAL_LETTER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numSpecial < PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_lowercase), PORTAL_USERS_SECURE_PASSWORD_MIN_SPECIAL_CHAR_COUNT), Toast.LENGTH_SHORT).show();
        } else if (numDecimal < PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT) {
            Toast.makeText(this, String.format(getString(R.string.login_new_pass_need_number), PORTAL_USERS_SECURE_PASSWORD_MIN_NUMBER_COUNT), Toast.LENGTH_SHORT).show();
        } else if (PORTAL_USERS_SECURE_PASSWORD_FORCE_NUMERIC && numDecimal != newPass.length()) {
            Toast.makeText(this, getString(R.string.login_new_pass_number_only), Toast.LENGTH_SHORT).show();
        } else if ((newVPIN.length() == 0) || (newVPIN.length() < PORTAL_USERS_MIN_PASSWORD_LENGTH)) {
            Toast.makeText(this, getString(R.string.login_missing_new_vpin), Toast.LENGTH_SHORT).show();
        } else if (PORTAL_USERS_FORCE_NUMERIC && newVPIN.length() != numDecimalVPIN) {
            Toast.makeText(this, getString(R.string.login_new_vpin_number_only), Toast.LENGTH_SHORT).show();
        } else {
            pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.updating_password));
            pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.show();

            final Activity activity = this;

            new Thread(new Runnable() {
                public void run() {
                    // call subscriber.update to actually set the new password and voicemail pin
                    String addl = "domain=" + encodeParam(User.getDomain()) +
                            "&login=" + encodeParam(userName) +
                            "&current_pass=" + encodeParam(currentPass) +
                            "&pwd_hash=" + encodeParam(newPass) +
                            "&pwd=" + encodeParam(newVPIN);

                    // Starts at -1 so that a request which throws before reporting a status is
                    // treated as a failure.
                    MutableInteger response = new MutableInteger(-1);
                    try {
                        SNAPApplication.getApiData(SNAPApplication.hostname + SNAPApplication.OAuth2URLPath, "format=json&object=subscriber&action=update&" + addl, response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only 2xx statuses count as success, e.g. 204 succeeds and 401 fails.
                    final boolean success = response.value >= 200 && response.value < 300;

                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (!success) {
                                pd.dismiss();
                                Toast.makeText(activity, getString(R.string.password_update_failed), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
                            SharedPreferences.Editor spe = sharedpreferences.edit();
                            spe.putString(getString(R.string.user_preferences_password), newPass);
                            spe.commit();

                            pd.dismiss();
                            finish();
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Back always leads to a fresh LoginActivity rather than to whatever screen came before this
     * one.
     */
    @Override
    public void onBackPressed() {
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
