/*
 * Maps one SIP account onto the ORMLite table "account", one column per field, with plain getters
 * and setters and no checks. ORMLite builds loaded rows through the implicit no-argument
 * constructor and then sets the columns, so field initializers only matter for accounts that were
 * never saved. Boolean fields start false on a new instance, and getDtmfMode returns null until a
 * mode is set.
 */
package com.lanralin.instavoip.android.softphone.db.dao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.objects.TransportType;

/**
 * A SIP account. Ports, lifetime and time interval are kept as strings and parsed when the account
 * is configured. The string getters read null as "".
 */
@DatabaseTable(tableName = "account")
public class Account {

    /**
     * Null on a new instance until ORMLite creates the row and writes the generated key back;
     * unique and indexed, it identifies the account for updates and deletes.
     */
    @DatabaseField(canBeNull = false, generatedId = true, index = true, unique = true)
    private Integer _id;

    @DatabaseField(columnName = "account_label")
    private String accountLabel;

    /**
     * Defaults to false, so a new account does not use mobile data until the flag is set.
     */
    @DatabaseField(columnName = "use_mobile_data")
    private boolean useMobileData;

    /**
     * A new account starts disabled, since the field has no initializer.
     */
    @DatabaseField(columnName = "account_enabled")
    private boolean accountEnabled;

    @DatabaseField(columnName = "display_name")
    private String displayName;

    @DatabaseField(columnName = "user_name")
    private String userName;

    @DatabaseField(columnName = "domain_name")
    private String domainName;

    @DatabaseField(columnName = "auth_user_name")
    private String authUserName;

    @DatabaseField(columnName = "auth_password")
    private String authPassword;

    @DatabaseField(columnName = "proxy_server")
    private String proxyServer;

    /**
     * Kept as text: a caller parsing it with Integer.parseInt gets a NumberFormatException for the
     * "" returned when it is unset, so the empty case needs its own branch.
     */
    @DatabaseField(columnName = "proxy_port")
    private String proxyPort;

    /**
     * Same string form as the ports; for example "3600" parses to 3600, while the "" of an unset
     * value does not parse.
     */
    @DatabaseField(columnName = "registration_lifetime")
    private String registrationLifetime;

    @DatabaseField(columnName = "registration_keep_alive")
    private boolean registrationKeepAlive;

    /**
     * The column name spells "registrar" correctly, so the field's spelling never reaches the
     * database; renaming the field alone keeps the mapping.
     */
    @DatabaseField(columnName = "registration_registrar_caching")
    private boolean registrationRegistarCaching;

    /**
     * New accounts start on TCP, like AccountSettings.
     */
    @DatabaseField(columnName = "transport_type")
    private TransportType transportType = TransportType.TCP;

    @DatabaseField(columnName = "secure_rtp")
    private boolean secureRTP;

    @DatabaseField(columnName = "tcp_keep_alive")
    private boolean tcpKeepAlive;

    @DatabaseField(columnName = "intelligent_routing")
    private boolean intelligentRouting;

    @DatabaseField(columnName = "rtp_timeout")
    private boolean rtpTimeout;

    @DatabaseField(columnName = "time_interval")
    private String timeInterval;

    /**
     * peerToPeer, localPort and peerToPeerNetwork are separate columns; nothing here ties the two
     * strings to the flag, so they keep their values while the flag is false.
     */
    @DatabaseField(columnName = "peer_to_peer")
    private boolean peerToPeer;

    @DatabaseField(columnName = "local_port")
    private String localPort;

    @DatabaseField(columnName = "peer_to_peer_network")
    private String peerToPeerNetwork;

    /**
     * No initializer, unlike transportType, so getDtmfMode returns null for a new account until a
     * mode is set; the getter substitutes no default.
     */
    @DatabaseField(columnName = "dtmf_mode")
    private DTMFMode dtmfMode;

    @DatabaseField(columnName = "silence_suppression")
    private boolean silenceSuppression;

