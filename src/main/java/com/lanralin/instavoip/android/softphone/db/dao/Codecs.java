package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;

/**
 * One codec of an ordered codec list. The id is the engine's codec value, so it is not generated.
 * Rows with no position sort last.
 */
public abstract class Codecs {

    public static final String FIELD_NAME_POSITION = "position";
    public static final String FIELD_NAME_PREFERENCES = "preferences_id";

    @DatabaseField(canBeNull = false, id = true, index = true, unique = true)
    protected Integer _id;

    @DatabaseField(columnName = FIELD_NAME_POSITION)
    protected Integer position;

    /**
     * The Preferences row whose codec list holds this codec.
     */
    @DatabaseField(columnName = FIELD_NAME_PREFERENCES, foreign = true)
    protected Preferences preferences;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
}
