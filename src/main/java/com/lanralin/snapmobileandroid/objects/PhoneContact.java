/*
 * Builds the shared myPhoneContacts list from the device address book and defines how phone
 * contacts sort. getContacts clears the list and queries every contact that has a phone number.
 * For each contact it reads the phone rows and the email rows, joins the emails with ';' and adds
 * a new PhoneContact. It then sorts the list with compareTo. getContacts passes empty strings for
 * company, title, addresses and websites, so those fields stay null or empty and their getters
 * return "".
 */
package com.lanralin.snapmobileandroid.objects;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PhoneContact extends Contact {
	private static final String TAG = "PhoneContact";
	private String workAddress;
	private String companyName;
	private String companyTitle;
	private String homeAddress;
	private String websites;
	private String email;
	/**
	 * Filled by formatWebsites from a space-separated string; it stays an empty list when the
	 * input is empty.
	 */
	public List <String> website = new ArrayList<String>();
	
	public PhoneContact(String firstName, String lastName, String workNumber, String cellNumber, String homeNumber
						, String starred, String email, String websites, String companyName, String companyTitle, String workAddress, String homeAddress){
		setFirstName(firstName);
		setLastName(lastName);
		setWorkNumber(workNumber);
		setCellNumber(cellNumber);
		setHomeNumber(homeNumber);
		formatEmail(email);
		formatWebsites(websites);
		setCompanyName(companyName);
		setCompanyTitle(companyTitle);
		setWorkAddress(workAddress);
		setHomeAddress(homeAddress);
		// Only the exact string "1" marks the contact as starred; "0" or any other value leaves it
		// unstarred.
		this.starred = starred.equals("1");
	}
	
	/**
	 * A single static list shared by all callers, emptied and rebuilt on each getContacts call.
	 */
	public static ArrayList<Contact> myPhoneContacts =  new ArrayList<Contact>();

	public static void getContacts (Context context) {
		if (context == null) return;
		// Clearing first keeps repeated calls from adding every contact a second time.
		destroyPhoneContacts();
		
		String contactName = "";
		String contactWorkNumber = "";
		String contactCellNumber = "";
		String contactHomeNumber = "";
		String contactStarred = "";
		String contactEmail = "";
		String contactCompany = "";
		String contactTitle = "";
		String contactWorkAddress = "";
		String contactHomeAddress= "";
		// This selection limits the query to contacts that have at least one phone number stored.
		String condition = ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'";
		String websites = "";
	 
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, condition, null, null);
	 
		if (null != cur) {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					contactStarred = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.STARRED));
				    // A second query per contact fetches only the phone rows whose CONTACT_ID
				    // matches this contact's _ID.
				    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null, 
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
	                        new String[]{id}, null);
					while (pCur != null && pCur.moveToNext()) {
						String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					    // When several rows share a type, the last row wins: mobile rows "111"
					    // then "222" leave the cell number as "222".
					    switch (type) {
					        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					            contactWorkNumber = phoneNo;
					        break;

					        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
					            contactHomeNumber = phoneNo;
				        	break;

					        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
					        	contactCellNumber = phoneNo;
					        break;

					        // An OTHER number fills the cell slot only while it is empty, but a
					        // later MOBILE row still overwrites it.
					        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
					        	if (contactCellNumber.equals("")) {
					        		contactCellNumber = phoneNo;	
					        	}
					        break;
						}
					}
					if (pCur != null) {
						pCur.close();
					}
					
					ArrayList<String> allEmails = new ArrayList<String>();
					// Emails are read from the generic Data table, filtered by contact id and by
					// the email MIME type.
					Cursor emailCur = cr.query(ContactsContract.Data.CONTENT_URI, null, Email.CONTACT_ID+"=? AND "+Email.MIMETYPE+"='"+Email.CONTENT_ITEM_TYPE+"'", new String[]{String.valueOf(id)}, null);
					
					while(emailCur != null && emailCur.moveToNext()){
						allEmails.add(emailCur.getString(emailCur.getColumnIndex(Email.DATA)));
					}
					
					if (emailCur != null) {					
						emailCur.close();
					}
					
					// The emails are joined with a trailing separator: "a@x" and "b@y" become
					// "a@x;b@y;", which formatEmail receives.
					StringBuilder stringBuilder = new StringBuilder();
					for (int i = 0; i < allEmails.size(); i++) {
						stringBuilder.append(allEmails.get(i));
						stringBuilder.append(';');
					}
					
					contactEmail = stringBuilder.toString();
					// The whole display name goes into the first name, and the last name is always
					// empty.
					PhoneContact oneContact = new PhoneContact(contactName, "", contactWorkNumber, contactCellNumber, contactHomeNumber, contactStarred, contactEmail, websites, contactCompany, contactTitle, contactWorkAddress, contactHomeAddress);
					myPhoneContacts.add(oneContact);
					// These locals live outside the loop, so they are reset here. Otherwise a
					// contact with no work number would inherit the previous contact's.
					contactName = "";
					contactEmail = "";
					contactWorkNumber = "";
					contactCellNumber= "";
					contactHomeNumber = "";
					contactStarred= "";
					websites = "";
					contactCompany = "";
					contactTitle = "";
					contactWorkAddress = "";
					contactHomeAddress = "";
					
				}
			}
		} 
		if (cur !=null) {		cur.close();	}
		try {
			// The sort uses compareTo below. If it throws, the exception is only logged and
			// getContacts returns normally.
			Collections.sort(myPhoneContacts);
		} catch (Exception e) {
			Log.w(TAG, "Unknown exception:");
			e.printStackTrace();
		}
		
	}

	/**
	 * Splits on single spaces, so "a.com b.com" gives two entries. An empty string keeps the
	 * current list.
	 */
	protected void formatWebsites(String websites2) {
		if (!websites2.isEmpty())
			website = new ArrayList<String>(Arrays.asList(websites2.split(" ")));
	}

	/**
	 * This setter and the three like it ignore "" and keep the previous value, which is null in a
	 * new object. Their getters turn null into "".
	 */
	public void setCompanyName(String cName) {
		if (!"".equals(cName)) {
			companyName = cName;
		}
	}
	
	public String getCompanyName() {
		if (companyName == null)
			return "";
		else 
			return companyName;
	}
	
	public void setCompanyTitle(String cTitle) {
		if (!"".equals(cTitle)) {
			companyTitle = cTitle;
		}
	}
	
	public String getCompanyTitle() {
		if (companyTitle == null)
			return "";
		else 
			return companyTitle;
	}
	
	public void setWorkAddress(String address) {
		if (!"".equals(address)) {
			workAddress = address;
		}
	}
	
	public String getWorkAddress() {
		if (workAddress == null)
			return "";
		else 
			return workAddress;
	}

	public void setHomeAddress(String address) {
		if (!"".equals(address)) {
			homeAddress = address;
		}
	}
	
	public String getHomeAddress() {
		if (homeAddress == null)
			return "";
		else 
			return homeAddress;
	}
	
	public static void destroyPhoneContacts () {
		myPhoneContacts.clear();
	}
	
	/**
	 * Starred contacts come first. Next, when neither presence is -2, contacts whose presence is
	 * NONE go after those with a presence. Last, contacts are ordered by first name, so a starred
	 * "zed" precedes an unstarred "amy".
	 */
	@Override
	public int compareTo(Contact c) {
		if (this.starred && !c.starred) {
			return -1;
		} else if (!this.starred && c.starred) {
			return 1;
		} else {
			if ((this.presence != -2) && 
				(c.presence != -2)) {
				if (this.presence == ServerContact.NONE && c.presence != ServerContact.NONE) {
					return 1;
				} else if (this.presence != ServerContact.NONE && c.presence == ServerContact.NONE){
					return -1;
				}
			}
			// Both names are lowercased first, so "bob" sorts before "Carl".
			return this.getFirstName().toLowerCase().compareTo(c.getFirstName().toLowerCase());
		}
	}
	

}
