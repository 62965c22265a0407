/*
 * Gathers SQL statements from every file in the app's "init" asset folder, in the order the asset
 * listing returns them, splitting each file on LF or CRLF line breaks and keeping only lines
 * DBUtils.isNotComment accepts, so each kept line must be one complete statement.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;

public class InitializeUtils {
    public static ArrayList<String> getInitSQL(Resources resources) throws IOException {
        ArrayList<String> initStatements = new ArrayList<>();

        String[] assetFileList = resources.getAssets().list("init");

        // Load each of the files in this directory and add them to our array list
        for (String file : assetFileList) {
            String filepath = "init/" + file;
            String[] splitSql = DBUtils.loadAssetFile(resources, filepath).split("\\r?\\n");

            for (String sql : splitSql) {
                if (DBUtils.isNotComment(sql)) {
                    initStatements.add(sql);
                }
            }
        }

        return initStatements;
    }


}
