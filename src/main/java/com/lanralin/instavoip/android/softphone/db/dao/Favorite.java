/*
 * One favorite in the favorites table: the contact's name, preferred number, position, contact id
 * and a ContactType. The two constants let queries filter or sort by contact id and position using
 * the column names the annotations use.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "favorites")
public class Favorite {
    /**
     * This matches the field name, so the column has the same name as ORMLite's default.
     */
    public static final String FIELD_NAME_CONTACT_ID = "contactID";
    public static final String FIELD_NAME_POSITION = "position";
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    protected Integer _id;
    /**
     * With no columnName given, these columns take the Java field names.
     */
    @DatabaseField
    protected String contactName;
    @DatabaseField
    protected String preferredContactNumber;
    /**
     * A new Favorite that never has setPosition called is stored with position 0. Several such
     * rows end up with the same position.
     */
    @DatabaseField(columnName = FIELD_NAME_POSITION)
    protected Integer position = 0;
    /**
     * The contact id is a String here, while ContactStats keeps its contact id as an Integer.
     */
    @DatabaseField(columnName = FIELD_NAME_CONTACT_ID)
    protected String contactID;
    @DatabaseField
    protected ContactType contactType;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }


    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPreferredContactNumber() {
        return preferredContactNumber;
    }

    public void setPreferredContactNumber(String preferredContactNumber) {
        this.preferredContactNumber = preferredContactNumber;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getContactID() {
        return contactID;
    }

    public void setContactID(String contactID) {
        this.contactID = contactID;
    }

    public ContactType getContactType() {
        return contactType;
    }

    public void setContactType(ContactType contactType) {
        this.contactType = contactType;
    }
}
