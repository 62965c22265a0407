package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.table.DatabaseTable;

/**
 * Codec order used on Wi-Fi.
 */
@DatabaseTable(tableName = "codecs_wifi")
public class CodecsWiFi extends Codecs {
}
