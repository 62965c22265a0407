package com.garnelio.db;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Brand hooks DatabaseHelper calls when it creates the database: extra tables after the common
 * ones, and extra seed data after the common seed SQL. This brand adds none.
 */
public class DatabaseHelperExt {

    public static void createDBExt(ConnectionSource connectionSource) throws SQLException {
    }

    public static void initNewDBExt(SQLiteDatabase db) throws IOException {
    }
}
