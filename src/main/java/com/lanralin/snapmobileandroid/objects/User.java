/*
 * Holds the signed-in subscriber's account data in one shared static instance and runs the login
 * sequence that fills it. The login constructor stores the credentials, shows a progress dialog
 * and starts a background thread that chains AsyncTasks: a license request yields client
 * credentials and the API host, an OAuth password grant yields tokens, a subscriber read yields
 * extension and domain, then UI configs and the SIP device are read (or a device is created)
 * before account setup. The tasks share state through the static user fields, UIConfigs, and the
 * static encounteredIPE flag with savedIPEmessage, which holds the error text the activity shows.
 * Static getters and config lookups serve the rest of the app, and destroyUser clears preferences
 * and replaces the instance.
 */
package com.lanralin.snapmobileandroid.objects;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralin.instavoip.android.softphone.service.MyFirebaseInstanceIDService;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.PasswordRecoveryActivity;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	/**
	 * The shared instance that the static getters and all tasks read and write. The login
	 * constructor writes its data here rather than into the object being built, and destroyUser
	 * replaces it with a blank one.
	 */
	public static User user = new User();
	private String username = "";
	private String password = "";
	private String serverName = "";
	private String clientSecret = "";
	private String clientId = "";
	private String apiHostname = "";
	private String accessToken = "";
	private String refreshToken = "";
	private String firstName = "";
	private String lastName = "";
	private String extension = "";
	private String domain = "";
	/**
	 * Raw API hostname from the license, kept without removing spaces or adding a scheme. The
	 * subscriber read request uses it as the domain.
	 */
	public String unformattedDomain = "";
	private String emailAddress = "";
	private String hw_id = "";
	private String dialPlan = "";
	private String versionName = "";
	/**
	 * SIP registration host and port, split from the license srv_record at its colon. The
	 * MOBILE_REGISTRATION_SERVER UI config can override them, and a port of "0" there marks an SRV
	 * domain.
	 */
	public String srv = "";
	public String srvPort = "";

	private String displayName = "";
	private String aorUsername = "";
	private String aorDomainName = "";
	private String authenticationKey = "";
	private String apiVersion = "";
	/**
	 * Static list of objects with config_name and config_value, filled by GetUIConfigsTask. It is
	 * null before the read or after a parse failure, and then both check methods return their
	 * defaults.
	 */
	private static JSONArray UIConfigs;
	private String timeZoneOffset;

	/**
	 * Set from the subscriber record: true when pwd_hash is present and not empty.
	 */
	private static boolean secureUser = false;

	Context context;
	ProgressDialog pd;

	/**
	 * Shared failure flag for the login chain. The token, user info and device tasks check it
	 * first and return early. The first failure usually stores the text shown to the user in
	 * savedIPEmessage. It is static, so only the login constructor resets it, not destroyUser.
	 */
	private static boolean encounteredIPE = false;
	private static String savedIPEmessage;
	private static final String TAG = "User";

	/**
	 * Static so that the static GetUIConfigsTask and MakeUserDevice can build timeout messages
	 * from its context. Those message lines rely on a login having set it.
	 */
	private static LoginActivity loginActivity;

	/**
	 * Handles kept so that later tasks can block on earlier ones with get(). This forms the chain
	 * license, then token, then user info, then device.
	 */
	AsyncTask<Void, Void, JSONObject> getLicenseTask;
	AsyncTask<Void, Void, JSONObject> getAccessTokenTask;
	AsyncTask<Void, Void, JSONObject> getUserInfoTask;
	AsyncTask<Void, Void, JSONObject> getUserDevice;
	AsyncTask<Void, Void, JSONArray> getUIConfigsTask;

	/**
	 * Flags describing the token response: legacy mode, a missing scope, and whether a recovery
	 * email was sent. resetSecurityValues restores these defaults.
	 */
	private static boolean securityLegacyMode = false;
	private static boolean securityNullScope = false;
	private static boolean securityEmailSent = true;

	private int versionCode;

	/**
	 * Blank instance, used for the static field and as the replacement after logout.
	 */
	public User(){

		return;

	}

	/**
	 * Starts a login for the given credentials and returns at once. The outcome reaches the
	 * activity later through errorLogin or finishLogin. A SecurityException while reading the
	 * device ID reports its message and aborts. A missing package entry ends the process.
	 */
	public User(String subscriber, final String password, final String domain, Context ctx, final LoginActivity activity) throws InvalidParameterException
	{

		context = ctx;

		//reset encounteredIPE & message
		encounteredIPE = false;
		// The flags are static and keep their values from earlier attempts, so they are reset
		// here. Otherwise a failure left over from a previous login would make the tasks return
		// early.
		securityNullScope = false;
		securityEmailSent = true;
		this.savedIPEmessage = null; //should already be null. This is just safety code
		loginActivity = activity;

		// The credentials go into the shared instance because every task reads user.* rather than
		// this object.
		try{
			user.username = subscriber;
			user.password = password;
			user.serverName = domain;
			Log.d(TAG, "subscriber, " + subscriber + " " + domain);

			//remember the last used password
			if(!"1".equals(password)) {
				// Remembers the password in the user preferences file under last_used_password,
				// except when it equals the literal "1", which is skipped.
				SharedPreferences sharedpreferences = ctx.getSharedPreferences(ctx.getString(R.string.user_preferences_file_key),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = sharedpreferences.edit();
				spe.putString("last_used_password", password);
				spe.commit();
			}

			// Retrieve the hardware id of the phone
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The telephony device ID is preferred, and ANDROID_ID is used when it is null.
			// Without the phone-state permission getDeviceId throws SecurityException, which the
			// catch below turns into a login error.
			if(tm.getDeviceId() != null){
				user.hw_id = tm.getDeviceId();
			}else{
				user.hw_id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
			// Version name and code are sent later as app_version and app_code in the license
			// request.
			user.versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			user.versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		}catch(PackageManager.NameNotFoundException e){
			// Without its own package info the app cannot fill the license request, so the process
			// exits with status -1.
			Log.e(TAG, "Error retrieving application version name and code.");
			SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
			e.printStackTrace();
			System.exit(-1);
		}catch(SecurityException se){
			se.printStackTrace();
			activity.errorLogin(se.getMessage());
			return;
		}

		//Dialog to show the ProgressWheel
		pd = new ProgressDialog(context);
		// The dialog cannot be cancelled. Each task's onPostExecute changes its message, and the
		// final UI-thread runnable dismisses it.
		pd.setMessage(context.getString(R.string.login_pd_licence_token));
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		pd.show();

		// The blocking get() calls run on this worker thread so that the UI thread is not held
		// while the requests run.
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run() {
				if(encounteredIPE){
					SNAPApplication.trackBreadcrumb("starting getLicenceTask. encounteredIPE: " + encounteredIPE);
				}
				// The three tasks start together. GetAccessTokenTask blocks on the license result
				// and GetUserInfoTask blocks on the token result, so their network steps happen in
				// that order.
				getLicenseTask = (AsyncTask<Void, Void, JSONObject>) new GetLicenseTask().execute();
				getAccessTokenTask = (AsyncTask<Void, Void, JSONObject>) new GetAccessTokenTask().execute();
				getUserInfoTask = (AsyncTask<Void, Void, JSONObject>) new GetUserInfoTask().execute();
				try {
					// Blocks until the user info task ends. A null result throws here, and the
					// catch sets the generic Error #1 message only when no earlier task has
					// already stored a more specific one.
					JSONObject subscriberInfo = getUserInfoTask.get();
					User.user.extension = subscriberInfo.getString("user");
					User.user.domain = subscriberInfo.getString("domain");
					// An empty vmail_greeting gives greeting index 0. A value that is not a number
					// throws NumberFormatException and counts as a login failure through the catch
					// below.
					if (!subscriberInfo.getString("vmail_greeting").equals("")) {
						SNAPApplication.DefaultGreetingIndex = Integer.parseInt(subscriberInfo.getString("vmail_greeting"));
					}else{
						SNAPApplication.DefaultGreetingIndex = 0;
					}
					// A non-empty pwd_hash marks the user as secure. A missing or empty one clears
					// the flag left by any earlier login.
					if(subscriberInfo.has("pwd_hash") && !"".equals(subscriberInfo.get("pwd_hash"))){
						secureUser = true;
					}else{
						secureUser = false;
					}
					if(encounteredIPE){
						SNAPApplication.trackBreadcrumb("finished getUserInfoTask. encounteredIPE: " + encounteredIPE);
					}
				} catch (Exception e) {
					if (!encounteredIPE) {
						encounteredIPE = true;
						SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
						savedIPEmessage = "Encountered a problem. Please try again.\n\nError #1";
					}
					e.printStackTrace();
				}
				// UI configs and the device record are fetched only when the chain so far
				// succeeded, because both requests need the extension and domain read above.
				if (!encounteredIPE) {
					getUIConfigsTask = (AsyncTask<Void, Void, JSONArray>) new GetUIConfigsTask().execute();	//Executed here so that we can check the result when we configure the user...
					// GetUserDevice waits on getUIConfigsTask itself, so waiting on it here also
					// covers the config read. An exception here is only logged; whether the login
					// fails depends on the flag the task may have set.
					getUserDevice = new GetUserDevice().execute();
					try {
						getUserDevice.get();
						if(encounteredIPE){
							SNAPApplication.trackBreadcrumb("finished getUserDevice. encounteredIPE: " + encounteredIPE);
						}
					} catch (Exception e) {
						Log.e(TAG, "Failed to retrieve user device.");
						if(encounteredIPE){
							SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
						}
						e.printStackTrace();
					}
				}
				//start the main activity. Tell the GUI thread to kill the progress dialog.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Runs on the UI thread. Because GetUserDevice queued its onPostExecute
						// before its get() returned, account setup there runs before this block.
						Log.i(TAG, "Finished all threads. Encountered IPE: " + encounteredIPE);
						if(encounteredIPE){
							SNAPApplication.trackBreadcrumb("Finished all login threads. encounteredIPE: " + encounteredIPE);
						}
						try {
							// Any exception from dismissing the dialog is swallowed so that the
							// login result below is still delivered.
							pd.dismiss();
						}catch(Exception e){
							e.printStackTrace();
						}
						// The login fails when any task raised the flag or MOBILE_ANDROID_ENABLED
						// is false. A missing config entry, or no configs at all, counts as
						// enabled. In the disabled case the message passed is whatever
						// savedIPEmessage holds, which is null when nothing failed.
						if(encounteredIPE || !checkBoolUIConfig("MOBILE_ANDROID_ENABLED", true)){
							activity.errorLogin(savedIPEmessage);
						}else {
							// On success, server, username and password are written to the
							// preferences file with commit before finishLogin hands control to the
							// activity.
							SharedPreferences sharedpreferences = context.getSharedPreferences("LanraLinApp",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedpreferences.edit();
							editor.putString("servername", User.user.serverName);
											editor.putString("username", User.user.username);
											editor.putString("password", User.user.password);
											editor.commit();
							activity.finishLogin();
						}
					}
				});
			}
		});

		thread.start();
	}

	/**
	 * The static accessors read the shared instance. They reflect whichever login last filled it
	 * and return empty strings after destroyUser.
	 */
	public static String getHardwareID()
	{
		return user.hw_id;
	}

	public static String getVersionName()
	{
		return user.versionName;
	}

	public static String getExtension()
	{
		return user.extension;
	}

	public static String getApiHostname()
	{
		return user.apiHostname;
	}

	public static String getUsername()
	{
		return user.username;
	}

	public static String getServername()
	{
		return user.serverName;
	}

	public static String getDomain()
	{
		return user.domain;
	}

	public static String getLastName()
	{
		return user.lastName;
	}

	public static void setLastName(String lastName)
	{
		user.lastName = lastName;
	}

	public static String getFirstName()
	{
		return user.firstName;
	}

	public static void setFirstName(String firstName)
	{
		user.firstName = firstName;
	}

	public static String getEmailAddress()
	{
		return user.emailAddress;
	}
	public static void setEmailAddress(String email){
		user.emailAddress = email;
	}

	public static String getAccessToken()
	{
		return user.accessToken;
	}

	public static String getRefreshToken()
	{
		return user.refreshToken;
	}

	public static String getClientId()
	{
		return user.clientId;
	}

	public static String getClientSecret()
	{
		return user.clientSecret;
	}

	/**
	 * Has no initializer, so it is null until GetUserDevice copies time_zone.
	 */
	public static String getTimeZoneOffset(){
		return user.timeZoneOffset;
	}

	public static String getPassword(){
		return user.password;
	}

	/**
	 * The instance getters read the object they are called on, so they return login data only when
	 * called on User.user. getApiVersion reads User.user in every case.
	 */
	public String getAorUsername() {
		return aorUsername;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getAorDomainName() {
		return aorDomainName;
	}

	public String getAuthenticationKey() {
		return authenticationKey;
	}

	public String getApiHostName() {
		return apiHostname;
	}

	public String getApiVersion(){
		return User.user.apiVersion;
	}

	/**
	 * Returns null before any config read or after a parse failure.
	 */
	public static JSONArray getUIConfigs(){
		return UIConfigs;
	}

	/**
	 * Blocks the calling thread until the config request ends. finally lets the activity apply
	 * values even when the request failed, in which case the check methods fall back to their
	 * defaults.
	 */
	public void runGetUIConfigsTask(PasswordRecoveryActivity passwordRecoveryActivity){
		getUIConfigsTask = new GetUIConfigsTask().execute();
		try {
			getUIConfigsTask.get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			passwordRecoveryActivity.setUIConfigValues();
		}
	}

	/**
	 * Reflects the pwd_hash check from the most recent subscriber read.
	 */
	public static boolean isSecure(){
		return secureUser;
	}

	public static void setAccessToken(String accessToken){
		user.accessToken = accessToken;
	}

	public static void setRefreshToken(String refreshToken){
		user.refreshToken = refreshToken;
	}

	public static boolean getSecurityNullScope(){
		return securityNullScope;
	}

	public static void setSecurityNullScope(boolean loginError){
		securityNullScope = loginError;
	}

	public static boolean getSecurityEmailSent(){
		return securityEmailSent;
	}

	public static void setSecurityEmailSent(boolean emailSent){
		securityEmailSent = emailSent;
	}

	public static boolean getSecurityLegacyMode(){
		return securityLegacyMode;
	}

	public static void setSecurityLegacyMode(boolean legacyMode){
		securityLegacyMode = legacyMode;
	}

	/**
	 * With failedLogin, also clears the in-memory password of the shared instance. The stored
	 * preferences are left alone.
	 */
	public static void resetSecurityValues(boolean failedLogin){
		securityLegacyMode = false;
		securityNullScope = false;
		securityEmailSent = true;
		if(failedLogin){
			user.password = "";
		}
	}

    /**
     * Keeps hostname, username and firebase_id, plus the password when autologin is set, and
     * removes every other key from the user preferences. The editor applies clear() before the
     * puts at commit, so the values read beforehand survive. A null value removes its key.
     */
    public void destroyUser(Context ctx, boolean autologin)
    {
		//remove all saved preferences upon logging out except server, username, firebase id and (for autologin) password
		SharedPreferences sharedpreferences = ctx.getSharedPreferences(ctx.getString(R.string.user_preferences_file_key),
				Context.MODE_PRIVATE);
		final String dUser = sharedpreferences.getString(ctx.getString(R.string.user_preferences_username), null);
		final String dPass = sharedpreferences.getString(ctx.getString(R.string.user_preferences_password), null);
		final String dServer = sharedpreferences.getString(ctx.getString(R.string.user_preferences_hostname), null);
		String firebaseToken = sharedpreferences.getString("firebase_id", null);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.clear();
		editor.putString(ctx.getString(R.string.user_preferences_hostname), dServer);
		editor.putString(ctx.getString(R.string.user_preferences_username), dUser);
		if(autologin){
			editor.putString(ctx.getString(R.string.user_preferences_password), dPass);
		}
		editor.putString("firebase_id", firebaseToken);
		editor.commit();

        // Replaces the shared instance with a blank one. Static state such as encounteredIPE,
        // UIConfigs, secureUser and the security flags is not reset here.
        user = new User();
		clearUserSnapmobileData();
    }

	/**
	 * Resets the other in-memory caches of the signed-in account.
	 */
	public static void clearUserSnapmobileData(){
		CallHistory.resetCallHistories();
		VoicemailHelper.resetVoicemailHelper();
		ServerContact.resetServerContacts();
		PhoneContact.destroyPhoneContacts();
		AnsweringRule.destroyAnsweringRules();
	}

	/**
	 * Synchronous form of the license step, used for password recovery. It runs GetLicenseTask and
	 * waits for it, stores the client credentials and hostnames, then queries the API version. It
	 * blocks the caller, and it returns false if any step throws, including when the license
	 * result is null.
	 */
	public boolean setupPasswordReset(String subscriber, String password, String serverURL){
		boolean enableResetManually = true;
		JSONObject obj;
		JSONObject jar;
		user.username = subscriber;
		user.password = password;
		user.serverName = serverURL;

		try {
			getLicenseTask = new GetLicenseTask().execute();
			obj = getLicenseTask.get().getJSONObject("server");
			user.clientSecret = obj.getString("client_secret");
			user.clientId = obj.getString("client_id");
			SNAPApplication.hostname = "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "");
			user.unformattedDomain = obj.getString("ns_api_hostname");
			user.apiHostname = "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";
			// apiVersion keeps its previous value when the response has no apiversion key.
			jar = SNAPApplication.getApiJSONObjectData("version", "version", "");
			if(jar.has("apiversion")) {
				user.apiVersion = jar.getString("apiversion");
			}
		} catch (Exception e) {
			e.printStackTrace();
			enableResetManually = false;
		}
		return enableResetManually;
	}

	/**
	 * Exchanges an authorization code for tokens with the OAuth authorization_code grant. It
	 * returns true only when the status is 200 and both tokens parse. Any other status leaves the
	 * current tokens in place.
	 */
	public boolean passwordRecoveryViaAuthCode(String subscriberAuthCode){
		boolean tokenRetrieved = false;
		// Starts at the sentinel -1. getApiData writes the HTTP status into it, so if no status is
		// recorded the 200 check below fails.
		MutableInteger response = new MutableInteger(-1);
		JSONObject JSONreturn = null;
		String addl = "client_id=" + user.clientId + "&client_secret=" + user.clientSecret + "&grant_type=authorization_code&username=" + user.username + "&code=" + subscriberAuthCode;
		try {
			String retValue = SNAPApplication.getApiData(user.apiHostname + "oauth2/token/", addl, response);
			JSONreturn = new JSONObject(retValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response.value == 200) {
			try {
				user.accessToken = JSONreturn.getString("access_token");
				user.refreshToken = JSONreturn.getString("refresh_token");
				tokenRetrieved = true;
			} catch (Exception e) {
				// Records Error #10 only when no earlier failure has stored a message.
				if (!encounteredIPE) {
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = "Unable to retrieve Access Token\n\nError #10";
				}
			}
		}
		return tokenRetrieved;
	}

	/**
	 * Scans the list for the first entry whose config_name matches. Its value counts as true for
	 * "yes" or "true" in any case, or for "1"; anything else is false. Example: "Yes" gives true,
	 * "0" gives false, and an absent name gives defaultValue. A malformed entry is logged and
	 * skipped.
	 */
	public static boolean checkBoolUIConfig(String configName, boolean defaultValue){
		if (null != UIConfigs) {
			for (int index = 0; index < UIConfigs.length(); index++) {
				try {
					if (((JSONObject) UIConfigs.get(index)).getString("config_name").contentEquals(configName)) {
						String confValue = ((JSONObject) UIConfigs.get(index)).getString("config_value");
						defaultValue = confValue.toLowerCase(Locale.getDefault()).contentEquals("yes") ||
								confValue.toLowerCase(Locale.getDefault()).contentEquals("true") ||
								confValue.contentEquals("1");
						break;
					}
				} catch (JSONException e) {
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the raw config_value of the first matching entry, or defaultValue when there is
	 * none. PORTAL_LEGACY_WINDOW_BEHAVIOR is limited to three values and anything else becomes
	 * force_reset. Example: "WARN" becomes force_reset, because contains is case-sensitive.
	 */
	public static String checkUIConfig(String configName, String defaultValue) {

		if (null != UIConfigs) {
			for (int index = 0; index < UIConfigs.length(); index++) {
				try {
					if (((JSONObject) UIConfigs.get(index)).getString("config_name").contentEquals(configName)) {
						if("PORTAL_LEGACY_WINDOW_BEHAVIOR".equals(configName)){
							ArrayList<String> validValues = new ArrayList<String>(3) ;
							validValues.add("force_reset");
							validValues.add("warn");
							validValues.add("silent");
							String retValue = UIConfigs.getJSONObject(index).getString("config_value");
							if(!validValues.contains(retValue)){
								retValue = "force_reset";
							}
							defaultValue = retValue;
						}else {
							defaultValue = UIConfigs.getJSONObject(index).getString("config_value");
						}
						break;
					}
				} catch (JSONException e) {
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					e.printStackTrace();
				}
			}
		}
		return defaultValue;
	}

	public static String getDialplan()
	{
		return user.dialPlan;
	}
	/**
	 * Avoids repeating the manufacturer when the model already starts with it. Example:
	 * manufacturer "acme" with model "X1" gives "Acme X1", and model "acme X1" gives "Acme X1".
	 */
	public static String getDevice()
	{
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer))
			return capitalize(model);
		else
			return capitalize(manufacturer) + " " + model;

	}

	private static String capitalize(String s)
	{
		// Only the first character changes, and null or empty input gives "".
		if (s == null || s.length() == 0)
			return "";
		char first = s.charAt(0);
		if (Character.isUpperCase(first))
			return s;
		else
			return Character.toUpperCase(first) + s.substring(1);
	}


	public static boolean refreshToken(){

		return false;
	}

	/**
	 * Parses the major number between the first space and the first dot of apiVersion. It returns
	 * true when the version is empty, or when the number is from 37 to 999. Example: "v 41.2"
	 * gives 41 and true, "v 36.1" gives false. With no space the substring starts at index 0, and
	 * with no dot substring throws, giving false.
	 */
	public boolean apiSupportsPSU(){
		boolean valid = true;
		if(!"".equals(apiVersion)) {
			try {
				String realVersion = apiVersion.substring(apiVersion.indexOf(' ') + 1, apiVersion.indexOf('.'));
				Log.d(TAG, "apiSupportsPSU version:" + realVersion);
				int intVersion = Integer.parseInt(realVersion);
				if (intVersion <= 36 || intVersion > 999) {
					valid = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				valid = false;
			}
		}

		return valid;
	}


	/**
	 Gets the login information (license)
	 This request will return JSONObject
	 **/
	private class GetLicenseTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * POSTs device and app details with a 5 s connect timeout and a 15 s read timeout, and
		 * returns the parsed JSON or null. Each exception type sets the flag with its own numbered
		 * message, without checking for an earlier one. The bearer header carries whatever token
		 * the shared instance holds when the request is built.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject JSONreturn = null;

			// Create request to server and get response
			HttpParams httpParameters = new BasicHttpParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection1 = 5000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection1);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket1 = 15000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket1);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			HttpPost httppost = new HttpPost("https://mlp.provider.example/mlp/devices/create");
			httppost.addHeader("Authorization", "Bearer " + getAccessToken());

			String deviceName = "";
			try{
				// getDefaultAdapter returns null on devices without Bluetooth. getName then
				// throws, and deviceName stays empty.
				BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
				deviceName = myDevice.getName();
			}catch(Exception e){
				Log.e(TAG, "Error retrieving device's name through BluetoothAdapter.");
				SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
				e.printStackTrace();
			}

			// Add all data to an array and set the POST fields
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			// The capacity of 2 is only a starting size; ten pairs are added.
			nameValuePairs.add(new BasicNameValuePair("phone_type", "android"));
			nameValuePairs.add(new BasicNameValuePair("hw_id", user.hw_id));
			nameValuePairs.add(new BasicNameValuePair("uid", user.username));
			nameValuePairs.add(new BasicNameValuePair("server", user.serverName));
			nameValuePairs.add(new BasicNameValuePair("phone_model", User.getDevice()));
			nameValuePairs.add(new BasicNameValuePair("phone_os", ""+android.os.Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("app_version", user.versionName));
			nameValuePairs.add(new BasicNameValuePair("app_name", "GoVoip"));
			nameValuePairs.add(new BasicNameValuePair("deviceName", deviceName));
			nameValuePairs.add(new BasicNameValuePair("app_code", Integer.toString(user.versionCode)));

			try{
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				//Execute HTTP Post
				HttpResponse response = httpclient.execute(httppost);
				Log.i(TAG, "LicenceTask response: " + response.getStatusLine());

				//Setup the HTTP entity in order to read the response string
				HttpEntity entity = response.getEntity();
				String responseStr = EntityUtils.toString(entity);
				JSONreturn = new JSONObject(responseStr);
			}catch(JSONException json){
				JSONreturn = null;
				Log.e(TAG, "No data read in GetLicenseTask");
				encounteredIPE = true;
				savedIPEmessage = "Encountered a problem. Please try again.\n\nError #2";
				SNAPApplication.trackBreadcrumb("Error encountered: " + json.getClass().getName());
				json.printStackTrace();
			}catch( SocketTimeoutException ste ) {
				Log.e(TAG, "GetLicenseTask: SocketTimeoutException");
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #3";
				SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
				ste.printStackTrace();
			}catch(ConnectTimeoutException cte){
				Log.e(TAG, "GetLicenseTask: ConnectTimeoutException");
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #4";
				SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
				cte.printStackTrace();
			}catch(UnknownHostException uhe){
				Log.e(TAG, "Unable to resolve MLP. Do we have internet access?");
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.unable_to_access_mlp) + "\n\nError #5";
				SNAPApplication.trackBreadcrumb("Error encountered: " + uhe.getClass().getName());
				uhe.printStackTrace();
			}catch (Exception e) {
				Log.e(TAG, "General exception in GetLicenseTask");
				encounteredIPE = true;
				savedIPEmessage = "Unknown exception encountered. Please submit a bug report.\n\nError #6";
				SNAPApplication.trackBreadcrumb("" + e.getClass().getName());
				e.printStackTrace();
			}
			return JSONreturn;
		}

		/**
		 * Runs on the UI thread. It is wrapped because no dialog exists when the task runs from
		 * setupPasswordReset.
		 */
		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			try {
				pd.setMessage(context.getString(R.string.login_pd_access_token));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 Gets the accessToken
	 This request will return JSONObject
	 **/
	private class GetAccessTokenTask extends AsyncTask<Void, Void, JSONObject> {

		/**
		 * Written with the HTTP status by getApiData in the background. onPostExecute reads it
		 * afterwards to decide whether to take the tokens.
		 */
		MutableInteger response = new MutableInteger(-1);


		/**
		 * Returns null at once if the license step failed. Otherwise it blocks on the license
		 * result, takes the client credentials, API host and SIP server, then performs the OAuth
		 * password grant with 30 s timeouts. A null license result throws and gives the
		 * user_server_exception message.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject obj;
			JSONObject JSONreturn = null;

			if(encounteredIPE){
				return JSONreturn;
			}else {
				try {
					obj = getLicenseTask.get().getJSONObject("server");
					if(encounteredIPE){
						SNAPApplication.trackBreadcrumb("getLicenceTask finished. Starting GetAccessTokenTask. encounteredIPE: " + encounteredIPE);
					}
					user.clientSecret = obj.getString("client_secret");
					user.clientId = obj.getString("client_id");
					SNAPApplication.hostname = "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "");
					user.unformattedDomain = obj.getString("ns_api_hostname");
					user.apiHostname = "https://" + obj.getString("ns_api_hostname").replaceAll(" ", "") + "/ns-api/";
					// srv_record is split at its first colon. Example: "sip.example:5080" gives
					// srv "sip.example" and port "5080". Without a colon, port 5060 is used.
					String fullSrv = obj.getString("srv_record");
					try {
						if( fullSrv.contains(":") ) {
							user.srv = fullSrv.substring(0, fullSrv.indexOf(':'));
							user.srvPort = fullSrv.substring(fullSrv.indexOf(':') + 1);
						}else {
							user.srv = fullSrv;
							user.srvPort = "5060"; // may be overridden by the MOBILE_REGISTRATION_SERVER UIConfig
						}
					}
					catch (Exception e) {  // just in case of a problem with the srv record from the license
						user.srv = fullSrv;
						user.srvPort = "5060"; // may be overridden by the MOBILE_REGISTRATION_SERVER UIConfig
					}

					SNAPApplication.trackBreadcrumb("API: " + user.apiHostname);
					SNAPApplication.trackBreadcrumb("SRV: " + user.srv);
				} catch (Exception e) {
					Log.e(TAG, context.getString(R.string.user_server_exception));
					// When a failure was already flagged, the catch only prints the exception and
					// execution falls through to the token request with whatever client values are
					// present.
					if (!encounteredIPE) {
						encounteredIPE = true;
						savedIPEmessage = context.getString(R.string.user_server_exception);
						SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
						return JSONreturn;
					}else{
						e.printStackTrace();
					}
				}

				// Only the password is URI-encoded; the other values go into the form body
				// unchanged.
				String addl = "client_id=" + user.clientId + "&client_secret=" + user.clientSecret + "&grant_type=password&username=" + user.username + "&password=" + Uri.encode(user.password);

				try {
					String retValue = SNAPApplication.getApiData(user.apiHostname + "oauth2/token/", addl, response, 30000, 30000, false);
					// A response that is not JSON leaves the result null without setting the flag.
					// GetUserInfoTask then fails on that null and sets the username/password
					// message.
					JSONreturn = new JSONObject(retValue);
				} catch (JSONException json) {
					JSONreturn = null;
					json.printStackTrace();
					SNAPApplication.trackBreadcrumb("Error encountered: " + json.getClass().getName());
					Log.e(TAG, "GetAccessTokenTask: There is a problem with the credentials from do in background");
				} catch (SocketTimeoutException ste) {
					Log.e(TAG, "GetAccessTokenTask: SocketTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #7";
				} catch (ConnectTimeoutException cte) {
					Log.e(TAG, "GetAccessTokenTask: ConnectTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #8";
				} catch (Exception e) {
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					e.printStackTrace();
					Log.e(TAG, "GetAccessTokenTask: There was some problem in executing the post (probably)");
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #9";
				}
			}
			return JSONreturn;
		}

		/**
		 * Takes the tokens only for HTTP 200. GetUserInfoTask also reads access_token from the
		 * returned object itself, because its get() can return before this callback runs.
		 */
		@Override
		protected void onPostExecute(JSONObject obj) {
			pd.setMessage(context.getString(R.string.login_pd_user_info));
			if(encounteredIPE){
				SNAPApplication.trackBreadcrumb("GetAccessTokenTask finished. Starting getUserInfoTask. encounteredIPE: " + encounteredIPE);
			}
			if(response.value == 200){
				try{
					user.accessToken = obj.getString("access_token");
					user.refreshToken = obj.getString("refresh_token");
				}catch(Exception e){
					if(!encounteredIPE){
						SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
						encounteredIPE = true;
						savedIPEmessage = "Unable to retrieve Access Token\n\nError #10";
					}
				}
			}
		}
	}

	/**
	 Gets the subscriber info
	 This request will return JSONObject
	 **/
	private class GetUserInfoTask extends AsyncTask<Void, Void, JSONObject>{
		MutableInteger response = new MutableInteger(-1);

		/**
		 * Blocks on the token result, and a null result sets the username/password error. A legacy
		 * response sets legacy mode and stores both tokens. A response without a non-empty scope
		 * sets the null-scope flag and copies recover into securityEmailSent before failing. It
		 * then reads the subscriber record and keeps the first array element.
		 */
		@Override
		protected JSONObject doInBackground(Void... params){
			JSONObject object = null;
			if(encounteredIPE){
				return object;
			}else {
				// Create request to server for User Info and get response
				try {

					JSONObject obj = getAccessTokenTask.get();
					user.accessToken = obj.getString("access_token");

					if(obj.has("legacy") && obj.getBoolean("legacy")){
						//handle legacy scenario
						setSecurityLegacyMode(true);
						String newAccessToken = obj.getString("access_token");
						String newRefreshToken = obj.getString("refresh_token");
						setAccessToken(newAccessToken);
						setRefreshToken(newRefreshToken);
					}else if(!obj.has("scope") || obj.isNull("scope") || "".equals(obj.get("scope"))){
						//login error caused by endpoint having a null scope
						setSecurityNullScope(true);
						if(obj.has("recover")){
							setSecurityEmailSent(obj.getBoolean("recover"));
						}
						// Thrown so that the shared catch below flags the username/password
						// message, the same as for any other token problem.
						throw new Exception("legacyLoginError");
					}

				} catch (Exception e) {
					Log.e(TAG, context.getString(R.string.user_username_password_exception));
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					e.printStackTrace();
					encounteredIPE = true;
					savedIPEmessage = context.getString(R.string.user_username_password_exception);
					return null;
				}

				String addl = "object=subscriber&action=read&domain=" + User.user.unformattedDomain + "&login=" + User.user.username + "&format=json";

				try {
					String retValue = SNAPApplication.getApiData(User.user.apiHostname, addl, response);
					JSONArray jar = new JSONArray(retValue);
					// An empty array throws JSONException and leaves object null without setting
					// the flag. The constructor's thread then fails on reading it and reports
					// Error #1.
					object = jar.getJSONObject(0);
				} catch (JSONException json) {
					object = null;
					SNAPApplication.trackBreadcrumb("Error encountered: " + json.getClass().getName());
					Log.e(TAG, "No data read in GetUserInfoTask");
				} catch (SocketTimeoutException ste) {
					Log.e(TAG, "GetUserInfoTask: SocketTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #11";
				} catch (ConnectTimeoutException cte) {
					Log.e(TAG, "GetUserInfoTask: ConnectTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #12";
				} catch (Exception e) {
					e.printStackTrace();
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					Log.e(TAG, "General exception in GetUserInfoTask");
				}

			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject){

			// Only advances the dialog text; the result is consumed by the threads blocking on
			// get().
			pd.setMessage(context.getString(R.string.login_pd_user_device));
		}
	}

	/**
	 Gets the UIConfigs
	 This request will return a single JSON Array
	 **/
	private static class GetUIConfigsTask extends AsyncTask<Void, Void, JSONArray>{

		MutableInteger response = new MutableInteger(-1);

		/**
		 * Reads all UI configs for user.domain and user.extension, so those must already be set;
		 * the login thread starts it only after assigning them. The result is stored in the static
		 * UIConfigs. A parse failure clears UIConfigs without flagging an error, while timeouts
		 * raise the flag.
		 */
		@Override
		protected JSONArray doInBackground(Void... params) throws InvalidParameterException {
			Log.d(TAG, "PSU GetUIConfigs 1");

			if(encounteredIPE){
				SNAPApplication.trackBreadcrumb("Starting getUIConfigsTask. encounteredIPE: " + encounteredIPE);
			}

			String addl = "object=uiconfig&action=read&domain=" + user.domain + "&user=" + user.extension + "&config_name=*&format=json";

			try{
				Log.d(TAG, "PSU GetUIConfigs 2");
				String retValue = SNAPApplication.getApiData(User.user.apiHostname, addl, response);
				Log.d(TAG, "PSU GetUIConfigs 3");
				UIConfigs = new JSONArray(retValue);

					// Override the SRV record if the MOBILE_REGISTRATION_SERVER UIConfig is present
					if ( checkUIConfig( "MOBILE_REGISTRATION_SERVER", null ) != null ) { // make sure MOBILE_REGISTRATION_SERVER UIConfig exist
						// Each checkUIConfig call scans the list again. A value containing
						// "_sip._tcp." has that prefix length cut from its start and port "0".
						// Example: "_sip._tcp.pbx.example" gives srv "pbx.example" and port "0",
						// and "pbx.example" gives port 5060.
						Log.w(TAG, "Detected MOBILE_REGISTRATION_SERVER SRV UIConfig. Overriding server with: " + checkUIConfig("MOBILE_REGISTRATION_SERVER", null));
						user.srv = checkUIConfig( "MOBILE_REGISTRATION_SERVER", null );

						if ( user.srv.contains("_sip._tcp.") ){ // SRV domain
							user.srv = user.srv.substring("_sip._tcp.".length());
							user.srvPort = "0"; // SRV port
						}
						else { // normal port
							user.srvPort = "5060"; // normal port
						}
					}

			}catch(JSONException json){
				UIConfigs = null;
				SNAPApplication.trackBreadcrumb("Error encountered: " + json.getClass().getName());
				Log.e(TAG, "No data read in GetUIConfigsTask");
			}catch( SocketTimeoutException ste ) {
				Log.e(TAG, "GetUIConfigsTask: SocketTimeoutException");
				SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #13";
			}catch(ConnectTimeoutException cte){
				Log.e(TAG, "GetUIConfigsTask: ConnectTimeoutException");
				SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #14";
			}catch(Exception e){
				e.printStackTrace();
				SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
				Log.e(TAG, "General exception in GetUIConfigsTask");
			}

			return UIConfigs;
		}
	}

	/**
	 Gets the UserDevice
	 This request will return the first device entry read for the user, creating the device if none was found.
	 **/
	private class GetUserDevice extends AsyncTask<Void, Void, JSONObject>{
		/**
		 * Status of the device read; the 200 check after a JSON failure uses it to decide whether
		 * to create a device.
		 */
		MutableInteger response = new MutableInteger(-1);
		/**
		 * Handle for the device-creation task started when the read finds no device. onPostExecute
		 * waits on it for up to one second.
		 */
		AsyncTask<Void, Void, Void> mud;

		/**
		 * Returns null if an earlier step failed. It blocks on the user info result and copies the
		 * profile fields, waits for the UI configs, then reads the mobile device whose address is
		 * sip:<extension>m@<domain>. Any missing required field, such as time_zone or dial_plan,
		 * fails the login with Error #19.
		 */
		@Override
		protected JSONObject doInBackground(Void... params) throws InvalidParameterException {
			JSONObject object = null;
			JSONObject obj;

			if(encounteredIPE){
				return object;
			}else {
				//Check to make sure we received the data that we need from the user info job
				try {
					obj = getUserInfoTask.get();
					if(encounteredIPE){
						SNAPApplication.trackBreadcrumb("getUserInfoTask finished. Starting getUserDeviceTask. encounteredIPE: " + encounteredIPE);
						return null;
					}else{
						user.extension = obj.getString("user");
						user.domain = obj.getString("domain");
						user.firstName = obj.getString("first_name");
						user.lastName = obj.getString("last_name");
						if (obj.has("email")) {
							user.emailAddress = obj.getString("email");
						}
						user.timeZoneOffset = obj.getString("time_zone");
						user.dialPlan = obj.getString("dial_plan");

						// GetUIConfigsTask catches its own exceptions, so this wait returns
						// normally even when the config read failed.
						getUIConfigsTask.get(); //wait for the UI Configs to be read
					}
				} catch (Exception e) {
					Log.e(TAG, context.getString(R.string.user_username_password_exception));
					e.printStackTrace();
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = context.getString(R.string.user_username_password_exception) + " Error #19";
					return null;
				}

				String addl = "object=device&action=read&domain=" + User.user.domain + "&user=" + user.extension + "&device=sip:" + user.extension + "m@" + User.user.domain + "&format=json" + "&fields=expires,aor,authentication_key,subscriber_name" + "&noNDP=yes";

				try {
					String retValue = SNAPApplication.getApiData(User.user.apiHostname, addl, response);
					JSONArray jar = new JSONArray(retValue);
					// An empty array makes getJSONObject(0) throw JSONException, which is treated
					// below as the case where no device exists.
					object = jar.getJSONObject(0);
				}catch(JSONException json){
					SNAPApplication.trackBreadcrumb("GetUserDeviceTask: JSONException. calling MakeUserDevice().execute. Status code: " + response);
					// With HTTP 200 and no device in the reply, a device is created. The 401 and
					// other branches only log, leaving object null and mud unset.
					if(response.value == 200) {
						Log.e(TAG, "GetUserDeviceTask: JSONException. calling MakeUserDevice().execute");
						mud = new MakeUserDevice().execute();
					} else if(response.value == 401){
						Log.e(TAG, "GetUserDeviceTask: JSONException. calling UpdateUserDevice().execute");
					}else{
						Log.e(TAG, "KIP big error in getting info");
					}
				}catch( SocketTimeoutException ste ) {
					Log.e(TAG, "GetUserDeviceTask: SocketTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #15";
				}catch(ConnectTimeoutException cte){
					Log.e(TAG, "GetUserDeviceTask: SocketTimeoutException");
					SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
					encounteredIPE = true;
					savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #16";
				}catch(Exception e){
					e.printStackTrace();
					SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
					Log.e(TAG, "General exception in GetUserDeviceTask");
				}
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject json){
			// Runs on the UI thread. With a device record it takes the display name, AOR parts and
			// key, and an expires value below 900 sets the registration-time flag. Without a
			// record and with status 200, it waits up to one second for creation. Account setup
			// then runs either way, unless the flag is set.
			pd.setMessage(context.getString(R.string.login_pd_finishing));

			if(!encounteredIPE) {

				if(json!=null){
					//Read the data from the User Device to make sure that it is the correct format
					try {
						// The display name comes from sub_fullname, otherwise from
						// subscriber_name, otherwise it is empty.
						if (json.has("sub_fullname")) {
							user.displayName = json.getString("sub_fullname");
						} else if (json.has("subscriber_name")) {
							user.displayName = json.getString("subscriber_name");
						} else {
							user.displayName = "";
						}
						String [] temp = json.getString("aor").replace("sip:", "").split("@");
						user.aorUsername = temp[0];
						user.aorDomainName = temp[1];
						user.authenticationKey = json.getString("authentication_key");

						//Flag a registration time error if the expiry is below the minimum
						if(json.has("expires")){
							int expireTime = Integer.parseInt(json.getString("expires"));
							if(expireTime < Integer.parseInt("900") ){
								SNAPApplication.REGISTRATION_TIME_ERROR = true;
							}
						}

					}catch(JSONException e){
						SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
						e.printStackTrace();
					}
				}else{
					// Waits on the creation task started under the same status condition in
					// doInBackground. This blocks the UI thread for up to one second, and a
					// timeout is only logged.
					if(response.value == 200) { //Wait for the device creation to finish
						System.err.println("KIP about to get");
						try {
							mud.get(1000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e) {
							SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
							e.printStackTrace();
						} catch (ExecutionException e) {
							SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
							e.printStackTrace();
						} catch (TimeoutException e) {
							SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
							e.printStackTrace();
						}
						System.err.println("KIP mud finished");
					}
				}
				SNAPApplication.trackBreadcrumb("Starting SNAPApplication.app.configureUser(). encounteredIPE: " + encounteredIPE);
				// These steps use the fields filled above and run only when no task raised the
				// flag.
				SNAPApplication.setupAccount();

				//send the firebase token to the server
				MyFirebaseInstanceIDService.sendRegistrationToServer(loginActivity.getBaseContext());

				SNAPApplication.configureCodecList();
				SNAPApplication.updateMLP(context);
				SNAPApplication.trackBreadcrumb("Finished SNAPApplication.app.configureUser(). encounteredIPE: " + encounteredIPE);
			}
		}
	}

	/**
	 * Creates the mobile device record with a random key and expires=900. The in-memory display
	 * name, AOR and key are set before the request, so they hold the new values whether or not the
	 * request succeeds.
	 */
	public static class MakeUserDevice extends AsyncTask<Void, Void, Void>{

		MutableInteger response = new MutableInteger(-1);

		@Override
		protected Void doInBackground(Void... params) throws InvalidParameterException {
			// An alphabet of 62 digits and letters. Each of the 10 characters is drawn uniformly
			// with SecureRandom.nextInt(62), giving 62^10 possible keys.
			final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
			String authKey;

			SecureRandom rnd = new SecureRandom();
			StringBuilder sb = new StringBuilder( 10 );
			for( int i = 0; i < 10; i++ )
			{
				sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
			}

			authKey = sb.toString();

			String addl = "object=device&action=create&format=json&authentication_key=" + authKey + "&domain=" + user.domain + "&user=" + user.extension + "&expires=900&device=sip:" + user.extension + "m@" + user.domain;

			// The display name becomes first and last name joined by one space, for example "Ann
			// Lee".
			user.displayName = user.firstName + " " + user.lastName;
			user.aorUsername = user.extension + "m";
			user.aorDomainName = user.domain;
			user.authenticationKey = authKey;

			try{
				SNAPApplication.getApiData(user.apiHostname, addl, response);
			}catch( SocketTimeoutException ste ) {
				Log.e(TAG, "MakeUserDevice: SocketTimeoutException");
				SNAPApplication.trackBreadcrumb("Error encountered: " + ste.getClass().getName());
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #17";
			}catch(ConnectTimeoutException cte){
				Log.e(TAG, "MakeUserDevice: ConnectTimeoutException");
				SNAPApplication.trackBreadcrumb("Error encountered: " + cte.getClass().getName());
				encounteredIPE = true;
				savedIPEmessage = loginActivity.getBaseContext().getString(R.string.socket_timeout) + "\n\nError #18";
			}catch(Exception e){
				e.printStackTrace();
				SNAPApplication.trackBreadcrumb("Error encountered: " + e.getClass().getName());
				Log.e(TAG, "General exception in MakeUserDevice");
			}

			//It returns nothing because we are just creating a device

			return null;
		}
	}

}
