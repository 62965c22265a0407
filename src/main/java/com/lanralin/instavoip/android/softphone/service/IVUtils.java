/*
 * Bridges the app's stored account, preference and codec records to the VoIP engine's
 * configuration, and maps engine account status values to string resources. configureAccounts
 * reads Account records and keeps one SipAccountConfig per account label in the static accountMap.
 * It fills each config through populateSipAccountConfig and enables or disables it by the current
 * network type. It then rewrites the SipAccountMapping table from the account order the engine
 * reports, read through getAccountList and accountPositions. cleanUp destroys every config in that
 * map and starts an empty one, so the next configureAccounts builds fresh configs. configureStun
 * and configureCodecs push preference and codec records into the engine's info subsystem
 * separately.
 */
package com.lanralin.instavoip.android.softphone.service;

import android.content.Context;

import com.google.gson.Gson;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.Codecs;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.Preferences;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.instavoip.infosubsystem.InfoSubsystems;
import com.lanralin.instavoip.android.softphone.objects.DTMFMode;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.minovex.instavoip.CallManager;
import com.minovex.instavoip.CertificateInfo;
import com.minovex.instavoip.InfoSubsystem;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.info.AudioCodecList;
import com.minovex.instavoip.info.PreferredList;
import com.minovex.instavoip.info.SipAccountConfig;
import com.minovex.instavoip.ve.AudioCodecInfo;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IVUtils {

    private final static String TAG = "IVUtils";
    /**
     * Shared across calls and keyed by account label, holding the engine config built for each
     * enabled account. Entries are added by configureAccounts and dropped only all at once by
     * cleanUp, so a disabled account keeps its entry with enabled set to false.
     */
    private static Map<String, SipAccountConfig> accountMap = new HashMap<String, SipAccountConfig>();


    /**
     * Fallbacks used by populateSipAccountConfig when the stored text for a number does not parse.
     */
    private static final int    ProxyPortDefault            = 0;
    private static final int    RegistrationLifetimeDefault = 3600;
    private static final int    RtpTimeoutInterval          = 60;
    private static final int    LocalPortDefault            = 0;

    public static void cleanUp() {
        // Iterates the current map, then swaps in a new one, so no destroyed config stays
        // reachable through accountMap.
        Map<String, SipAccountConfig> map = accountMap;

        for (SipAccountConfig sipAccountConfig : map.values()) {
            SipAccountConfig.Factory.destroy(sipAccountConfig);
        }

        accountMap = new HashMap<String, SipAccountConfig>();
    }

    /**
     * Returns true when an engine account was created, disabled, or had its enabled state flipped,
     * which tells the caller the engine configuration changed. Field updates to existing accounts
     * alone do not set it.
     */
    public static boolean configureAccounts(InstaVoIP instavoip, Context context) {
        boolean updateRequired = false;
        ConnectionMonitor.NetworkType network = ConnectionMonitor.getConnectionType(context);
        Preferences p = DatabaseManager.getInstance().getPreferences();
        boolean addRemoveAccount = false;
        List<Account> accounts = DatabaseManager.getInstance().getItems(Account.class);
        // Labels of accounts enabled in the database; any label the engine reports outside this
        // set is disabled below.
        Set<String> accountIDSet = new HashSet<String>();

        for (Account a : accounts) {
            if (a.isAccountEnabled()) {
                AppLog.d(TAG, "Adding account to map: " + a.getAccountLabel());
                accountIDSet.add(a.getAccountLabel());
            } else
                AppLog.d(TAG, "Not adding account to map: " + a.getAccountLabel());
        }

        /*
         * Disable accounts that are no longer enabled in the database
         */
        Map<String, Integer> accountPositionMap = accountPositions(getAccountList(instavoip));
        // The engine's own account list drives this loop, so accounts the engine holds but the
        // database has disabled or deleted are caught. A label missing from accountMap can only be
        // logged.
        Set<String> accountKeySet = accountPositionMap.keySet();
        for (String s : accountKeySet) {
            if (!accountIDSet.contains(s)) {
                SipAccountConfig deletedAccount = accountMap.get(s);
                if (deletedAccount != null) {
                    deletedAccount.setEnabled(false);
                    addRemoveAccount = true;
                } else {
                    AppLog.e(TAG, "Error attempting to delete account from SipAccountConfig, accountMap contained no object");
                }
            }
        }
        Map<String, Account> accountDaoMapByName = new HashMap<String, Account>();

        /*
         * Build list of updated and added accounts
         */
        for (Account a : accounts) {
            SipAccountConfig account = null;

            // Only mobile data can disable an account, when the account may not use it. With no
            // network known yet it stays enabled: the network type change that follows only
            // reconfigures accounts that are sensitive to mobile data.
            boolean allowedByNetwork = (network != ConnectionMonitor.NetworkType.MOBILE) || a.isUseMobileData();
            if (a.isAccountEnabled()) {
                AppLog.d(TAG, "Adding account to config: " + a.getAccountLabel());
                accountDaoMapByName.put(a.getAccountLabel(), a);
                // Existing configs are reused by label, so a relabelled account gets a new config
                // while its old label is disabled by the earlier loop.
                account = accountMap.get(a.getAccountLabel());
                // A newly built config counts as previously disabled.
                boolean wasEnabled = false;
                if (account == null) {
                    account = SipAccountConfig.Factory.build();
                    accountMap.put(a.getAccountLabel(), account);
                    addRemoveAccount = true;
                } else {
                    // Read before populateSipAccountConfig, which sets enabled from the database
                    // flag and would hide the previous engine state.
                    wasEnabled = account.isEnabled();
                }
                populateSipAccountConfig(a, p.isStunEnabled(), account, instavoip);
                // Example: on mobile data an account with isUseMobileData false gets
                // allowedByNetwork false; if its config was enabled, this flip sets
                // addRemoveAccount.
                if (wasEnabled != allowedByNetwork)
                    addRemoveAccount = true;
                // Overrides the enabled value populateSipAccountConfig just wrote, so the network
                // rule decides the final state.
                account.setEnabled(allowedByNetwork);
            } else {
                AppLog.d(TAG, "Skipping account [ " + a.getAccountLabel() + " ], it is not enabled ");
            }
        }

        /*
         * Rebuild the stored mapping of account positions to accounts
         */
        accountPositionMap = accountPositions(getAccountList(instavoip));
        // Positions are re-read after the configs above changed, and the table is emptied first,
        // so it holds only the engine's current order.
        DatabaseManager.getInstance().deleteAll(SipAccountMapping.class);

        Set<Map.Entry<String, Integer>> accountPositionEntrySet = accountPositionMap.entrySet();
        for (Map.Entry<String, Integer> entry : accountPositionEntrySet) {
            SipAccountMapping sam = new SipAccountMapping();
            // The row id is the account's zero-based position in the engine list; for a label with
            // no enabled database account the row's account stays null.
            sam.set_id(entry.getValue());
            sam.setAccount(accountDaoMapByName.get(entry.getKey()));
            // A failed insert is logged and skipped, and the remaining rows are still written.
            try {
                DatabaseManager.getInstance().insertItem(SipAccountMapping.class, sam);
            } catch (SQLException e) {
                AppLog.wtf(TAG, "Error adding account to mapping");
                e.printStackTrace();
            }
        }
        if(addRemoveAccount)
            updateRequired = true;
        return updateRequired;
    }

    /**
     * Reads the engine's info tree as a JSON buffer and parses it with Gson into InfoSubsystems;
     * with no engine or no info subsystem an empty InfoSubsystems is returned instead.
     */
    public static InfoSubsystems getAccountList(InstaVoIP instavoip) {
        InfoSubsystems ifs;
        if (instavoip == null || instavoip.infoSubsystem() == null) {
            ifs = new InfoSubsystems();
        } else {
            InfoSubsystem.InfoData info = instavoip.infoSubsystem().persistTreeToMemory("info");
            String str = info.buffer();
            Gson gson = new Gson();
            ifs = gson.fromJson(str, InfoSubsystems.class);
        }
        return ifs;
    }

    /**
     * Maps each account label, as reported by the Info Subsystem, to its
     * position in the reported account list.
     */
    public static Map<String, Integer> accountPositions(InfoSubsystems ifs) {
        // Positions follow list order starting at 0; if a label repeats, its later position
        // overwrites the earlier one.
        int position = 0;
        Map<String, Integer> map = new HashMap<String, Integer>();
        for (com.lanralin.instavoip.android.softphone.instavoip.infosubsystem.Account a : ifs.voip.accounts) {
            String label = a.label;
            map.put(label, position++);
        }
        return map;
    }

    /**
     * Copies one stored Account into the engine config sac. Numeric fields are stored as text and
     * fall back to the defaults above when parsing fails; for example, an empty proxy port gives
     * 0. Selecting TLS also installs a certificate validation listener on ivoip.
     */
    public static void populateSipAccountConfig(Account a, boolean enableStun, SipAccountConfig sac, InstaVoIP ivoip) {
        sac.setLabel(a.getAccountLabel());
        sac.setEnabled(a.isAccountEnabled());
        sac.setDisplayName(a.getDisplayName());
        sac.setUser(a.getUserName());
        sac.setDomain(a.getDomainName());
        sac.setAuthPassword(a.getAuthPassword());
        sac.setAuthUsername(a.getAuthUserName());

        // Proxy settings.
        sac.setProxyServer(a.getProxyServer());
        try {
            sac.setProxyPort(Integer.valueOf(a.getProxyPort()));
        } catch (NumberFormatException e) {
            sac.setProxyPort(ProxyPortDefault);
            AppLog.d(TAG, "Using default proxyPort, " + ProxyPortDefault + ", for account: [" + a.getAccountLabel() + "]");
        }
        try {
            sac.setRegistrationLifetime(Integer.valueOf(a.getRegistrationLifetime()));
        } catch (NumberFormatException e) {
            sac.setRegistrationLifetime(RegistrationLifetimeDefault);
            AppLog.d(TAG, "Using default registration lifetime, " + RegistrationLifetimeDefault + ", for account: [" + a.getAccountLabel() + "]");
        }

        sac.setKeepAlive(a.isRegistrationKeepAlive());
        sac.setRegistrarAddressCaching(a.isRegistrationRegistarCaching());

        // Any transport type other than TCP or TLS leaves AUTO.
        SipAccountConfig.TransportType tt = SipAccountConfig.TransportType.AUTO;
        switch(a.getTransportType()){
            case TCP:
                tt = SipAccountConfig.TransportType.TCP;
                break;
            case TLS:
                tt = SipAccountConfig.TransportType.TLS;
                configureTLSOptions(ivoip);
                break;
        }
        sac.setTransport(tt);
        if (a.isSecureRTP()) {
            sac.setRtpSecurityPreference(SipAccountConfig.ProtectionOption.REQUIRE);
        } else {
            sac.setRtpSecurityPreference(SipAccountConfig.ProtectionOption.DISABLED);
        }

        sac.setChild("sip.tcp_keepalive.enabled", a.isTcpKeepAlive());

        sac.setChild("sip.rtp.audio_decoder.dc_blocker", 0);

        /// Intelligent Routing
        sac.setStunEnable(a.isIntelligentRouting());
        sac.setChild("sip.rport", a.isIntelligentRouting());

        sac.setChild("sip.rtp.call_timeout.enabled", a.isRtpTimeout());
        // Example: a stored interval of "abc" fails to parse, and the empty catch leaves the
        // default of 60.
        Integer timeInterval = RtpTimeoutInterval;
        try {
            timeInterval = Integer.valueOf(a.getTimeInterval());
        } catch (NumberFormatException e) {
        }
        sac.setChild("sip.rtp.call_timeout.interval", timeInterval.intValue());

        // Both branches take the same user and domain; only the engine call differs,
        // configureP2pUser for peer-to-peer accounts and configureDomainUser otherwise.
        if (a.isPeerToPeer()) {
            sac.configureP2pUser(a.getUserName(), a.getDomainName());
        } else {
            sac.configureDomainUser(a.getUserName(), a.getDomainName());
        }

        try {
            sac.setLocalPort(Integer.valueOf(a.getLocalPort()));
        } catch (NumberFormatException e) {
            sac.setLocalPort(LocalPortDefault);
        }

        sac.setLocalInterfaceHint(a.getPeerToPeerNetwork());

        // Maps the stored DTMF mode to the engine's string value; a null or unlisted mode falls
        // through to outOfBand.
        DTMFMode mode = a.getDtmfMode();
        if (mode == DTMFMode.DTMF_MODE_IN) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "inBand");
        } else if (mode == DTMFMode.DTMF_MODE_OUT) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand");
        } else if (mode == DTMFMode.DTMF_MODE_IN_PREF) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "inBand_prefer");
        } else if (mode == DTMFMode.DTMF_MODE_OUT_PREF) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand_prefer");
        } else if (mode == DTMFMode.DTMF_MODE_NONE) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "none");
        } else if (mode == DTMFMode.DTMF_MODE_SIP_INFO) {
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "sip_info");
        } else
            sac.setChild("sip.rtp.audio_encoder.dtmf.mode", "outOfBand");

        sac.setChild("sip.rtp.audio_encoder.dtmf.fixed_length", true);
        sac.setChild("sip.rtp.audio_encoder.silence_suppression", a.isSilenceSuppression());
        sac.setChatEnabled(true);
    }

    private static void configureTLSOptions(InstaVoIP instavoip) {
        instavoip.callManager().sipService().setOnCertificateValidationListener(new CallManager.SipService.OnCertificateValidationListener() {
            @Override
            public boolean OnCertificateValidation(CertificateInfo certificateInfo) {
                //Control whether we accept and authorize the TLS SSL handshake
                return true;
            }
        });
    }

    /**
     * Sets the server only when STUN is enabled in preferences; when it is disabled the engine's
     * existing server value is left unchanged.
     */
    public static void configureStun(InstaVoIP instavoip) {
        Preferences pref = DatabaseManager.getInstance().getPreferences();
        if (pref.isStunEnabled()) {
            instavoip.infoSubsystem().setChild("network.stun.server", pref.getStunServer());
        }

    }

    /**
     * Rebuilds the engine's "default" preferred codec list from the database: mobile data selects
     * CodecsData records, and any other network type selects CodecsWiFi records.
     */
    public static void configureCodecs(Context context, InstaVoIP ivoip) {
        ConnectionMonitor.NetworkType network = ConnectionMonitor.getConnectionType(context);
        PreferredList p = ivoip.infoSubsystem().codecManager().findPreferredList("default");
        AudioCodecList acl = p.audioCodecList();
        // Cleared first so the engine list ends up holding exactly the stored codecs in stored
        // order.
        acl.clear();

        Class<? extends Codecs> klass = CodecsWiFi.class;
        if (network == ConnectionMonitor.NetworkType.MOBILE) {
            klass = CodecsData.class;
        }
        List<? extends Codecs> l = DatabaseManager.getInstance().getItems(klass);
        // Sorts ascending by position, with a null position treated as Integer.MAX_VALUE so it
        // goes last; for example, positions 2, null, 0 give the order 0, 2, null.
        Collections.sort(l, new Comparator<Codecs>() {
            @Override
            public int compare(Codecs c0, Codecs c1) {
                int c0int = (c0.getPosition() != null) ? c0.getPosition() : Integer.MAX_VALUE;
                int c1int = (c1.getPosition() != null) ? c1.getPosition() : Integer.MAX_VALUE;
                return c0int - c1int;
            }
        });
        for (Codecs c : l) {
            // Each record's id is used as the engine codec number; an id that maps to INVALID is
            // added as G711U instead.
            AudioCodecInfo.Codec codec = AudioCodecInfo.Codec.valueOf(c.get_id().intValue());
            if (codec == AudioCodecInfo.Codec.INVALID) codec = AudioCodecInfo.Codec.G711U;
            acl.add(codec);
        }
    }

    /**
     * An error event maps through the error table, otherwise through the status table.
     */
    public static int getResourceStringForAccountStatusChangeEvent(AccountStatusChangeEvent acsc) {
        int outStatus;
        if (acsc.isError()) {
            outStatus = getResourceStringForAccountError(acsc.getError());
        } else {
            outStatus = getResourceStringForAccountStatus(acsc.getStatus());
        }
        return outStatus;
    }

    /**
     * An error value not listed in the switch leaves the result at 0.
     */
    public static int getResourceStringForAccountError(com.minovex.instavoip.callmgr.Account.Error inError) {
        int outStatus = 0;
        switch (inError) {
            case CREATE_FAILURE:
                outStatus = R.string.account_status_error_create_failure;
                break;
            case DEREGISTER_FAILURE:
                outStatus = R.string.account_status_error_deregister_failure;
                break;
            case DESTROY_FAILURE:
                outStatus = R.string.account_status_error_destroy_failure;
                break;
            case NONE:
                outStatus = R.string.account_status_error_none;
                break;
            case PROTOCOL_ERROR:
                outStatus = R.string.account_status_error_protocol_error;
                break;
            case PROXY_AUTH_FAILURE:
                outStatus = R.string.account_status_error_proxy_auth_failure;
                break;
            case PROXY_ERROR:
                outStatus = R.string.account_status_error_proxy_error;
                break;
            case PROXY_TIMEOUT:
                outStatus = R.string.account_status_error_proxy_timeout;
                break;
            case REGISTER_FAILURE:
                outStatus = R.string.account_status_error_register_failure;
                break;
            case RESTART_FAILURE:
                outStatus = R.string.account_status_error_restart_failure;
                break;
        }
        return outStatus;
    }

    public static int getResourceStringForAccountStatus(com.minovex.instavoip.callmgr.Account.Status inStatus) {
        int outStatus;
        // A null status maps to the unknown string before the switch.
        if (inStatus == null) return R.string.account_status_unknown;
        switch (inStatus) {
            case CONFIGURED:
                outStatus = R.string.account_status_configured;
                break;
            case CONFIGURING:
                outStatus = R.string.account_status_configuring;
                break;
            case NOT_CONFIGURED:
                outStatus = R.string.account_status_not_configured;
                break;
            case P2P_REGISTERED:
                outStatus = R.string.account_status_p2p_registered;
                break;
            case PROXY_REGISTERED:
                outStatus = R.string.account_status_registered;
                break;
            case PROXY_REGISTERING:
                outStatus = R.string.account_status_registering;
                break;
            default:
                outStatus = R.string.account_status_unknown;
                break;
        }
        return outStatus;
    }

    /**
     * String form of the status lookup: it compares against the exact, case-sensitive enum
     * constant names and returns the unknown string for anything else.
     */
    public static int getResourceStringForAccountStatus(String inStatus) {
        return inStatus.equals("CONFIGURED") ? R.string.account_status_configured : inStatus.equals("CONFIGURING") ? R.string.account_status_configuring
                : inStatus.equals("NOT_CONFIGURED") ? R.string.account_status_not_configured : inStatus.equals("P2P_REGISTERED") ? R.string.account_status_p2p_registered :
                inStatus.equals("PROXY_REGISTERED") ? R.string.account_status_registered : inStatus.equals("PROXY_REGISTERING") ? R.string.account_status_registering
                : R.string.account_status_unknown;
    }
}
