/*
 * Loads the contact list off the main thread through the shared DatabaseManager, using the filter
 * string given when the loader was built.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;

public class ContactsCursorLoader extends CursorLoader {

    protected String mFilterString;

    public ContactsCursorLoader(Context context, String s) {
        super(context);
        mFilterString = s;
    }

    @Override
    public Cursor loadInBackground(){
        // Runs on the loader's worker thread, and the returned cursor is handed back to the
        // loader's callbacks.
        return DatabaseManager.getInstance().getContactsCursor(mFilterString);
    }

}
