package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the database versions whose migration scripts must run. The state is static and shared
 * by every caller in the process.
 */
public class UpgradeUtils {

    private static final String TAG = "UpgradeHelper";

    /**
     * A unique set acting as a prioritized queue
     */
    protected static final Set<Integer> mVersionSet = new LinkedHashSet<>();

    /**
     * Add a DB upgrade version
     *
     * @param version - version whose migration script is to be run
     */
    public static final void addUpgrade(int version) {
        AppLog.d(TAG, "Adding " + version + " to upgrade path");
        // Duplicates are ignored, and scripts run in the order versions were first added, not
        // sorted. Adding 5, 3, 5 yields 5, 3.
        mVersionSet.add(version);
    }

    /**
     * Method provides a list of all SQL commands to upgrade a database
     *
     * @param resources - needed to query on SQL scripts
     * @return list of all scripts to run an upgrade against a DB, based on what was added to this
     * class
     */
    public static List<String> availableUpdates(Resources resources) {
        List<String> updates = new ArrayList<>();
        for (Integer version : mVersionSet) {
            // For example, version 7 loads "updates/migration-7.sql".
            String fileName = String.format("updates/migration-%s.sql", version);
            AppLog.d(TAG, "Adding db version [" + version + "] to update list, loading file [" + fileName + "]");
            // Need String[] here
            String[] splitSql = DBUtils.loadAssetFile(resources, fileName).split("\\r?\\n");
            for (String sql : splitSql) {
                if (DBUtils.isNotComment(sql)) {
                    updates.add(sql);
                }
            }
        }
        // This list is empty if no version was added.
        return updates;
    }
}
