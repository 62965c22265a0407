package com.lanralin.snapmobileandroid.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.User;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import nsapi.NsApiServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts a test behind the licence.
 *
 * The licence request (User.GetLicenseTask to https://mlp.provider.example, and
 * SNAPApplication.updateMLP) stays in force: its stand-in always refuses. The jobs behind it
 * begin here in the state a granted licence leaves, pointing at the stand-in API server, and
 * then run the program's own code:
 * - grant() sets what the licence reply sets: SNAPApplication.hostname and User.user's client id,
 *   client secret, API host and SIP server (as User.GetAccessTokenTask does with the reply).
 * - login(...) runs the login as LoginActivity.login() and the User(...) constructor do, with the
 *   licence step done: the licence task holds a granted reply; the program's own tasks then run
 *   in the constructor's order (GetAccessTokenTask: oauth2/token, GetUserInfoTask:
 *   subscriber/read, GetUIConfigsTask: uiconfig/read, GetUserDevice: device/read or
 *   MakeUserDevice: device/create, then SNAPApplication.setupAccount) and end in
 *   LoginActivity.finishLogin() or errorLogin().
 */
public final class BehindLicence {

    private static final long LOGIN_TIMEOUT_MS = 60000;

    private BehindLicence() {
    }

    /** How a login run behind the licence ended. */
    public static final class Outcome {
        /** The activity LoginActivity started (MainActivityTabbed on success), or null. */
        public final Intent startedActivity;
        /** The alert dialog the login showed (errorLogin, showLegacyError), or null. */
        public final AlertDialog dialog;

        Outcome(Intent startedActivity, AlertDialog dialog) {
            this.startedActivity = startedActivity;
            this.dialog = dialog;
        }

        public CharSequence dialogTitle() {
            return dialog == null ? null : shadowOf(dialog).getTitle();
        }

        public CharSequence dialogMessage() {
            return dialog == null ? null : shadowOf(dialog).getMessage();
        }
    }

    /** The stand-in server the state points at. */
    public static NsApiServer server() {
        return NsApi.server();
    }

