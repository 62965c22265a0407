/*
 * A row in default_account that points to one Account through a foreign key, so queries can load
 * the chosen account.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "default_account")
public class DefaultAccount {


    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    /**
     * With foreignAutoRefresh, loading this row also runs a query to fill in all of the Account's
     * fields, not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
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
