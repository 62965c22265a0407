/*
 * Static helpers shared by the softphone app: authenticated HTTPS calls to a REST API under
 * hostname plus "/ns-api/", OAuth2 token refresh and storage, building the single SIP account
 * record from the logged-in User, greeting upload, pre-call capacity and connectivity checks, and
 * theme choice by colour brightness. Each API helper sends the current bearer token from User. On
 * a 401 with retry allowed, it calls refreshAccessToken, then updateAccessToken, and repeats
 * itself once with retry off, so a second 401 cannot loop. The static hostname must be set before
 * the object/action helpers or multipost run, since their URLs are built from it. A failed refresh
 * can send the user to LoginActivity, but only when no call is active and loggingIn is false.
 */
package com.lanralin.snapmobileandroid;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.instavoip.infosubsystem.InfoSubsystems;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;
import com.lanralin.instavoip.android.softphone.service.ConnectionMonitor;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.IVUtils;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;
import com.lanralin.snapmobileandroid.utilities.helpers.WavFormatHelper;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.info.SipAccountConfig;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.acra.ACRA;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SNAPApplication {

	private static final String TAG = "SNAPApplication";

	/**
	 * Account built by setupAccount. It is replaced on every setupAccount run that gets past the
	 * early return for an unchanged user.
	 */
	private static Account accountSettings;
	public static SNAPApplication app;

	/**
	 * Base URL prefix for the object/action calls and multipost. It is concatenated directly with
	 * "/ns-api/", so it should hold scheme and host with no trailing slash.
	 */
	public static String hostname;

	private LinkedList<SipAccountConfig> accountConfigs;
	public SipAccountConfig accountConfig;

	public static final String SIP_EXPIRE_TIME = "900"; // 15 min

	public static final int mNotificationId = 5201;

	public static final String OAuth2URLPath = "/ns-api/";
	/**
	 * Appended straight to the API host name in refreshAccessToken, with no leading slash, so the
	 * stored host name must supply the separator.
	 */
	public static final String OAuth2TokenURLPath = "oauth2/token/";

	/**
	 * Starts true. While it stays true, a failed token refresh logs the failure but does not
	 * redirect to the login screen.
	 */
	public static boolean loggingIn = true;
	public static boolean ACCOUNT_ERROR = false;
	public static boolean voicemailSpeakerphone = false;
	public static int DefaultGreetingIndex = 0;

	public static boolean REGISTRATION_TIME_ERROR = false;

	public static String countryCode = "";

	/**
	 * Process-wide counter. incrementAndGet is atomic, so breadcrumbs logged from different
	 * threads in the same millisecond still get distinct keys.
	 */
	private static final AtomicInteger breadcrumbCount = new AtomicInteger();

	/**
	 * Loading the Jni library
	 */
	static {
		// Runs once, when the class is first initialized, and loads two native libraries in this
		// order. If either is missing, the UnsatisfiedLinkError fails class initialization, and
		// later uses of SNAPApplication throw NoClassDefFoundError.
		System.loadLibrary("FusionUtils");
		System.loadLibrary("InstaVoIP");
	}

	/**
	 * Log a breadcrumb along the way during program run. Exclude personal data.
	 *
	 * @param statement Breadcrumb text.
	 */
	public static void trackBreadcrumb(String statement) {
		try {
			// The key is the current millisecond and a running count, so breadcrumbs logged in the
			// same millisecond keep their own keys. Reporter errors are swallowed so tracking never
			// breaks the caller.
			ACRA.getErrorReporter().putCustomData("Event at " + System.currentTimeMillis() + " #" + breadcrumbCount.incrementAndGet(), statement);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Convenience overload with 30-second read and connect timeouts and one retry on 401 enabled.
	 */
	public static String getApiData(String oauth_api_url, String parameters, MutableInteger response) throws IOException {
		return getApiData(oauth_api_url, parameters, response, 30000, 30000, true);
	}

	/**
	 * Retrieves data from a given oauth_api_url.
	 * @param oauth_api_url The URL of the API to access.
	 * @param parameters The query parameters of this request.
	 * @param response MutableInteger that stores the response code returned from this request.
	 * @param readTimeout The read timeout for this request, in ms.
	 * @param connectTimeout The connect timeout for this request, in ms.
	 * @param repeat Whether to refresh the access token and retry once on a 401 response.
	 * @return String of the response body.
	 * @throws IOException if connection causes an IO error.
     */
	public static String getApiData(String oauth_api_url, String parameters, MutableInteger response, int readTimeout, int connectTimeout, boolean repeat) throws IOException {

		// Only spaces in parameters are encoded; every other character is sent as given, so
		// callers must pre-encode values. For example, "a=1 2" becomes "?a=1%202". A null
		// parameters string throws NullPointerException.
		URL url = new URL(oauth_api_url + "?" + parameters.replace(" ", "%20"));

		// The cast needs an https URL: a plain http URL yields a connection that is not an
		// HttpsURLConnection, and the cast throws ClassCastException.
		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

		try {
			// Null key and trust managers make the TLS context use the platform defaults. If setup
			// fails, the error is only printed and the connection keeps its default socket
			// factory.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// The token is read at call time. After updateAccessToken stores a new one in User, the
		// recursive retry picks it up here.
		conn.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
		conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
		conn.setRequestProperty("Accept", "*/*");
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);
		conn.setDoInput(true);
		// No body is ever written, so the POST goes out with an empty body and all data travels in
		// the query string.
		conn.setDoOutput(true);
		// Starts the query
		conn.setRequestMethod("POST");

		conn.connect();

		// The status is stored in the caller's MutableInteger, so the caller can see it even when
		// the returned text is an error body. A retry overwrites it with the retry's own code.
		response.value = conn.getResponseCode();
		InputStream is;
		// Only exactly 200 reads the normal stream. Every other code, including other 2xx codes,
		// reads the error stream.
		if (response.value == 200) {
			is = conn.getInputStream();
		} else {
			is = conn.getErrorStream();
		}

		// Convert the InputStream into a string
		String result = new String();
		// Read errors are printed and swallowed, and whatever was read before the failure is
		// returned.
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;

			// readLine strips line terminators, so a multi-line body comes back as one joined
			// string. That is harmless for JSON.
			while ((inputLine = in.readLine()) != null)
				result += inputLine;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The stream is closed and the connection dropped before any retry, so the retry opens
			// a fresh connection.
			is.close();
			conn.disconnect();
		}

		// Recursing with repeat=false caps the work at two requests. If the refresh fails,
		// updateAccessToken(null) returns false, the 401 body is returned, and response.value
		// stays 401.
		if (response.value == 401 && repeat) {
			// access token expired, get a new one and re-run
			if (updateAccessToken(refreshAccessToken())) {
				result = getApiData(oauth_api_url, parameters, response, readTimeout, connectTimeout, false);
			}
		}

		return result;
	}

	/**
	 * Overload with the one-time 401 retry enabled.
	 */
	public static JSONArray getApiData(String object, String action, String addl) {
		return getApiData(object, action, addl, true);
	}

	/**
	 * Retrieves API data based on query parameters.
	 * @param object Object type.
	 * @param action Action type.
	 * @param addl Additional properties.
	 * @return JSONArray of results, parsed from JSON data.
	 */
	public static JSONArray getApiData(String object, String action, String addl, boolean repeat) {
		// Example: object "subscriber", action "read" and addl "uid=1" give hostname +
		// "/ns-api/?format=json&object=subscriber&action=read&uid=1". None of the pieces are
		// URL-encoded here.
		String oauth_api_url = hostname + OAuth2URLPath;
		String complete_url = oauth_api_url + "?format=json" + "&object=" + object + "&action=" + action + "&" + addl;

		// -1 is a sentinel. If an exception fires before a status is read, it stays -1, so no
		// retry happens and null is returned.
		int userInfoResponse = -1;
		JSONArray JSONreturn = null;

		try {
			URL url = new URL(complete_url);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");
			// Shorter read timeout (5 s) than the 30-second default of the URL-based getApiData.
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Starts the query
			conn.setRequestMethod("POST");

			conn.connect();

			userInfoResponse = conn.getResponseCode();
			InputStream is;
			if (userInfoResponse == 200) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
			}

			String result = "";

			// Convert the InputStream into a string
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				result += inputLine;

			// An empty body yields null. A non-empty body that is not a JSON array throws
			// JSONException, which is caught and leaves null. The status was already recorded, so
			// a 401 still triggers the retry below.
			if (!"".equals(result)) {
				JSONreturn = new JSONArray(result);
			} else {
				JSONreturn = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Same single-retry logic as the URL-based overload: refresh the token, then repeat once
		// with retry disabled.
		if (userInfoResponse == 401 && repeat) {
			// access token expired, get a new one and re-run
			if (updateAccessToken(refreshAccessToken())) {
				JSONreturn = getApiData(object, action, addl, false);
			}
		}

		return JSONreturn;
	}


	/**
	 * Overload with the one-time 401 retry enabled.
	 */
	public static JSONObject getApiJSONObjectData(String object, String action, String addl) {
		return getApiJSONObjectData(object, action, addl, true);
	}

	/**
	 * Same request flow as the JSONArray variant, but it parses the body as a JSONObject. Any
	 * parse failure, including an empty body, leaves null.
	 */
	public static JSONObject getApiJSONObjectData(String object, String action, String addl, boolean repeat) {
		String oauth_api_url = hostname + OAuth2URLPath;
		String complete_url = oauth_api_url + "?format=json" + "&object=" + object + "&action=" + action + "&" + addl;
		// Logs the full request URL, including addl, at debug level.
		Log.d(TAG,complete_url);

		int userInfoResponse = -1;
		JSONObject JSONreturn = null;

		try {
			URL url = new URL(complete_url);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			conn.setSSLSocketFactory(sc.getSocketFactory());
			conn.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Starts the query
			conn.setRequestMethod("POST");

			conn.connect();

			userInfoResponse = conn.getResponseCode();
			InputStream is;
			if (userInfoResponse == 200) {
				is = conn.getInputStream();
			} else {
				is = conn.getErrorStream();
			}

			String result = "";

			// Convert the InputStream into a string
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;

			while ((inputLine = in.readLine()) != null)
				result += inputLine;

			// No empty-body check here: "" throws JSONException, which is caught, so the method
			// returns null.
			JSONreturn = new JSONObject(result);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// On 401 with retry allowed, refresh the token and repeat once with retry off.
		if (userInfoResponse == 401 && repeat) {
			// access token expired, get a new one and re-run
			if (updateAccessToken(refreshAccessToken())) {
				JSONreturn = getApiJSONObjectData(object, action, addl, false);
			}
		}

		return JSONreturn;
	}

	/**
	 * Compares the given Int Color (includes alpha)
	 * with the standard White or Black and returns true if
	 * Black is the better choice, by having more in common,
	 * otherwise returns false if better choice is White
	 * 
	 * @param InitColor Integer Color Value
	 * @return boolean true if better choiceis black ; false for white
	 */
	public static boolean UseBlackWithColor(int InitColor){
		//Counting the perceptive luminance - human eye favors green color... 
		int r = Color.red(InitColor); 
		int b = Color.blue(InitColor);
		int g = Color.green(InitColor);

		// The weighted sum (0.299 R, 0.587 G, 0.114 B, divided by 255) is perceived brightness
		// from 0 to 1, and L is its complement. Alpha is ignored. White (255,255,255) gives L=0
		// and returns true; pure blue (0,0,255) gives L=0.886 and returns false.
		double L = 1.0 - ( 0.299 * r + 0.587 * g + 0.114 * b)/255;
		if (L < 0.5)
			return true; // bright colors - black font
		else
			return false; // dark colors - white font	
	}

	/**
	 * Helper method to get a new access token.
	 *
	 * @return JSONObject with new access token and refresh token, or null if unsuccessful.
     */
	public static JSONObject refreshAccessToken() {
		trackBreadcrumb("RefreshAccessToken: Getting a new AccessToken");
		// Client id, secret and refresh token come from the private user preferences file. A
		// missing entry becomes "", which is still sent.
		SharedPreferences sharedPreferences = AndroidSoftphone.androidSoftphone.getSharedPreferences(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		String clientId = sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_client_id), "");
		String clientSecret = sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_client_secret), "");
		String refreshToken = sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_refresh_token), "");
		String url;

		// Prefers the API host held in memory by User and falls back to the stored preference when
		// that is null or empty.
		if (User.user.getApiHostName() != null && !User.user.getApiHostName().equals("")) {
			url = User.user.getApiHostName() + OAuth2TokenURLPath;
		} else {
			String hostname = sharedPreferences.getString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_api_hostname), "");
			url = hostname + OAuth2TokenURLPath;
		}

		trackBreadcrumb("refreshAccessToken, apiHostName: " + User.user.getApiHostName() + " aorDomainName: " + User.user.getAorDomainName() + " domain: " + User.getDomain());

		// The refresh request is form-style query text. getApiData encodes only spaces, so values
		// containing '&' or '=' would corrupt it.
		String params = "grant_type=refresh_token&client_id=" + clientId + "&client_secret=" + clientSecret + "&refresh_token=" + refreshToken;

		MutableInteger response = new MutableInteger(-1);
		JSONObject JSONreturn = null;
		try {
			// repeat=false is required: a 401 from the token endpoint must not trigger another
			// refresh, which would recurse back into this method.
			String oauthResponseString = SNAPApplication.getApiData(url, params, response, 30000, 30000, false); //this string is in JSON format
			// A non-JSON body throws here and is handled by the catch below, so the method returns
			// null.
			JSONreturn = new JSONObject(oauthResponseString);

			// A legacy response combined with either of the two portal behaviours stores the new
			// tokens in User only, not in preferences, and sets the legacy flag. It then throws so
			// the method returns null and the caller does not retry. Other behaviour values fall
			// through to the scope check.
			if(JSONreturn.has("legacy") && JSONreturn.getBoolean("legacy")){
				String legacyWindowBehavior = User.checkUIConfig("PORTAL_LEGACY_WINDOW_BEHAVIOR", null);
				if("force_reset".equals(legacyWindowBehavior) || "reject_and_email".equals(legacyWindowBehavior)){
					User.setSecurityLegacyMode(true);
					String newAccessToken = JSONreturn.getString("access_token");
					String newRefreshToken = JSONreturn.getString("refresh_token");
					User.setAccessToken(newAccessToken);
					User.setRefreshToken(newRefreshToken);
					throw new Exception("legacyLoginError");
				}
			}

			// A missing or null "scope" is treated as a failed refresh even if tokens were
			// returned. The optional "recover" flag records whether a recovery email was sent.
			if(!JSONreturn.has("scope") || JSONreturn.isNull("scope")) {
				User.setSecurityNullScope(true);
				if(JSONreturn.has("recover")){
					User.setSecurityEmailSent(JSONreturn.getBoolean("recover"));
				}
				throw new Exception("legacyLoginError");
			}

		} catch (Exception e) {
			// Every failure, including the flagged legacy cases, returns null.
			// updateAccessToken(null) then returns false, so callers keep their original response.
			JSONreturn = null;
			Log.e(TAG, "Unable to get new access token!");
			trackBreadcrumb("refreshAccessToken failed. response: "+response);
			// Redirects to login only when no line is in use and login is not in progress, so an
			// active call is never interrupted. NEW_TASK is needed to start an activity from the
			// application context, and CLEAR_TASK drops the existing back stack.
			if (IVService.getInstavoipMgr().linesInUseCount() == 0 && !loggingIn) {
				// No call in progress: send the user back to the login screen
				Intent intent = new Intent(AndroidSoftphone.getAndriodSoftphoneContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				AndroidSoftphone.getAndriodSoftphoneContext().startActivity(intent);
			} else {
				Log.e(TAG, "Active call detected! Not kicking to Login yet...");
			}
		}
		return JSONreturn;
	}

	/**
	 * Helper method to update an access token (after old one expires)
	 *
	 * @return true if the new tokens were stored, false otherwise
     */
	public static boolean updateAccessToken(JSONObject returnData) {
		// Both getString calls run before any setter, so a response missing either token changes
		// nothing and returns false. A null argument throws NullPointerException, which is caught,
		// and the method also returns false. On success, tokens go to User in memory and to
		// preferences; apply() writes asynchronously.
		boolean success = false;
		try {
			String newAccessToken = returnData.getString("access_token");
			String newRefreshToken = returnData.getString("refresh_token");
			User.setAccessToken(newAccessToken);
			User.setRefreshToken(newRefreshToken);
			SharedPreferences sharedPreferences = AndroidSoftphone.androidSoftphone.getApplicationContext().getSharedPreferences(
					AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
			SharedPreferences.Editor spe = sharedPreferences.edit();
			spe.putString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_access_token), newAccessToken);
			spe.putString(AndroidSoftphone.androidSoftphone.getString(R.string.user_preferences_refresh_token), newRefreshToken);
			spe.apply();
			success = true;
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Returns early, keeping the stored account, when the default account's username matches the
	 * current AOR username. Otherwise it builds a fresh Account from User, deletes all existing
	 * accounts, inserts the new one, and posts a reconfigure event. Any exception during the early
	 * check is ignored and the account is rebuilt.
	 */
	public static void setupAccount() {

		Log.w(TAG, "entered SNAPApplication setupAccount()");
		Account temp = null;
		if (DatabaseManager.getInstance().haveActiveAccount()) {
			try {
				temp = DatabaseManager.getInstance().getDefaultAccount();
				if (temp.getUserName().equals(User.user.getAorUsername())) {
					return;
				}
			} catch (Exception e) {

			}
		}

		accountSettings = new Account();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
		String s = User.getExtension() + "m";
		accountSettings.setAccountLabel(User.getUsername());
		accountSettings.setDisplayName(User.user.getDisplayName());
		accountSettings.setUserName(User.user.getAorUsername());
		accountSettings.setDomainName(User.user.getAorDomainName());
		accountSettings.setRegistrationRegistrarCaching(false);
		accountSettings.setLocalPort("0");
		accountSettings.setRegistrationLifetime("360000");
		accountSettings.setAccountEnabled(true);
		accountSettings.setDtmfMode(DTMFMode.DTMF_MODE_OUT);
		// With port "0", the "_sip._tcp." prefix is removed from the SRV name; for example,
		// "_sip._tcp.pbx.test" becomes "pbx.test". This changes User.user.srv in place, so later
		// readers see the stripped value.
		if (User.user.srvPort.equals("0") && User.user.srv.contains("_sip._tcp.")) {
			User.user.srv = User.user.srv.replace("_sip._tcp.", "");
		}

		// Falls back to port "5060" only if setProxyPort throws.
		try {
			accountSettings.setProxyPort(User.user.srvPort);
		} catch (Exception e) {
			e.printStackTrace();
			accountSettings.setProxyPort("5060");
		}
		accountSettings.setProxyServer(User.user.srv);
		accountSettings.setAuthUserName(User.getUsername());
		accountSettings.setAuthPassword(User.user.getAuthenticationKey());
		// Reads the default preferences file (not the user preferences file), treating a missing
		// setting as true.
		accountSettings.setUseMobileData(sharedPreferences.getBoolean("use_mobile_data", true));
		accountSettings.setTransportType(TransportType.TCP);

		// Always trash extra accounts
		deleteAccounts();

		try {
			// Inserting after deleteAccounts leaves exactly one account row. A SQL failure is only
			// logged, and the reconfigure event below is still posted.
			DatabaseManager.getInstance().insertItem(Account.class, accountSettings);
		} catch (SQLException e) {
			Log.e(TAG, "Failure in saveAccount()", e);
			AppLog.e(TAG, "Failure in saveAccount()", e);
		}
		EventBus.getDefault().post(new AccountReconfigureUIEvent());
	}

	/** Deletes any existing profiles that may exist. */
	public static void deleteAccounts() {
		// Removes every Account row. When the voice engine exists, it also clears the engine's
		// in-memory account list; when the engine is null, only the database is cleared.
		DatabaseManager.getInstance().deleteAll(Account.class);
		InstaVoIP instavoip = InstavoipManager.getInstaVoIP();

		if (instavoip != null) {
			InfoSubsystems ifs = IVUtils.getAccountList(InstavoipManager.getInstaVoIP());
			ifs.voip.accounts.clear();
		}
	}

	public static void configureCodecList() {
	}

	/**
	 * Sends reqEntity as the POST body to hostname + "/ns-api/". Returns the response body on
	 * status 200; for any other status or any exception, it logs and returns null.
	 */
	private static String multipost(String urlString, HttpEntity reqEntity) {
		try {
			String oauth_api_url = hostname + OAuth2URLPath;
			URL url = new URL(oauth_api_url);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestProperty("Authorization", "Bearer " + User.getAccessToken());
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.addRequestProperty("Content-length", reqEntity.getContentLength() + "");
			// Copies the entity's content type header, which for multipart carries the boundary
			// the server needs to split the parts.
			conn.addRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());
			conn.setReadTimeout(5000);
			conn.setConnectTimeout(20000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// Starts the query
			conn.setRequestMethod("POST");

			// getOutputStream implicitly connects, so the body is sent here and the later
			// connect() has no further effect.
			OutputStream os = conn.getOutputStream();
			reqEntity.writeTo(conn.getOutputStream());
			os.close();

			conn.connect();

			if (conn.getResponseCode() == 200) {
				return readStream(conn.getInputStream());
			}
		} catch (Exception e) {
			Log.e(TAG, "multipart post error " + e + "(" + urlString + ")");
		}
		return null;
	}

	/**
	 * Joins all lines without separators. On IOException it returns what was read so far. Closing
	 * the reader also closes the given stream.
	 */
	private static String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	/**
	 * 
	 * @param mContext requires App Context
	 */
	public static void updateMLP(final Context mContext) {
		// Runs the device registration on a new thread because Android forbids network I/O on the
		// main thread. The caller gets no result; the status line is only logged.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.w(TAG, "called updateMLP!");
				// 5-second connect timeout and 15-second wait for data, applied to this one
				// client.
				HttpParams httpParameters = new BasicHttpParams();

				// Set the timeout in milliseconds until a connection is established.
				// The default value is zero, that means the timeout is not used.
				int timeoutConnection = 5000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				int timeoutSocket = 15000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httppost = new HttpPost("https://mlp.example/mlp/devices/create");
				httppost.addHeader("Authorization", "Bearer " + User.getAccessToken());

				try {
					// getDefaultAdapter returns null on devices without Bluetooth, so the
					// NullPointerException that follows lands in this catch and is only logged.
					BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
					myDevice.getName();
				} catch (Exception e) {
					Log.e(TAG, "Error retrieving device's name through BluetoothAdapter.");
					trackBreadcrumb("Error encountered: " + e.getClass().getName());
					e.printStackTrace();
				}

				List<NameValuePair> nameValuePairs = new ArrayList<>(2);
				nameValuePairs.add(new BasicNameValuePair("phone_type", "android"));
				nameValuePairs.add(new BasicNameValuePair("hw_id", User.getHardwareID()));
				nameValuePairs.add(new BasicNameValuePair("uid", User.getUsername()));
				nameValuePairs.add(new BasicNameValuePair("domain", User.getDomain()));
				nameValuePairs.add(new BasicNameValuePair("loggedIn", "yes"));
				nameValuePairs.add(new BasicNameValuePair("registered", "yes"));
				nameValuePairs.add(new BasicNameValuePair("app_version", User.getVersionName()));
				nameValuePairs.add(new BasicNameValuePair("appVersion", User.getVersionName()));

				try {

					// Form-encodes the pairs with the charset named in a string resource. An
					// unsupported charset name throws, and the catch below logs it.
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, mContext.getString(R.string.desired_encoding)));
					// Get the response
					HttpResponse userInfoResponse;
					userInfoResponse = httpclient.execute(httppost);

					Log.i(TAG, "LicenceTask response: " + userInfoResponse.getStatusLine());

				} catch (Exception e) {
					Log.e(TAG, "General exception in GetLicenseTask");
					e.printStackTrace();
				}
			}
		});
		thread.start();
	}
	
	/**
	 * 
	 * @param name Name of greeting
	 * @param action Action being performed "upload", e.g.
	 * @param index Index number of greeting
	 * @param hasChanged Whether the recorded file should be sent
	 * @return always false
	 */
	public static boolean saveGreetingToServer(String name, String action, String index, boolean hasChanged){
		// Blocking multipart upload on the caller's thread, reading the audio file at the helper's
		// recording path. On Android's main thread the request fails inside multipost, which logs
		// it and returns null.
		WavFormatHelper wb = new WavFormatHelper();
		File f = new File(wb.getFilename());	
		HttpEntity reqEntity = null;
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.addTextBody("object", "audio");
		builder.addTextBody("action", action);
		builder.addTextBody("owner_domain", User.getDomain());
		builder.addTextBody("owner", User.getExtension());
		builder.addTextBody("type", "greeting");
		builder.addTextBody("convert", "no");

		if (action.equals("upload")) {
			// Evaluated left to right, so the integers add before the string concatenation:
			// maxGreetingIndex 3 sends "4", not "31". For "upload", the index argument is ignored.
			builder.addTextBody("index", Greeting.maxGreetingIndex + 1 + "");
		} else {
			builder.addTextBody("index", index);
		}

		// The script field is sent only for a non-null, non-empty name.
		if (name != null && name.length() != 0) {
			builder.addTextBody("script", name);
		}
	
		// An upload always attaches the recording. Other actions attach it only when hasChanged is
		// true.
		if (action.equals("upload") || hasChanged) {
			builder.addBinaryBody("file", f, ContentType.create("audio/x-wav"), f.getName());
		}

		reqEntity = builder.build();

		multipost(hostname + OAuth2URLPath, reqEntity);
		
		return false;
	}
	
	/**
	 * Checks the participant limit first, then connectivity. If querying the call manager throws,
	 * the limit check is skipped and only connectivity decides. Toast needs a thread with a
	 * Looper, so call this from the UI thread.
	 */
	public static boolean ableToPlaceCall(final Context mContext){
		// Only two calls are allowed at a time
		try{
			// The cap is InstavoipManager.MAX_PARTICIPANTS. Reaching it also clears
			// AndroidSoftphone.showParticipantListFullMessage before the toast.
			if(IVService.getInstavoipMgr().totalParticipants() >= InstavoipManager.MAX_PARTICIPANTS){
				AndroidSoftphone.showParticipantListFullMessage = false;
				String msg = mContext.getString(R.string.call_failed_too_many_calls);
				Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
			
		// Returns false straight away. The prompts shown by checkDataAvailable are asynchronous,
		// so the result never waits for the user.
		if (ConnectionMonitor.isNoConnectivity()) {
			Log.w(TAG, "No Connectivity detected. Checking WiFi and Mobile Data settings.");
			checkDataAvailable(mContext);
			return false;
		}
		return true;
	}
	
	/** Checks if WiFi is on and mobile data enabled. Prompts user to turn either on. */
	private static void checkDataAvailable(final Context mContext){
		// Chain: with no WiFi service it goes to the mobile-data check. If WiFi is off, it shows
		// the WiFi dialog, and Cancel continues to the mobile-data check. If WiFi is on, nothing
		// is shown.
		WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		if(wifi == null){
			checkMobileEnabled(mContext);
		}else if(!wifi.isWifiEnabled()){
			// Checks if WiFi is enabled
			Log.w(TAG, "WiFi is disabled. Prompting user to enable it.");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			View dialogLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_layout, null);

			// The "don't show again" checkbox starts from the stored flag and writes each toggle
			// to preferences immediately, not when the dialog closes.
			final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(mContext);
			CheckBox dontShowAgain = (CheckBox) dialogLayout.findViewById(R.id.wifi_checkbox);
			dontShowAgain.setChecked(SP.getBoolean("wifi_dialog_disabled", false));
			dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton bView, boolean isChecked) {
					SP.edit().putBoolean("wifi_dialog_disabled", isChecked).apply();
				}
			});

			alertDialogBuilder.setView(dialogLayout);
			alertDialogBuilder.setTitle(mContext.getString(R.string.wifi_disabled));
			// Checks if user wants to navigate to settings
			alertDialogBuilder.setMessage(mContext.getString(R.string.wifi_disabled_message));
			// Take user to settings
			alertDialogBuilder.setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					checkMobileEnabled(mContext);
				}
			});
			
			// When the user has suppressed the WiFi dialog, it goes straight to the mobile-data
			// check. Showing an AlertDialog needs an Activity context.
			if(!SP.getBoolean("wifi_dialog_disabled", false)){
				alertDialogBuilder.create().show();
			}else{
				checkMobileEnabled(mContext);
			}
		}
	}
	
	/** Checks if mobile data is enabled. Prompts user to turn it on. */
	private static void checkMobileEnabled(final Context mContext){
		boolean mobileDataEnabled = false; // Assume disabled
		// API 17+ has an official API to get mobile data status
		if(Build.VERSION.SDK_INT >= 17){
			// Reads the "mobile_data" setting with a default of 1, so a device without that
			// setting is treated as having mobile data enabled.
			mobileDataEnabled = Settings.Global.getInt(mContext.getContentResolver(), "mobile_data", 1) == 1;
		}else{
			mobileDataEnabled = Settings.Secure.getInt(mContext.getContentResolver(), "mobile_data", 1) == 1;
		}
		
		if(!mobileDataEnabled){
			Log.w(TAG, "Mobile Data is disabled. Prompting user to enable it.");
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			alertDialogBuilder.setTitle(mContext.getString(R.string.mobile_disabled));
			// Checks if the user wants to navigate to settings
			alertDialogBuilder.setMessage(mContext.getString(R.string.mobile_disabled_message));
			// Take user to settings
			alertDialogBuilder.setPositiveButton(mContext.getString(R.string.go), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					// Opens the data usage screen of the system Settings app through an explicit
					// component name rather than a public settings action.
					intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
					mContext.startActivity(intent);
				}
			});
			alertDialogBuilder.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
			});
			
			alertDialogBuilder.create().show();
		}else{
			// Mobile data is enabled yet there is no connectivity, so the user just sees a
			// no-internet message.
			String msg = mContext.getString(R.string.call_failed_no_internet);
			Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 *  Dark or light theme
	 * @param context
	 */
	public static void setTheme(Context context){
		// Chooses the theme from the brightness of the primary_fade colour: bright gives
		// LightTheme, dark gives DarkTheme. Context.setTheme affects only views inflated
		// afterwards, so call it before setContentView.
		int darkTextColor = context.getResources().getColor(R.color.primary_fade);
		if( UseBlackWithColor(darkTextColor)){
			Log.w("MaxTheme", "Setting LightTheme.");
			context.setTheme(R.style.LightTheme);
		}else{
			Log.w("MaxTheme", "Setting DarkTheme.");
			context.setTheme(R.style.DarkTheme);
		}
	}

	public static int getDrawableForThemedAttribute(int resid,Activity context){
		TypedValue colorValue = new TypedValue();
		Resources.Theme t = context.getTheme();
		// resolveRefs=true follows attribute references down to the final resource. If the theme
		// lacks the attribute, resourceId stays 0.
		t.resolveAttribute(resid, colorValue, true);

		return colorValue.resourceId;
	}
}
