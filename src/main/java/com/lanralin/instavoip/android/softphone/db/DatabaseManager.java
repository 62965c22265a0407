/*
 * Gives the app typed access to its SQLite tables through ORMLite DAOs obtained from a shared
 * DatabaseHelper: generic create, read, update and delete by entity class, plus queries for
 * accounts, the default account, SIP mappings, call history, favorites, contacts and settings
 * fields. init(Context) must run once before getInstance() returns anything but null, and the
 * static helper it sets is also used by the nested CustomCursor. Most methods catch SQLException,
 * log it and return a fallback (null, false, 0, -1 or an empty collection), so callers must check
 * results; insertItem, deleteItem, deleteItemByID and getAccount throw instead. The default
 * account is kept as at most one DefaultAccount row and is picked again from the first enabled
 * Account when missing.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseManager {

	private final static String TAG = "DatabaseManager";
	/**
	 * Static rather than per instance so the static getHelper() and CustomCursor can reach it; it
	 * stays null until the first init() call.
	 */
	private static DatabaseHelper helper;
	public static final int STATUS_FAILED = 0;
	public static final int STATUS_CREATED = 1;
	public static final int STATUS_UPDATED = 2;

	/**
	 * Singleton class, instance variable is private so we only
	 * allow one instance of this class at a time
	 */
	private static DatabaseManager instance;

	/**
	 * Only the first call builds the instance; later calls, even with another Context, keep the
	 * existing helper.
	 */
	public static void init(Context ctx) {
		AppLog.d(TAG,"DatabaseManager.init()");
		if (null == instance) {
			instance = new DatabaseManager(ctx);
		}
	}

	/**
	 * Returns null until init() has run.
	 */
	public static DatabaseManager getInstance() {
		return instance;
	}

	private DatabaseManager(Context ctx) {
		AppLog.d(TAG, "DatabaseManager constructor");
		helper = new DatabaseHelper(ctx);
		// Forces the database open during init instead of on the first query.
		helper.getWritableDatabase();
	}

	/**
	 * Hands out the raw SQLiteDatabase, bypassing the DAOs.
	 */
	public SQLiteDatabase getDatabase() {
		return getHelper().getReadableDatabase();
	}

	private static DatabaseHelper getHelper() {
		return helper;
	}

	public <T> Dao<T, Integer> getDaoForClass(Class<T> clazz) {
		return helper.getDaoForClass(clazz);
	}

	/**
	 * Get the preferences object from the database
	 * @return The Preferences object or null
	 */
	public Preferences getPreferences() {
		Preferences p = null;
		try {
			QueryBuilder<Preferences, Integer> qb =
					getHelper().getDaoForClass(Preferences.class).queryBuilder();
			p = qb.queryForFirst();
		} catch (SQLException sq) {
			sq.printStackTrace();
		}
		return p;
	}

	/**
	 * Preference (Codec) helper function to determine whether a row
	 * with the given ID exists
	 */
	public <T> boolean codecExists(Class<T> clazz, Integer ID) {
		boolean exists = false;

		try {
			QueryBuilder <T, Integer> qb =
					getHelper().getDaoForClass(clazz).queryBuilder();
			// Works for any entity class whose table has an "_id" column, not only codec tables.
			qb.where().eq("_id", ID);
			T result = qb.queryForFirst();
			if (result != null) {
				exists = true;
			}

		} catch (SQLException e) {
			AppLog.e(TAG, "Exception caught in codecExists", e);
		}

		return exists;
	}

	public long getAccountCount() {
		long acctCount = 0;

		QueryBuilder<Account, Integer> queryBuilder =
				getHelper().getDaoForClass(Account.class).queryBuilder();

		try {
			// Counts every account, enabled or not; stays 0 if the count fails.
			acctCount = queryBuilder.countOf();
		} catch (SQLException e) {
			AppLog.e(TAG, "Exception caught in getAccountCount()", e);
		}

		return acctCount;
	}

	public boolean haveActiveAccount() {
		boolean rval = false;
		try {
			QueryBuilder <Account, Integer> qb =
					getHelper().getDaoForClass(Account.class).queryBuilder();
			// True as soon as one row has account_enabled set; false also when the query fails.
			qb.where().eq("account_enabled", true);
			if (qb.countOf() > 0) {
				rval = true;
			}
		} catch (SQLException sq) {
			sq.printStackTrace();
		}
		return rval;
	}

	public int getSipIDForDefaultAccount()
			throws NoAccountsConfiguredException, AccountNotEnabledException,
			NoSipAccountException {

		// Any exception from getDefaultAccount propagates, so no SIP lookup happens unless a
		// default account was found or chosen.
		Account acct = getDefaultAccount();
		return getSipIDForAccountID(acct.get_id());
	}

	public int getSipIDForAccountID(Integer accountID) throws NoSipAccountException {
		// Returns the mapping row's own _id, not the account ID; -1 survives only when the query
		// throws, while a missing mapping raises NoSipAccountException instead.
		int id = -1;
		try {
			QueryBuilder<SipAccountMapping, Integer> qb =
					getHelper().getDaoForClass(SipAccountMapping.class).queryBuilder();
			qb.where().eq("account_id", accountID);
			SipAccountMapping sipAcct =  qb.queryForFirst();
			if (sipAcct == null) {
				throw new NoSipAccountException();
			}

			//We found a match, return it
			id = sipAcct.get_id();

		} catch (SQLException sq) {
			sq.printStackTrace();
		}

		return id;
	}

	public void setDefaultAccount(Integer acctID)
			throws AccountNotEnabledException {
		try {
			Account acct = getHelper().getDaoForClass(Account.class)
					.queryForId(acctID);
			// If we get a valid account object, go ahead and delete
			// any previous default account objects
			if (acct != null) {
				// Throwing here happens before deleteAll, so an existing default row stays in
				// place; an unknown acctID does nothing at all.
				if (!acct.isAccountEnabled()) {
					throw new AccountNotEnabledException();
				}
				// Get rid of any previous default account rows
				deleteAll(DefaultAccount.class);
				// Create a new one and add the account and save it
				DefaultAccount da = new DefaultAccount();
				// Deleting before inserting keeps the DefaultAccount table at one row.
				da.setAccount(acct);
				insertItem(DefaultAccount.class, da);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void unsetDefaultAccount(int accountID) {

		try {
			Account acct = getDefaultAccount();
			// Only clears the default when it points at the given account; any other account ID
			// leaves the table unchanged.
			if (acct.get_id().intValue() == accountID) {
				deleteAll(DefaultAccount.class);
				// Called again for its side effect: with the table now empty it picks the first
				// enabled account and stores it as the new default.
				getDefaultAccount();
			}
		} catch (AccountNotEnabledException e) {
			AppLog.w(TAG, "No enabled accounts after unsetDefaultAccount()");
		} catch (NoAccountsConfiguredException e) {
			AppLog.w(TAG, "No accounts configured after unsetDefaultAccount()");
		}

	}

	/**
	 * Pick Default Account by the following order:
	 * If DefaultAccount table has an account, return that
	 * else, pick the first Account with accountEnabled = true
	 * return the Account object (may be null)
	 */
	public Account getDefaultAccount() throws NoAccountsConfiguredException,
			AccountNotEnabledException {

		Account account = null;
		boolean createNew = true;

		try {
			// First we check to see if we have an account for DefaultAccount
			List<DefaultAccount> accountList =
					getHelper().getDaoForClass(DefaultAccount.class).queryForAll();
			// With more than one row, createNew stays true, so the code falls through to
			// re-picking: for example two stale rows are logged, the first enabled account is
			// chosen and deleteAll leaves exactly one new row.
			if ( accountList.size() > 1 ) {
				// This shouldn't happen. If it does, it's an internal error
				// We'll try to recover, but it might be the result of a
				// serious programming error
				AppLog.e(TAG, "Internal Error, Default account has more " +
						"than one row");
			} else if (accountList.size() == 1) {
					// We found an existing default account
					account = accountList.get(0).getAccount();
					if (account == null) {
						// We found a null account in the Default account
						// so we'll create a new one
						createNew = true;
					} else {
						// Existing default account not null, so assume success
						createNew = false;
					}
			}

			// Check to see if we need to create a new default account here
			if (createNew) {
				// Didn't have one that exists, or it wasn't valid
				// Try setting it to the user's first account
				// Do this by fetching accounts by account enabled = true
				QueryBuilder<Account, Integer> queryBuilder =
						getHelper().getDaoForClass(Account.class).queryBuilder();
				queryBuilder.where().eq("account_enabled", true);
				List<Account> accountListNew = queryBuilder.query();
				// Both exceptions come from this branch; the second count tells "no accounts at
				// all" apart from "accounts exist but none enabled".
				if (accountListNew.size() == 0) {
					// No accounts are set to enabled, so we can't create one
					// Or, they have no accounts at all
					if (getHelper().getDaoForClass(Account.class).
							queryBuilder().countOf() == 0) {
						AppLog.w(TAG,
								"Unable to set default account, " +
										"no accounts configured");
						throw new NoAccountsConfiguredException();
					} else {
						AppLog.w(TAG,
								"Unable to set default account, " +
										"none are set to enabled");
						throw new AccountNotEnabledException();
					}
				} else {
					// We found an account, so set it as default
					account = accountListNew.get(0);
					if (account != null) {
						// Clears any existing rows (including the duplicates or null-account row
						// that led here) before writing the new default.
						deleteAll(DefaultAccount.class);
						DefaultAccount da = new DefaultAccount();
						da.setAccount(account);
						getHelper().getDaoForClass(DefaultAccount.class).
								createOrUpdate(da);

					} else {
						AppLog.e(TAG, "Unknown error fetching " +
								"default account");
					}
				}
			}
		} catch (SQLException sqe) {
			sqe.printStackTrace();
		}
		// A stored default is returned as is, whether or not that account is still enabled; after
		// an SQLException the result may be null.
		return account;
	}

	/**
	 * Enables peer-to-peer accounts and the account with the given ID,
	 * disables all others.
	 *
	 * @param id ID of the account to keep enabled
	 */
	public void disableAllSipAccountsExcept(int id) {
		// Every account is visited, so the loop also enables the chosen one if it was off.
		List<Account> acctList = DatabaseManager.getInstance().getItems(Account.class);
		for(Account acct: acctList) {

			// disable all accounts but 'id' equal to id param
			if (acct.isPeerToPeer() || acct.get_id() == id) {
				// Peer-to-peer accounts stay enabled whatever id is given.
				acct.setAccountEnabled(true);
			} else {
				acct.setAccountEnabled(false);
			}
			// Each account is saved on its own; saveItem logs and swallows failures, so a failed
			// row does not stop the loop and earlier saves remain.
			DatabaseManager.getInstance().saveItem(Account.class, acct);
		}
	}

	public <T> T getItemByID(Class<T> clazz, Integer ID) {
		// Returns null both when no row has this ID and when the query fails; the failure is
		// logged.
		T item = null;
		try {
			Dao <T, Integer> dao = getHelper().getDaoForClass(clazz);
			item = dao.queryForId(ID);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getItemByID() for ID: " + ID, e);
		}
		return item;
	}

	public <T> List<T> getItems(Class<T> clazz) {
		List<T> items = new ArrayList<T>();
		try {
			items = getHelper().getDaoForClass(clazz).queryForAll();
		} catch (SQLException sqle) {
			AppLog.e(TAG, "SQLException caught in getItems(Class<T>)", sqle);
			// On failure the caller gets null rather than an empty list.
			items = null;
		}

		return items;
	}

	public <T> void saveItems(Class<T> clazz, List<T> list) {
		Dao<T, ?> dao = getHelper().getDaoForClass(clazz);

		for(T item: list) {
			try {
				// A failing item is logged and skipped; the remaining items are still saved.
				dao.createOrUpdate(item);
			} catch (SQLException e) {
				AppLog.e(TAG, "Error in generic saveItems", e);
			}
		}
	}

	public <T> DBReturnStatus<T> saveItem(Class<T> clazz, T item)
	{
		Dao <T, ?> dao = getHelper().getDaoForClass(clazz);
		Dao.CreateOrUpdateStatus daoStatus = null;
		DBReturnStatus<T> returnStatus = null;
		try {
			daoStatus = dao.createOrUpdate(item);
			// The status says whether createOrUpdate inserted a new row or updated an existing
			// one; the method returns null when the call throws.
			returnStatus = new DBReturnStatus<>(item, daoStatus.isCreated(),
					daoStatus.isUpdated());

		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown calling dao.creatorUpdate() " +
					"in saveItem()", e);
		}
		return returnStatus;
	}

	public <T> int getRowCount(Class<T> clazz) {
		int rowCount = 0;
		try {
			// Loads every row to count them; returns 0 on failure.
			rowCount = getHelper().getDaoForClass(clazz).queryForAll().size();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getRowCount()", e);
		}

		return rowCount;
	}

	public <T> CloseableIterator<T> getObjectIterator(Class<T> clazz) {
		PreparedQuery<T> preparedQuery;
		CloseableIterator<T> iterator = null;
		try {
			QueryBuilder<T, Integer> queryBuilder =
					getHelper().getDaoForClass(clazz).queryBuilder();
			preparedQuery = queryBuilder.prepare();
			// The caller owns the returned iterator and must close it; null when preparing or
			// opening fails.
			iterator = getHelper().getDao(clazz).iterator(preparedQuery);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getObjectIterator() " , e);
		}
		return iterator;
	}

	public <T> boolean insertItem(Class<T> clazz, T object) throws SQLException {
		getHelper().getDaoForClass(clazz).createOrUpdate(object);
		// Always returns false, even after a successful save; failure is signalled only by the
		// SQLException.
		return false;
	}

	public <T> void deleteAll(Class<T> clazz) {
		try {
			DeleteBuilder<T, Integer> deleteBuilder =
					getHelper().getDaoForClass(clazz).deleteBuilder();
			// No where clause, so every row of the table is removed.
			deleteBuilder.delete();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in generic deleteAll() ", e);
		}
	}

	public <T> boolean deleteItem(Class<T> clazz, T object) throws SQLException {
		try {
			getHelper().getDaoForClass(clazz).delete(object);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in generic deleteItem() ", e);
			// The original exception is only logged; the rethrown one carries just the class name.
			throw new SQLException("Exception in deleteItem(" + clazz.getName() + ")");
		}
		return true;
	}

	public <T> boolean deleteItemByID(Class<T> clazz, Integer id) throws SQLException {
		try {
			getHelper().getDaoForClass(clazz).deleteById(id);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in generic deleteItemByID() ", e);
			throw new SQLException("Exception in deleteItemByID(" + clazz.getName() + ")" );
		}
		return true;
	}

	public Account getAccount(Integer accountID) throws SQLException {
		Account acct = null;
		try {
			// queryForEq returns a list and only its first element is used.
			acct = getHelper().getDaoForClass(Account.class).
					queryForEq("_id", accountID).get(0);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getAccount() with Account ID:  " +
					accountID, e);
			throw(new SQLException("DatabaseManager", "Exception fetching " +
					"account by ID: " + accountID));
		}
		return acct;
	}

	public Account getAccountByAccountLabel(String label) {
		Account acct = null;
		try {
			List<Account> acctList = getHelper().getDaoForClass(Account.class).
					queryForEq("account_label", label);
			// Returns an account only when exactly one row has this label; zero or several matches
			// both give null.
			if (acctList.size() == 1) {
				acct = acctList.get(0);
			} else {
				AppLog.e(TAG, "Error in getAccountByAccountLabel() with " +
						"label, multiple accounts with same label:  " + label );
				acct = null;
			}
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getAccountByAccountLabel() with " +
					"label:  " +
					label, e);
		}
		return acct;
	}

	public Account getAccountByDomain(String domainName) {
		Account acct = null;
		try {
			QueryBuilder <Account, Integer> qb =
					getHelper().getDaoForClass(Account.class).queryBuilder();
			qb.where().eq("domain_name", domainName);
			// First account with this domain_name, or null.
			acct = qb.queryForFirst();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getAccount() with domainName:  " +
					domainName, e);
		}
		return acct;
	}

	public List<History> getHistory(boolean onlyMissed) {
		List<History> list = new ArrayList<>();
		QueryBuilder<History, Integer> queryBuilder =
				getHelper().getDaoForClass(History.class).queryBuilder();
		try {
			// Newest calls first; with onlyMissed the list holds only INBOUND_MISSED calls.
			queryBuilder.orderBy("callStartDate", false);
			if (onlyMissed) {
				queryBuilder.where().eq("callType", CallTypes.INBOUND_MISSED);
			}
			list = queryBuilder.query();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in getHistory", e);
		}
		return list;
	}

	public void deleteFavorite(String contactID) {
		try {
			DeleteBuilder<Favorite, Integer> db = getHelper().getDaoForClass(Favorite.class)
					.deleteBuilder();
			db.where().eq("contactID", contactID);
			db.delete();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error deleting favorite", e);
		}
	}

	public void insertFavorite(String contactID) {
		long count = getFavoriteCount();
		Favorite f = new Favorite();
		f.setContactID(contactID);
		// The new favorite goes at the end: with three positioned favorites (0, 1, 2) the count is
		// 3, so it gets position 3.
		f.setPosition((int) count);

		try {
			insertItem(Favorite.class, f);
		} catch (SQLException e) {
			AppLog.e(TAG, "Error inserting favorite", e);
		}
	}

	public void updateFavorite(Integer contactID, boolean isFavorite) {
		try {
			UpdateBuilder<Favorite, Integer> updateBuilder = getHelper().getDaoForClass(Favorite.class)
					.updateBuilder();
			Long favoriteCount = null;
			if (isFavorite) {
				favoriteCount = getFavoriteCount();
			}
			// Marking as favorite appends it after the current count; unmarking sets position to
			// null, which also drops it from getFavoriteCount.
			updateBuilder.updateColumnValue("position", favoriteCount);
			// contactID is stored as text, so the integer is converted before matching.
			updateBuilder.where().eq("contactID", String.valueOf(contactID));
			updateBuilder.update();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in updateFavorite", e);
		}
	}

	public List<Favorite> getFavorites() {
		List<Favorite> list = new ArrayList<>();
		try {
			QueryBuilder<Favorite, Integer> queryBuilder = getHelper().getDaoForClass(Favorite.class)
					.queryBuilder();
			// Ascending by position; SQLite sorts null positions before all numbers.
			queryBuilder.orderBy("position", true);
			list = queryBuilder.query();
		} catch (SQLException e) {
			AppLog.e(TAG,
					"Error caught in getFavorites()", e);
		}
		return list;
	}

	public boolean deleteFromHistory(Integer id) {
		boolean rv = false;

		try {
			// Returns true whenever no exception occurs, even if no row had this ID.
			getHelper().getDaoForClass(History.class).deleteById(id);
			rv = true;
		} catch (SQLException e) {
			AppLog.e(TAG, "Error thrown in deleteFromHistory() for ID: " + id, e);
		}

		return rv;
	}

	public long getFavoriteCount() {
		long count = 0;
		try {
			// Find out how many favorites we currently have.
			QueryBuilder<Favorite, Integer> queryBuilder =
					getHelper().getDaoForClass(Favorite.class).queryBuilder();
			// Counts only rows with a position, so unmarked favorites are left out.
			count = queryBuilder.where().isNotNull("position").countOf();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in getFavoriteCount()", e);
		}
		return count;
	}

	public boolean haveNetworkSensitiveAccounts() {
		boolean networkSensitive = false;

		try {
			QueryBuilder <Account, Integer> qb =
					getHelper().getDaoForClass(Account.class).queryBuilder();
			// True if any account has use_mobile_data turned off.
			if (qb.where().eq("use_mobile_data", false).countOf() > 0) {
				networkSensitive = true;
			} else {
				networkSensitive = false;
			}
		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in haveNetworkSensitiveAccounts()", e);
		}

		return networkSensitive;
	}

	public boolean isFavorite(String contactID) {
		boolean exists = false;
		try {
			QueryBuilder<Favorite, Integer> queryBuilder =
					getHelper().getDaoForClass(Favorite.class).queryBuilder();
			if (queryBuilder.where().eq("contactID", contactID).countOf() > 0) {
				exists = true;
			} else {
				exists = false;
			}
		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in isFavorite()", e);
		}
		return exists;
	}

	public Contact getContactByName(String name) {
		Contact contact = null;

		try {
			QueryBuilder<Contact, Integer> queryBuilder =
					getHelper().getDaoForClass(Contact.class).queryBuilder();
			queryBuilder.where().eq("name", name);
			contact = queryBuilder.queryForFirst();
		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in getContactByName()", e);
		}

 		return contact;
	}

	public Map<String, Contact> getContactsAsMap() {
		Map<String, Contact> contactMap = new HashMap<>();
		try {
			QueryBuilder<Contact, Integer> queryBuilder =
					getHelper().getDaoForClass(Contact.class).queryBuilder();
			List<Contact> contactList = queryBuilder.query();
			for (Contact c: contactList) {
				// Keyed by getC_id(); if two contacts share a key the later row replaces the
				// earlier one.
				contactMap.put(c.getC_id(), c);
			}

		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in getContactsAsMap", e);
		}
		return contactMap;
	}

	/* Generic cursor getter for a class and a prepared query */
	public <T> Cursor getCursorForClassAndQuery(Class<T> clazz, PreparedQuery<T> query) {
		Cursor cursor = null;

		Dao<T, Integer> dao = getHelper().getDaoForClass(clazz);
		CloseableIterator<T> iterator;
		try {
			iterator = dao.iterator(query);
			AndroidDatabaseResults results =
					(AndroidDatabaseResults) iterator.getRawResults();
			// The iterator is not kept, so the returned cursor is the caller's only handle and
			// must be closed by it; null on failure.
			cursor = results.getRawCursor();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return cursor;
	}

	public <T> String getTableNameForClass(Class<T> clazz) {
		// Uses ORMLite's own table-name rule for the class.
		return DatabaseTableConfig.extractTableName(clazz);
	}


	public Cursor getContactsCursor(String pattern) {
		Cursor rval = null;

		// Null and empty patterns become "%%", whose length is 2, so no filter is added and all
		// contacts are returned.
		if (pattern == null)
			pattern = "";

		// A pattern without % is wrapped for substring match, for example "bo" becomes "%bo%"; a
		// pattern that already has % is used as is.
		if(!pattern.contains("%"))
			pattern = "%" + pattern + "%";

		try {
			Dao<Contact, Integer> dao = getHelper().getDaoForClass(Contact.class);
			QueryBuilder<Contact, Integer> qb = dao.queryBuilder();

			// Filters only when the pattern is longer than two characters: "%a%" (length 3)
			// filters, while a bare "%" does not.
			if (pattern.length() > 2) {
				qb.where().like("name", pattern);
			}

			qb.orderBy("name", true);

			PreparedQuery<Contact> preparedQuery = qb.prepare();

			CloseableIterator<Contact> iterator;
			iterator = dao.iterator(preparedQuery);
			AndroidDatabaseResults results =
					(AndroidDatabaseResults) iterator.getRawResults();
			rval = results.getRawCursor();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return rval;

	}


	/**
	 * Supporting class, holds a prepared query and an iterator over it
	 * and exposes the underlying raw cursor
	 * @param <T>
	 */
	public static class CustomCursor<T> {
		/**
		 * Holds the query iterator that backs the cursor; null until createCursor() succeeds.
		 */
		protected CloseableIterator<T> iterator;
		protected PreparedQuery<T> preparedQuery;


		/**
		 * Must be called before getCursor(), and DatabaseManager.init() must have run so the
		 * static helper is set.
		 */
		public void createCursor(Class<T> clazz) {
			try {
				QueryBuilder<T, Integer> queryBuilder =
						getHelper().getDaoForClass(clazz).queryBuilder();
				preparedQuery = queryBuilder.prepare();

				iterator =
						getHelper().getDao(clazz).iterator(preparedQuery);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Each call reads the raw cursor from the same iterator, so the cursor stays tied to that
		 * open iterator.
		 */
		public Cursor getCursor() {
			AndroidDatabaseResults adr =
					(AndroidDatabaseResults)this.iterator.getRawResults();
			return adr.getRawCursor();
		}

		public PreparedQuery<T> getPreparedQuery() {
			return preparedQuery;
		}

	}


	public Map<String, Integer> getSettingsVisibilityAsMap() {
		Map<String, Integer> settingsMap = new HashMap<>();
		try {
			QueryBuilder<SettingsFieldVisibility, Integer> queryBuilder =
					getHelper().getDaoForClass(SettingsFieldVisibility.class).queryBuilder();
			List<SettingsFieldVisibility> fields = queryBuilder.query();
			for (SettingsFieldVisibility field: fields) {
				// Maps field label to visibility; a repeated label keeps the last row's value.
				settingsMap.put(field.getFieldLabel(), field.getFieldVisibility());
			}

		} catch (SQLException e) {
			AppLog.e(TAG, "Error caught in getContactsAsMap", e);
		}
		return settingsMap;
	}

	public String getFieldDefaultValue(String fieldLabel) {
		String value = null;
		// Only the first matching row is used. An unknown label returns null.
		try {
			// Uses the first matching field from the db
			List<SettingsFieldVisibility> fields = getHelper().
					getDaoForClass(SettingsFieldVisibility.class).
					queryForEq("field_label", fieldLabel);
			if (!fields.isEmpty()) {
				value = fields.get(0).getDefaultValue();
			}
		} catch (SQLException e) {
			AppLog.e(TAG, "Unable to find settings field with name:  " + fieldLabel, e);
		}

		return value;
	}


}
