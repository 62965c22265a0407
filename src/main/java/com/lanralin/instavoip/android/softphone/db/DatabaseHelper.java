/*
 * Manages the app's SQLite database through ORMLite. On first creation it builds eleven entity
 * tables, then the extension tables, then runs seed SQL from InitializeUtils and the extension
 * seeding. On a version bump, onUpgrade registers each crossed version with UpgradeUtils and runs
 * the statements it hands back. DAOs are built once per entity class and cached by class name.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.Contact;
import com.lanralin.instavoip.android.softphone.db.dao.ContactStats;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SettingsFieldVisibility;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.garnelio.db.DatabaseHelperExt;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    // name of the database file
    private static final String DATABASE_NAME = "SemoSoftphone.sqlite";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 1;
    // DAO objects cached by class name
    private HashMap<String, Dao<Class<?>, Integer>> daoCache = new HashMap<String, Dao<Class<?>, Integer>>();

    /**
     * Static, so every instance reads resources from whichever context was passed to the most
     * recent constructor; initNewDB and onUpgrade depend on it.
     */
    private static Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource source) {
        AppLog.d(TAG, "DatabaseHelper.onCreate()");

        try {
            // Entity tables are created before any seed SQL runs, so the inserts in initNewDB have
            // tables to write into.
            TableUtils.createTable(connectionSource, History.class);
            TableUtils.createTable(connectionSource, Account.class);
            TableUtils.createTable(connectionSource, Favorite.class);
            TableUtils.createTable(connectionSource, Contact.class);
            TableUtils.createTable(connectionSource, ContactStats.class);
            TableUtils.createTable(connectionSource, Preferences.class);
            TableUtils.createTable(connectionSource, CodecsData.class);
            TableUtils.createTable(connectionSource, CodecsWiFi.class);
            TableUtils.createTable(connectionSource, DefaultAccount.class);
            TableUtils.createTable(connectionSource, SipAccountMapping.class);
            TableUtils.createTable(connectionSource, SettingsFieldVisibility.class);

            // Extension tables come after the core tables and before any seeding, matching the
            // order of the two seeding calls below.
            DatabaseHelperExt.createDBExt(source);

            initNewDB(db);

            DatabaseHelperExt.initNewDBExt(db);

        } catch (IOException ioe) {
            // Failures are logged and swallowed, so onCreate returns normally and any tables
            // created before the failure stay in place.
            ioe.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", ioe);
        } catch (SQLException e) {
            e.printStackTrace();
            AppLog.e(TAG, "Exception initializing database", e);
        }

    }

    public void initNewDB(final SQLiteDatabase db) throws IOException {
        AppLog.d(TAG, "DatabaseManager.initNewDB()");
        ArrayList<String> initDBSQL = InitializeUtils.getInitSQL(context.getResources());

        // Each statement gets its own transaction: a failing one is logged and rolled back,
        // because setTransactionSuccessful was never reached, and the loop moves on to the next.
        // Empty strings are skipped.
        for (String statement : initDBSQL) {
            if (statement.length() == 0) continue;
            db.beginTransaction();
            try {
                AppLog.d(TAG, "Executing statement: " + statement);
                db.execSQL(statement);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                AppLog.e(TAG, "Exception during SQL init", e);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        AppLog.i(TAG, "onUpgrade, oldVersion=[" + oldVersion + "], newVersion=[" + newVersion + "]");

        try {

            // Walks every version after oldVersion up to newVersion. For example, going from 1 to
            // 3 registers 2 and then 3, while versions with no case, such as 4 to 6, register
            // nothing.
            for (int cnt = oldVersion + 1; cnt <= newVersion; cnt++) {
                switch (cnt) {
                    case 2:
                    case 3:
                        UpgradeUtils.addUpgrade(cnt);
                        break;
                    case 7:
                        UpgradeUtils.addUpgrade(cnt);
                    case 8:
                        UpgradeUtils.addUpgrade(cnt);
                        break;
                    default:
                        break;
                }
            }

            // Called only after the loop has registered every version, so the returned list covers
            // the whole upgrade span.
            List<String> availableUpdates = UpgradeUtils.availableUpdates(context.getResources());

            AppLog.d(TAG, "Found a total of " + availableUpdates.size() + " update statements");
            // Unlike initNewDB, there is no inner catch here: the first failing statement is
            // rolled back, the remaining statements are skipped, and the outer catch logs it.
            // Statements that ran earlier stay committed.
            for (String statement : availableUpdates) {
                database.beginTransaction();
                try {
                    AppLog.d(TAG, "Executing statement: " + statement);
                    database.execSQL(statement);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error executing sql while upgrading database", e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the given class. It will create it or just give the cached
     * value.
     */
    @SuppressWarnings("unchecked")
    public <T> Dao<T, Integer> getDaoForClass(Class<T> clazz) {

        // The cache is keyed by fully qualified class name, and the casts are unchecked because
        // the map stores every DAO under one wildcard type.
        Dao<T, Integer> toReturn = (Dao<T, Integer>) daoCache.get(clazz.getName());

        if (toReturn == null) {
            try {
                toReturn = getDao(clazz);
                daoCache.put(clazz.getName(), (Dao<Class<?>, Integer>) toReturn);
            } catch (SQLException e) {
                // When getDao throws, nothing is cached and null is returned, so the next call for
                // the same class tries again.
                e.printStackTrace();
            }
        }
        return toReturn;
    }


}
