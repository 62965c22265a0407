/*
 * Maps a reduced view of the account table: id, label and enabled flag.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "account")
public class AccountNames {


    /**
     * Without id or generatedId, ORMLite treats this as an ordinary column, not the table's id.
     */
    @DatabaseField
    private Integer _id;

    @DatabaseField(columnName = "account_label")
    private String accountLabel;

    @DatabaseField(columnName = "account_enabled")
    private boolean accountEnabled;



    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    /**
     * Widgets that show items through toString display the label, or null if no label is set.
     */
    @Override
    public String toString() {
        return accountLabel;
    }
}
