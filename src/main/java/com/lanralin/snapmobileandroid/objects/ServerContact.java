/*
 * Represents contacts read from the API and keeps static paging state for loading them: the
 * serverContacts list, the contactNumber offset, timesRun and isGetting. GetServerContacts fetches
 * one JSON page in the background, starting at contactNumber. On the UI thread it turns each
 * object into a ServerContact, advances the paging state and calls ContactFragment.onUpdate.
 * resetServerContacts cancels a running fetch and clears the list and counters, so the next fetch
 * starts at offset 0. AddUpDelServerContact sends a create, update or delete request built from
 * one contact's fields. For a delete flagged "isUpdating", it chains a create for a replacement
 * contact.
 */
package com.lanralin.snapmobileandroid.objects;

import android.os.AsyncTask;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.utilities.MutableInteger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A contact loaded from the API. serverContacts holds the pages fetched since the first page.
 */
public class ServerContact extends Contact {

	static final String TAG = "ServerContact";
	
	/**
	 * Presence codes set by the String constructor from the API's presence text; NONE means no
	 * presence was given.
	 */
	public static final int ONLINE = 0;
	public static final int OFFLINE = 1;
	public static final int BUSY = 2;
	public static final int NONE = -1;
	
	public int getPresence() {
		return presence;
	}

	/**
	 * The start offset for the next fetch. It moves by 100 per fetch that returns data, so after
	 * three such fetches the request uses start=300.
	 */
	private static int contactNumber = 0;
	
	public static ArrayList<Contact> serverContacts = new ArrayList<Contact>();
	
	/**
	 * One call stands for one page fetched: it moves the offset by a page and counts one run.
	 */
	public static void incContactNumber() {
		ServerContact.contactNumber = ServerContact.contactNumber + 100;
		ServerContact.timesRun = ServerContact.timesRun + 1;
	}
	
	public static void resetContactNumber() {
		ServerContact.contactNumber = 0;
		ServerContact.timesRun = 0;
	}
	
	/**
	 * Counts fetches since the last reset. GetServerContacts also raises it alone when a later
	 * page fails.
	 */
	public static int timesRun = 0;
	
	/**
	 * Set to true when a fetch begins; in the code shown only resetServerContacts sets it back to
	 * false.
	 */
	public static boolean isGetting = false;
	
	/**
	 * Form-encodes one query value, so "a b&c" becomes "a+b%26c". String.valueOf turns null into
	 * the text "null". UTF-8 is always supported in Java, so the checked exception is rethrown
	 * unchecked.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	//---------------------------------------------------------------
	//	 Constrcutors
	//---------------------------------------------------------------	
	
	public ServerContact(String firstName, String lastName, String workNumber, String cellNumber, String homeNumber
			, String presence, String extension, String email, String starred, String tags) {
		setFirstName(firstName);
		setLastName(lastName);
		setWorkNumber(workNumber);
		setCellNumber(cellNumber);
		setHomeNumber(homeNumber);	
		formatEmail(email);
		setExtension(extension);
		this.starred = starred.equals("1");
		this.tags = tags;
		
		// "" maps to NONE, "open" to ONLINE and "inactive" to OFFLINE. Any other non-empty text
		// maps to BUSY.
		if (presence.contentEquals("")) this.presence = NONE;
		else if (presence.contentEquals("open")) this.presence = ONLINE;
		else if (presence.contentEquals("inactive")) this.presence = OFFLINE;
		else this.presence = BUSY;
	}

	/**
	 * Copies the names and starred flag, and takes the source's email list object itself rather
	 * than a copy. Phone numbers are not copied. Extension and presence are taken only when the
	 * source is a ServerContact.
	 */
	public ServerContact (Contact c) {
		setFirstName(c.getFirstName());
		setLastName(c.getLastName());
		this.email = c.email;
		if (c instanceof ServerContact) {
			setExtension(c.getExtension());
			this.presence = ((ServerContact) c).presence;
		}
		this.starred = c.starred;
	}
	
	/**
	 * Cancelling the task first means its onPostExecute will not run, so a page still in flight is
	 * not added to the cleared list.
	 */
	public static void resetServerContacts() {
		if (ContactFragment.serverContactsTask != null) {
			ContactFragment.serverContactsTask.cancel(true);
		}
		if (ContactFragment.serverAdapter != null) {
			ContactFragment.serverAdapter.notifyDataSetChanged();
		}
		ServerContact.serverContacts.clear();
		ServerContact.contactNumber = 0;
		ServerContact.timesRun = 0;
		ServerContact.isGetting = false;
	}
	
