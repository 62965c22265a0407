/*
 * Holds per-contact usage counters in the contact_stats table. Each row has the contact's id, IM,
 * call and SMS counts, and separate total counts for IM and calls only. The public constants hold
 * the column names so that queries can refer to the same strings the annotations use.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "contact_stats")
public class ContactStats {

    /**
     * These names must match the columnName values below, or queries built from them will target
     * missing columns.
     */
    public static final String FIELD_NAME_IM_COUNT = "im_count";
    public static final String FIELD_NAME_CALL_COUNT = "call_count";
    public static final String FIELD_NAME_SMS_COUNT = "sms_count";
    public static final String FIELD_NAME_TOTAL_IM_COUNT = "total_im_count";
    public static final String FIELD_NAME_TOTAL_CALL_COUNT = "total_call_count";
    public static final String FIELD_NAME_CONTACT_ID = "contact_id";
    /**
     * The database assigns this id on insert. Until then the primitive int reads 0.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    protected int _id;
    /**
     * All counters are boxed Integers, so an unset or NULL column reads as null, not 0. Callers
     * that add to them must handle null first.
     */
    @DatabaseField(columnName = FIELD_NAME_CONTACT_ID)
    protected Integer contactID;
    @DatabaseField(columnName = FIELD_NAME_IM_COUNT)
    protected Integer imCount;
    @DatabaseField(columnName = FIELD_NAME_CALL_COUNT)
    protected Integer callCount;
    @DatabaseField(columnName = FIELD_NAME_SMS_COUNT)
    protected Integer smsCount;
    /**
     * Only IM and calls have a total column. SMS has no matching total field.
     */
    @DatabaseField(columnName = FIELD_NAME_TOTAL_IM_COUNT)
    protected Integer totalImCount;
    @DatabaseField(columnName = FIELD_NAME_TOTAL_CALL_COUNT)
    protected Integer totalCallCount;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public Integer getContactID() {
        return contactID;
    }

    public void setContactID(Integer contactID) {
        this.contactID = contactID;
    }

    public Integer getImCount() {
        return imCount;
    }

    public void setImCount(Integer imCount) {
        this.imCount = imCount;
    }

    public Integer getCallCount() {
        return callCount;
    }

    public void setCallCount(Integer callCount) {
        this.callCount = callCount;
    }

    public Integer getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(Integer smsCount) {
        this.smsCount = smsCount;
    }

    public Integer getTotalImCount() {
        return totalImCount;
    }

    public void setTotalImCount(Integer totalImCount) {
        this.totalImCount = totalImCount;
    }

    public Integer getTotalCallCount() {
        return totalCallCount;
    }

    public void setTotalCallCount(Integer totalCallCount) {
        this.totalCallCount = totalCallCount;
    }
}
