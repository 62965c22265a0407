/*
 * Maps a contact to the ORMLite table "contact" with a generated key, a source id, name, number
 * and an optional favorite position. The FIELD_NAME constants hold the column names, so queries
 * can refer to them without repeating the strings.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A locally stored contact. The _id column lets its raw cursor back a CursorAdapter.
 */
@DatabaseTable(tableName = "contact")
public class Contact {

    public static final String FIELD_NAME_C_ID = "c_id";
    public static final String FIELD_NAME_NAME = "name";
    public static final String FIELD_NAME_NUMBER = "number";
    public static final String FIELD_NAME_FAVORITE_POSITION = "favorite_position";

    /**
     * Null until ORMLite inserts the row and writes the generated key back.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    /**
     * Id of the contact in its source.
     */
    @DatabaseField(columnName = FIELD_NAME_C_ID)
    private String c_id;

    /**
     * Unlike the Account getters, these return null as stored, so callers must handle a missing
     * name or number themselves.
     */
    @DatabaseField(columnName = FIELD_NAME_NAME)
    private String name;

    @DatabaseField(columnName = FIELD_NAME_NUMBER)
    private String number;

    /**
     * Null when the contact is not a favorite.
     */
    @DatabaseField(columnName = FIELD_NAME_FAVORITE_POSITION)
    private Integer favoritePosition;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getC_id() {
        return c_id;
    }

    public void setC_id(String c_id) {
        this.c_id = c_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Boxed, so callers must check for null before unboxing it into an int.
     */
    public Integer getFavoritePosition() {
        return favoritePosition;
    }

    public void setFavoritePosition(Integer favoritePosition) {
        this.favoritePosition = favoritePosition;
    }
}
