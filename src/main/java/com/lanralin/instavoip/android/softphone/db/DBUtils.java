/*
 * Static helpers for database setup: one reads a whole asset file into a string, and the other
 * tells SQL statements apart from comment lines.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.res.Resources;

import com.lanralin.instavoip.android.softphone.utils.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBUtils {

    public static final String TAG = "DBUtils";

    /**
     * Sizes the buffer from available() and decodes the bytes with the platform default charset;
     * an IOException is logged and rethrown unchecked, so callers never get a partial result.
     */
    public static String loadAssetFile(Resources resources, String fileName){
        try{
            InputStream in = resources.getAssets().open(fileName);

            byte[] buffer = new byte[in.available()];
            in.read(buffer);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(buffer);
            bos.close();
            in.close();

            return bos.toString();

        }catch(IOException ioe){
            AppLog.e(TAG, "IOException: " + ioe);
            throw new RuntimeException(ioe);
        }
    }

    public static boolean  isNotComment(String statement) {
        // A null counts as not a comment, and only a literal leading "--" or "#" marks one, so "
        // -- note" with a leading space returns true.
        if (statement == null || (!statement.startsWith("--") && !statement.startsWith("#"))) return true;
        return false;
    }
}
