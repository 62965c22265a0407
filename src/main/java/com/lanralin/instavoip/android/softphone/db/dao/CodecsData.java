package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Codec order used on mobile data.
 */
@DatabaseTable(tableName = "codecs_data")
public class CodecsData extends Codecs {
}
