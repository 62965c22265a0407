/*
 * Maps a caller-chosen integer id to an Account through the account_id foreign key in
 * sip_account_mapping.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "sip_account_mapping")
public class SipAccountMapping {

    public static final String FIELD_NAME_ACCOUNT_ID = "account_id";

    /**
     * The id uses id = true, not generatedId, so the caller must set _id before insert. Inserting
     * the same id twice breaks the unique constraint.
     */
    @DatabaseField(canBeNull = false, id = true, index = true, unique = true)
    private Integer _id;

    /**
     * foreignAutoRefresh loads the full Account whenever a mapping is queried.
     */
    @DatabaseField(columnName = SipAccountMapping.FIELD_NAME_ACCOUNT_ID, foreign = true, foreignAutoRefresh = true)
    private Account account;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public Account getAccount() {
        return account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }
}