    /**
     * The reply a granted licence carries: the "server" block User reads (client_id,
     * client_secret, ns_api_hostname, srv_record), naming the stand-in API server.
     */
    public static JSONObject licenceReply() {
        NsApiServer s = NsApi.server();
        try {
            JSONObject server = new JSONObject();
            server.put("client_id", s.clientId());
            server.put("client_secret", s.clientSecret());
            server.put("ns_api_hostname", NsApi.apiHost());
            server.put("srv_record", s.sipServer());
            return new JSONObject().put("server", server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Leaves what the licence reply sets, as User.GetAccessTokenTask sets it from the reply:
     * SNAPApplication.hostname, and User.user's clientSecret, clientId, unformattedDomain,
     * apiHostname, srv and srvPort.
     */
    public static void grant() {
        try {
            JSONObject obj = licenceReply().getJSONObject("server");
            set(User.user, "clientSecret", obj.getString("client_secret"));
            set(User.user, "clientId", obj.getString("client_id"));
            SNAPApplication.hostname = "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "");
            User.user.unformattedDomain = obj.getString("ns_api_hostname");
            set(User.user, "apiHostname", "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/");
            String fullSrv = obj.getString("srv_record");
            if (fullSrv.contains(":")) {
                User.user.srv = fullSrv.substring(0, fullSrv.indexOf(':'));
                User.user.srvPort = fullSrv.substring(fullSrv.indexOf(':') + 1);
            } else {
                User.user.srv = fullSrv;
                User.user.srvPort = "5060";
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Logs in from the login screen behind the licence: fills the form, then runs the login
     * steps after the licence (see the class comment) and waits, idling the main looper, until
     * the login ended in finishLogin() or errorLogin().
     *
     * @param activity a LoginActivity that has been resumed (Robolectric.buildActivity(..).setup())
     */
    public static Outcome login(LoginActivity activity, String username, String password, String serverName) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) activity.findViewById(R.id.UserNameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.PasswordEditText)).setText(password);
        ((EditText) activity.findViewById(R.id.ServerNameEditText)).setText(serverName);

        // as LoginActivity.login() before it creates the User
        User.clearUserSnapmobileData();
        activity.findViewById(R.id.loginLayout).setVisibility(View.GONE);
        activity.findViewById(R.id.splash_image).setVisibility(View.VISIBLE);
        grant();

        AtomicBoolean done = new AtomicBoolean(false);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        try {
            userAfterLicence(username.trim(), password.trim(), serverName.trim(), activity, done, failure);
        } catch (Exception e) {
            throw new IllegalStateException("could not set up the login", e);
        }
        MainLooper.idleUntil(() -> done.get() || failure.get() != null, LOGIN_TIMEOUT_MS, "the login to end");
        if (failure.get() != null) {
            throw new IllegalStateException("the login thread failed", failure.get());
        }
        // the login's own ProgressDialog is an AlertDialog too: it is not an outcome
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        return new Outcome(shadowOf(activity).getNextStartedActivity(),
                after == before || after instanceof ProgressDialog ? null : after);
    }

    /** The licence task of a granted licence: its result is the reply. */
    private static final class GrantedLicence extends AsyncTask<Void, Void, JSONObject> {
        private final JSONObject reply;

        GrantedLicence(JSONObject reply) {
            this.reply = reply;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return reply;
        }
    }

    /**
     * User(String subscriber, String password, String domain, Context, LoginActivity), with the
     * licence task replaced by a granted one; every other step is the program's own.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void userAfterLicence(final String subscriber, final String password, final String domain,
            final LoginActivity activity, final AtomicBoolean done, final AtomicReference<Throwable> failure) throws Exception {
        final Context ctx = activity;
        final User u = new User();
        set(u, "context", ctx);

        setStatic("encounteredIPE", false);
        setStatic("securityNullScope", false);
        setStatic("securityEmailSent", true);
        setStatic("savedIPEmessage", null);
        setStatic("loginActivity", activity);

        set(User.user, "username", subscriber);
        set(User.user, "password", password);
        set(User.user, "serverName", domain);
        if (!"1".equals(password)) {
            SharedPreferences sharedpreferences = ctx.getSharedPreferences(ctx.getString(R.string.user_preferences_file_key),
                    Context.MODE_PRIVATE);
            sharedpreferences.edit().putString("last_used_password", password).commit();
        }
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getDeviceId() != null) {
            set(User.user, "hw_id", tm.getDeviceId());
        } else {
            set(User.user, "hw_id", android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        }
        try {
            set(User.user, "versionName", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName);
            set(User.user, "versionCode", ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }

        final ProgressDialog pd = new ProgressDialog(ctx);
        pd.setMessage(ctx.getString(R.string.login_pd_licence_token));
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();
        set(u, "pd", pd);

        // The licence step, granted.
        set(u, "getLicenseTask", new GrantedLicence(licenceReply()).execute());

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncTask<Void, Void, JSONObject> getAccessTokenTask = (AsyncTask<Void, Void, JSONObject>) task(u, "GetAccessTokenTask").execute(new Void[0]);
                    set(u, "getAccessTokenTask", getAccessTokenTask);
                    AsyncTask<Void, Void, JSONObject> getUserInfoTask = (AsyncTask<Void, Void, JSONObject>) task(u, "GetUserInfoTask").execute(new Void[0]);
                    set(u, "getUserInfoTask", getUserInfoTask);
                    try {
                        JSONObject subscriberInfo = getUserInfoTask.get();
                        set(User.user, "extension", subscriberInfo.getString("user"));
                        set(User.user, "domain", subscriberInfo.getString("domain"));
                        if (!subscriberInfo.getString("vmail_greeting").equals("")) {
                            SNAPApplication.DefaultGreetingIndex = Integer.parseInt(subscriberInfo.getString("vmail_greeting"));
                        } else {
                            SNAPApplication.DefaultGreetingIndex = 0;
                        }
                        setStatic("secureUser", subscriberInfo.has("pwd_hash") && !"".equals(subscriberInfo.get("pwd_hash")));
                    } catch (Exception e) {
                        if (!(Boolean) getStatic("encounteredIPE")) {
                            setStatic("encounteredIPE", true);
                            setStatic("savedIPEmessage", "Encountered a problem. Please try again.\n\nError #1");
                        }
                    }
                    if (!(Boolean) getStatic("encounteredIPE")) {
                        set(u, "getUIConfigsTask", task(null, "GetUIConfigsTask").execute(new Void[0]));
                        AsyncTask<Void, Void, JSONObject> getUserDevice = (AsyncTask<Void, Void, JSONObject>) task(u, "GetUserDevice").execute(new Void[0]);
                        set(u, "getUserDevice", getUserDevice);
                        try {
                            getUserDevice.get();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                try {
                                    pd.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if ((Boolean) getStatic("encounteredIPE") || !User.checkBoolUIConfig("MOBILE_ANDROID_ENABLED", true)) {
                                    activity.errorLogin((String) getStatic("savedIPEmessage"));
                                } else {
                                    SharedPreferences sharedpreferences = ctx.getSharedPreferences("LanraLinApp", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    editor.putString("servername", User.getServername());
                                    editor.putString("username", User.getUsername());
                                    editor.putString("password", User.getPassword());
                                    editor.commit();
                                    activity.finishLogin();
                                }
                                done.set(true);
                            } catch (Throwable t) {
                                failure.set(t);
                            }
                        }
                    });
                } catch (Throwable t) {
                    failure.set(t);
                }
            }
        });
        thread.start();
    }

    /** A new instance of one of User's own login tasks (a private class inside User). */
    @SuppressWarnings("rawtypes")
    private static AsyncTask task(User outer, String name) throws Exception {
        Class<?> c = Class.forName(User.class.getName() + "$" + name);
        Constructor<?> k = outer == null ? c.getDeclaredConstructor() : c.getDeclaredConstructor(User.class);
        k.setAccessible(true);
        return (AsyncTask) (outer == null ? k.newInstance() : k.newInstance(outer));
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = User.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("User." + name, e);
        }
    }

    private static void setStatic(String name, Object value) {
        set(null, name, value);
    }

    static Object getStatic(String name) {
        try {
            Field f = User.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("User." + name, e);
        }
    }
}
