package com.lanralin.instavoip.android.softphone.db.dao;

/**
 * Where a favorite's contact comes from. Stored by constant name.
 */
public enum ContactType {
    LOCAL,
    SERVER,
    PHONE
}
