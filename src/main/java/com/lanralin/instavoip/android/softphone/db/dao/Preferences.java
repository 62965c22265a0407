/*
 * Holds app preferences in one table row: a logging switch, an optional STUN server, and two codec
 * collections stored in their own tables.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "preferences")
public class Preferences {

    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    /**
     * New objects default to logging off. A value read from the database replaces this.
     */
    @DatabaseField(columnName = "enable_logging")
    private boolean enableLogging = false;

    @DatabaseField(columnName = "stun_server")
    private String stunServer;

    /**
     * Eager means the data codecs load together with the Preferences row.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<CodecsData> dataCodecs;

    /**
     * Lazy means the WiFi codecs are read from the database while the collection is iterated, so
     * the database connection must still be open then.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<CodecsWiFi> wifiCodecs;

    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getStunServer() {
        return stunServer;
    }

    public void setStunServer(String stunServer) {
        this.stunServer = stunServer;
    }

    public ForeignCollection<CodecsData> getDataCodecs() {
        return dataCodecs;
    }

    public void setDataCodecs(ForeignCollection<CodecsData> dataCodecs) {
        this.dataCodecs = dataCodecs;
    }

    public ForeignCollection<CodecsWiFi> getWifiCodecs() {
        return wifiCodecs;
    }

    public void setWifiCodecs(ForeignCollection<CodecsWiFi> wifiCodecs) {
        this.wifiCodecs = wifiCodecs;
    }

    public boolean isEnableLogging() {
        return enableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        this.enableLogging = enableLogging;
    }

    /**
     * Only null or empty turns STUN off. For example, "" gives false, but " " gives true because
     * only the length is checked.
     */
    public boolean isStunEnabled() {
        return stunServer != null && stunServer.length() > 0;
    }
}