	/**
	 * Returns the first contact, in list order, whose hasNumber matches. It returns null for a
	 * null or empty number, for no match, or when an exception is caught. The cast assumes that
	 * every entry is a ServerContact.
	 */
	public static ServerContact getContactForNumber(String number) {
		ServerContact oneContact = null;
		try {
			if (number != null && number.length() > 0) {
				for (Contact temp : serverContacts) {
					if (temp.hasNumber(number)) {
						oneContact = (ServerContact) temp;
						return oneContact;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return oneContact;
	}
	
	
	/**
	 * OFFLINE and every unmatched value, NONE included, map to black; only BUSY and ONLINE get
	 * their own colors.
	 */
	@Override
	public int getPresenceColor() {
		int color = 0;
    	
    	switch (presence) {
			case OFFLINE:
				color = R.color.presence_black;
				break;
			case BUSY:
				color = R.color.presence_red;
				break;
			case ONLINE:
				color = R.color.presence_green;
				break;
			default:
				color = R.color.presence_black;
				break;
    	}
    	
    	return color;
	}
	
	
 	//-----------------------------------------------------------
	//	
	//			SUB CLASSES
	//
	//-----------------------------------------------------------
	
	
 	//-----------------------------------------------------------
	//
	//  ServerContact.GetServerContacts
	//
	//-----------------------------------------------------------
	public static class GetServerContacts extends AsyncTask<Object, Void, JSONArray> {

		/**
		 * params[1] is an optional Boolean. When it is missing or false, includeDomain=yes is
		 * added. With contactNumber at 200 the query ends in "&format=json&start=200". The method
		 * returns null when the response is not a JSON array or any error occurs, and
		 * onPostExecute treats null as a failed fetch.
		 */
		@Override
		protected JSONArray doInBackground(Object... params) throws InvalidParameterException {	
			ServerContact.isGetting = true;
			JSONArray JSONholder = null;
			boolean isResid = false;
			String query = null;
			if (params.length >= 2 && params[1] != null) {
				isResid = (Boolean) params[1];
			}
			query = "object=contact&action=read&domain="+User.getDomain()+"&user="+User.getExtension();
			if (!isResid) {
				query= query+"&includeDomain=yes";
			}
			query = query+"&format=json&start="+Integer.toString(ServerContact.contactNumber);
			try {
				MutableInteger responseCode = new MutableInteger(-1);
				String inLine = SNAPApplication.getApiData(
						User.user.getApiHostName(), query, responseCode, 12000, 40000, true);
				// A response that is not a JSON array throws JSONException here and leaves
				// JSONholder null.
				JSONholder = new JSONArray(inLine);
			} catch (JSONException ex) {
				JSONholder = null;
				System.err.println("No data read in getServerContact");
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("General exception in getServerContact");
			}
			
			return JSONholder;
			
		}
		
		@Override
		protected void onPostExecute(JSONArray jarray){
			// A non-empty first page (start=0) replaces the old list and later pages are appended
			// to it. An empty or failed fetch keeps the contacts already shown.
			if (jarray != null && jarray.length() > 0 && ServerContact.contactNumber == 0) {
				ServerContact.serverContacts.clear();
			}
			try {
				// Any error inside an object ends the loop, and contacts added before it stay in
				// the list.
				for (int i = 0; i < (jarray.length()); i++) {
					JSONObject obj = jarray.getJSONObject(i);
					String favs = "";
					String tags = "";
					// Tags that contain "fav" anywhere mark the contact as starred, so "work,fav"
					// sets favs to "1".
					if (obj.has("tags")) {
						tags = obj.getString("tags");
						if (obj.getString("tags").contains("fav")) favs = "1";
					}
					// first_name, last_name and email must be present, or getString throws and
					// stops the loop. The other fields fall back to "", and "user" becomes the
					// extension.
					ServerContact oneContact = new ServerContact(
							obj.getString("first_name"), 
							obj.getString("last_name"), 
							obj.has("work_phone") ? obj.getString("work_phone") : "",
							obj.has("cell_phone") ? obj.getString("cell_phone") : "",
							obj.has("home_phone") ? obj.getString("home_phone") : "", 
							obj.has("presence") ? obj.getString("presence") : "", 
							obj.has("user") ? obj.getString("user") : "", 
							obj.getString("email"), favs, tags);
					ServerContact.serverContacts.add(oneContact);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The offset advances after every fetch that returns data, including empty ones. A failed
			// later fetch keeps the offset but counts as a run, so paging stops instead of retrying.
			if (jarray != null) ServerContact.incContactNumber();
			else if (ServerContact.contactNumber > 0) ServerContact.timesRun++;
			// The fragment is told to refresh after every fetch, whether or not it succeeded.
			ContactFragment.onUpdate(false);
		}
	}
	
	/**
	 * Parameters are the action name, the ServerContact, an "isUpdating" flag string and, when
	 * updating, the replacement contact as the fourth item.
	 */
	public static class AddUpDelServerContact extends AsyncTask<Object, Void, Void>{

		String task;
		ServerContact serverContact;
		String isUpdating;
		
		@Override
		protected Void doInBackground(Object... params) throws InvalidParameterException {
			task = (String) params[0];
			serverContact = (ServerContact) params[1];
			isUpdating = (String) params[2];
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			String query ="object=contact";
			nameValuePairs.add(new BasicNameValuePair("object", "contact"));
			query=query+"&action="+encodeParam(task);
			nameValuePairs.add(new BasicNameValuePair("action", task));
			query=query+"&domain="+encodeParam(User.getDomain());
			nameValuePairs.add(new BasicNameValuePair("domain", User.getDomain()));
			query=query+"&user="+encodeParam(User.getExtension());
			nameValuePairs.add(new BasicNameValuePair("user", User.getExtension()));
			query=query+"&first_name="+encodeParam(serverContact.getFirstName());
			nameValuePairs.add(new BasicNameValuePair("first_name", serverContact.getFirstName()));
			query=query+"&last_name="+encodeParam(serverContact.getLastName());
			nameValuePairs.add(new BasicNameValuePair("last_name", serverContact.getLastName()));	
			query=query+"&work_phone="+encodeParam(serverContact.getWorkNumber());
			nameValuePairs.add(new BasicNameValuePair("work_phone", serverContact.getWorkNumber()));
			query=query+"&cell_phone="+encodeParam(serverContact.getCellNumber());
			nameValuePairs.add(new BasicNameValuePair("cell_phone", serverContact.getCellNumber()));
			query=query+"&home_phone="+encodeParam(serverContact.getHomeNumber());
			nameValuePairs.add(new BasicNameValuePair("home_phone", serverContact.getHomeNumber()));
			// Sends the first non-empty email of the first two entries, so ["", "b@y"] sends
			// "b@y". An empty list sends no email.
			if (serverContact.email.size() >= 1 && 
					!("".equals(serverContact.email.get(0)))) {
				query=query+"&email="+encodeParam(serverContact.email.get(0));
			} else if (serverContact.email.size() >= 2 && 
					!("".equals(serverContact.email.get(1)))) {
				query=query+"&email="+encodeParam(serverContact.email.get(1));
			}
			// The tags parameter is sent only when the contact has non-empty tags.
			if ((serverContact.getTags()!=null) && !"".equals(serverContact.getTags())) {
				query=query+"&tags="+encodeParam(serverContact.getTags());
				nameValuePairs.add(new BasicNameValuePair("tags", serverContact.getTags()));
			}

			// statusCode starts at -1, so the check below matches only when the call reports 200.
			MutableInteger statusCode = new MutableInteger(-1);
			try {
				SNAPApplication.getApiData(User.user.getApiHostName(), query, statusCode);
				System.err.println("The status code when doing "+task+" on a contact is: "+statusCode);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("General exception in CUDServerContactTask");
			}

			// An update is a successful delete followed by creating the new contact
			if (statusCode.value == 200 && task.contentEquals("delete") && isUpdating.contentEquals("isUpdating")) {
				// The replacement contact from params[3] is sent as a create with "notUpdating",
				// so the new task does not chain again.
				final Object serverContact2 = params[3];
				(new Thread(new Runnable() {
					@Override
					public void run() {
						new AddUpDelServerContact().execute("create", serverContact2, "notUpdating");	
					}
				})).start();
			}
			return null;
		}
	}
	
}
