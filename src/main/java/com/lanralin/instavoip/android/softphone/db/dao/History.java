/*
 * Maps one logged call to the ORMLite table "history": its start and end times, number, call type,
 * and the matched contact's id and name. The contact's name is a column of this row, separate from
 * the Contact table.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;

import java.util.Date;

/**
 * One finished call of the local call log.
 */
@DatabaseTable(tableName = "history")
public class History {

    /**
     * With no columnName, the columns take the field names; queries order by callStartDate and
     * filter on callType.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    /**
     * The call's duration is not stored; it follows from the two dates, for example end.getTime()
     * - start.getTime() = 90000 ms for a 90-second call.
     */
    @DatabaseField
    private Date callStartDate;

    @DatabaseField
    private Date callEndDate;

    @DatabaseField
    private String callNumber;

    /**
     * Kept as an enum column; the getter returns null if no type was set.
     */
    @DatabaseField
    private CallTypes callType;

    /**
     * The local Contact's _id, or null when the number matched no contact.
     */
    @DatabaseField
    private Integer contactID;

    @DatabaseField
    private String contactName;

    /**
     * ORMLite needs this no-argument constructor to build the rows it reads from the table.
     */
    public History() {
    }

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public Date getCallStartDate() {
        return callStartDate;
    }

    public void setCallStartDate(Date callStartDate) {
        this.callStartDate = callStartDate;
    }

    public Date getCallEndDate() {
        return callEndDate;
    }

    public void setCallEndDate(Date callEndDate) {
        this.callEndDate = callEndDate;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public CallTypes getCallType() {
        return callType;
    }

    public void setCallType(CallTypes callType) {
        this.callType = callType;
    }

    /**
     * Boxed so that the null of an unmatched number survives; unboxing it in that case throws.
     */
    public Integer getContactID() {
        return contactID;
    }

    public void setContactID(Integer contactID) {
        this.contactID = contactID;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
