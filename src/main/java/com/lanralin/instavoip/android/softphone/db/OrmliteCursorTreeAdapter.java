/*
 * A generic CursorTreeAdapter base that turns each cursor row into a typed object using an ORMLite
 * PreparedQuery, then passes that object to abstract bind methods that subclasses implement. The
 * cursor-based bind calls from the framework map the current row and forward it. Without an
 * override of getChildrenCursor, groups have no children.
 */
package com.lanralin.instavoip.android.softphone.db;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorTreeAdapter;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;

public abstract class OrmliteCursorTreeAdapter<T> extends CursorTreeAdapter {
    PreparedQuery<T> mQuery;

    public OrmliteCursorTreeAdapter(Context context, Cursor cursor, PreparedQuery<T> query) {
        // The true flag turns on auto-requery, so the adapter refreshes when the cursor's content
        // changes.
        super(cursor, context, true);
        mQuery = query;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // No separate child query is defined here, so groups have no children.
        return null;
    }

    @Override
    public void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        try {
            // mapRow reads the cursor's current row through the AndroidDatabaseResults wrapper,
            // with no object cache. If it throws, the typed bind is skipped and the view keeps
            // whatever it showed before.
            T item = mQuery.mapRow(new AndroidDatabaseResults(cursor, null));
            bindGroupView(view, context, item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public abstract void bindGroupView(View view, Context context, T item);


    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        try {
            // Child rows are mapped with the same group query, so any child cursor a subclass
            // supplies must have the same columns as the group rows.
            T item = mQuery.mapRow(new AndroidDatabaseResults(cursor, null));
            bindChildView(view, context, item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public abstract void bindChildView(View view, Context context, T item);

    /**
     * Only later binds use the new query; the cursor is not requeried.
     */
    public void setQuery(PreparedQuery<T> query) {
        mQuery = query;
    }
}
