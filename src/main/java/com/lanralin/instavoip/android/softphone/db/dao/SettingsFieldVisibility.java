/*
 * One configurable settings field per row in field_visibility: its label, how it may be shown
 * (editable, view-only or hidden), and a default value. The constants give both the allowed
 * visibility codes and the column names for queries.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "field_visibility")
public class SettingsFieldVisibility {
    /**
     * These codes are stored as plain ints in the field_visibility column. Nothing here limits the
     * column to these three values.
     */
    public static final int VISIBILITY_EDITABLE = 0;
    public static final int VISIBILITY_VIEW_ONLY = 1;
    public static final int VISIBILITY_HIDDEN = 2;
    public static final String FIELD_NAME_ID = "_id";
    public static final String FIELD_NAME_FIELD_LABEL = "field_label";
    public static final String FIELD_NAME_VISIBILITY = "field_visibility";
    public static final String FIELD_NAME_DEFAULT_VALUE = "default_value";
    /**
     * The generated id uses the explicit "_id" column name, the same name FIELD_NAME_ID gives to
     * queries.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_NAME_ID, generatedId = true, index = true, unique = true)
    private Integer _id;

    // display name value of field
    @DatabaseField(columnName = FIELD_NAME_FIELD_LABEL)
    private String fieldLabel;
    // visibility value
    @DatabaseField(columnName = FIELD_NAME_VISIBILITY)
    private int fieldVisibility = VISIBILITY_EDITABLE;
    // default value
    @DatabaseField(columnName = FIELD_NAME_DEFAULT_VALUE)
    private String defaultValue;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }


    public int getFieldVisibility() {
        return fieldVisibility;
    }

    /**
     * Any int is accepted. Values other than 0, 1 or 2 are stored without change.
     */
    public void setFieldVisibility(int fieldVisibility) {
        this.fieldVisibility = fieldVisibility;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