    /**
     * Returns the boxed id; unboxing it before the account is saved throws a NullPointerException.
     */
    public Integer get_id() {
        return _id;
    }

    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getAccountLabel() {
        // The setters store null as given, so the column stays NULL and only the getter turns it
        // into "".
        return (accountLabel == null) ? "" : accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public boolean isUseMobileData() {
        return useMobileData;
    }

    public void setUseMobileData(boolean useMobileData) {
        this.useMobileData = useMobileData;
    }

    public boolean isAccountEnabled() {
        return accountEnabled;
    }

    public void setAccountEnabled(boolean accountEnabled) {
        this.accountEnabled = accountEnabled;
    }

    public String getDisplayName() {
        return (displayName == null) ? "" : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserName() {
        return (userName == null) ? "" : userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDomainName() {
        return (domainName == null) ? "" : domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getAuthUserName() {
        return (authUserName == null) ? "" : authUserName;
    }

    public void setAuthUserName(String authUserName) {
        this.authUserName = authUserName;
    }

    public String getAuthPassword() {
        return (authPassword == null) ? "" : authPassword;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public String getProxyServer() {
        return (proxyServer == null) ? "" : proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    public String getProxyPort() {
        return (proxyPort == null) ? "" : proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getRegistrationLifetime() {
        return (registrationLifetime == null) ? "" : registrationLifetime;
    }

    public void setRegistrationLifetime(String registrationLifetime) {
        this.registrationLifetime = registrationLifetime;
    }

    public boolean isRegistrationKeepAlive() {
        return registrationKeepAlive;
    }

    public void setRegistrationKeepAlive(boolean registrationKeepAlive) {
        this.registrationKeepAlive = registrationKeepAlive;
    }

    public boolean isRegistrationRegistarCaching() {
        return registrationRegistarCaching;
    }

    /**
     * Spelled "Registrar" here and "Registar" in the getter; both use the same field.
     */
    public void setRegistrationRegistrarCaching(boolean registrationRegistarCaching) {
        this.registrationRegistarCaching = registrationRegistarCaching;
    }

    /**
     * Returns TCP for a new account from the field initializer, but null after
     * setTransportType(null).
     */
    public TransportType getTransportType() {
        return transportType;
    }

    public void setTransportType(TransportType transportType) {
        this.transportType = transportType;
    }

    public boolean isSecureRTP() {
        return secureRTP;
    }

    public void setSecureRTP(boolean secureRTP) {
        this.secureRTP = secureRTP;
    }

    public boolean isTcpKeepAlive() {
        return tcpKeepAlive;
    }

    public void setTcpKeepAlive(boolean tcpKeepAlive) {
        this.tcpKeepAlive = tcpKeepAlive;
    }

    public boolean isIntelligentRouting() {
        return intelligentRouting;
    }

    public void setIntelligentRouting(boolean intelligentRouting) {
        this.intelligentRouting = intelligentRouting;
    }

    public boolean isRtpTimeout() {
        return rtpTimeout;
    }

    public void setRtpTimeout(boolean rtpTimeout) {
        this.rtpTimeout = rtpTimeout;
    }

    public String getTimeInterval() {
        return (timeInterval == null) ? "" : timeInterval;
    }

    public void setTimeInterval(String timeInterval) {
        this.timeInterval = timeInterval;
    }

    public boolean isPeerToPeer() {
        return peerToPeer;
    }

    public void setPeerToPeer(boolean peerToPeer) {
        this.peerToPeer = peerToPeer;
    }

    public String getLocalPort() {
        return (localPort == null) ? "" : localPort;
    }

    public void setLocalPort(String localPort) {
        this.localPort = localPort;
    }

    public String getPeerToPeerNetwork() {
        return (peerToPeerNetwork == null) ? "" : peerToPeerNetwork;
    }

    public void setPeerToPeerNetwork(String peerToPeerNetwork) {
        this.peerToPeerNetwork = peerToPeerNetwork;
    }

    public DTMFMode getDtmfMode() {
        return dtmfMode;
    }

    public void setDtmfMode(DTMFMode dtmfMode) {
        this.dtmfMode = dtmfMode;
    }

    public boolean isSilenceSuppression() {
        return silenceSuppression;
    }

    /**
     * Like the other setters, it changes only this object; the row keeps its old value until the
     * object is saved again.
     */
    public void setSilenceSuppression(boolean silenceSuppression) {
        this.silenceSuppression = silenceSuppression;
    }
}
