package com.minovex.instavoip.info;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The configuration of a SIP account. Factory.build() appends a new account node to the info
 * tree's voip.accounts list; its position there is the account id the phone line manager uses.
 */
@Namespace("minovex::instavoip")
@Name("ISipAccountConfig")
@Platform(include = "ive_api_info_sip_account_config.h")
public class SipAccountConfig extends IAccountConfig {
    /**
     * Instances come from Factory.build() or Account.config().
     */
    protected SipAccountConfig() {}

    public static class Factory extends Pointer {
        public static native SipAccountConfig build();

        /**
         * Releases the Java-side handle; the account node stays in the tree.
         */
        public static native void destroy(SipAccountConfig config);
    }

    public native void setDisplayName(String displayName);
    public native void setUser(String user);
    public native void setDomain(String domain);
    public native void setAuthUsername(String authUsername);
    public native void setAuthPassword(String authPassword);
    public native void setProxyServer(String proxyServer);
    public native void setProxyPort(int proxyPort);
    public native void setRegistrationLifetime(int seconds);
    public native void setKeepAlive(boolean keepAlive);
    public native void setRegistrarAddressCaching(boolean caching);
    public native void setStunEnable(boolean enable);
    public native void setLocalPort(int localPort);
    public native void setLocalInterfaceHint(String interfaceHint);
    public native void setChatEnabled(boolean enabled);

    /**
     * Registers as a peer-to-peer user: no proxy registration.
     */
    public native void configureP2pUser(String user, String domain);

    /**
     * Registers the user with the domain's proxy.
     */
    public native void configureDomainUser(String user, String domain);

    /**
     * The Java enum is converted to its native peer; a null argument throws NullPointerException.
     */
    public void setTransport(TransportType transport) { setTransport(transport.toCpp()); }
    private native void setTransport(@ByRef _TransportType transport);

    public void setRtpSecurityPreference(ProtectionOption option) { setRtpSecurityPreference(option.toCpp()); }
    private native void setRtpSecurityPreference(@ByRef _ProtectionOption option);

    @Name("TransportType")
    public static class _TransportType extends Pointer {
        @Const @ByRef public static native _TransportType valueOf(int value);
        public native int value();
        public native String name();
    }
    /**
     * Each constant calls the native valueOf when the enum is first used, so the native library
     * has to be loaded by then.
     */
    public enum TransportType {
        AUTO(0),
        UDP(1),
        TCP(2),
        TLS(3);

        private final _TransportType _value;
        TransportType(int value) { _value = _TransportType.valueOf(value); }
        public int value() { return _value.value(); }
        public _TransportType toCpp() { return _value; }
        /** Gets the enum constant with a specified value; unknown values give AUTO */
        public static TransportType valueOf(int value) {
            for (TransportType e : values())
                if (e.value() == value)
                    return e;
            return AUTO;
        }
    }

    @Name("ProtectionOption")
    public static class _ProtectionOption extends Pointer {
        @Const @ByRef public static native _ProtectionOption valueOf(int value);
        public native int value();
        public native String name();
    }
    /**
     * RTP security preference: never protect, protect when the peer offers it, or require it.
     */
    public enum ProtectionOption {
        DISABLED(0),
        OPTIONAL(1),
        REQUIRE(2);

        private final _ProtectionOption _value;
        ProtectionOption(int value) { _value = _ProtectionOption.valueOf(value); }
        public int value() { return _value.value(); }
        public _ProtectionOption toCpp() { return _value; }
        /** Gets the enum constant with a specified value; unknown values give DISABLED */
        public static ProtectionOption valueOf(int value) {
            for (ProtectionOption e : values())
                if (e.value() == value)
                    return e;
            return DISABLED;
        }
    }
}
