/*
 * Wraps a native account object through JavaCPP, exposing SIP header edits, activation, creation
 * of calls, chat sessions, contacts and requests, and status, error and configuration queries.
 * Native status and error codes arrive as small pointer types (_Status, _Error) and are turned
 * into Java enums by matching their integer values. Presence content is handed to native code by
 * copying the message's native address, nulling the caller's wrapper and then passing the copy.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.info.IAccountConfig;
import com.minovex.instavoip.info.SipAccountConfig;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Binds this class to the native IAccount type in the minovex::instavoip namespace, declared in
 * the named header.
 */
@Name("IAccount") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_account.h")
/**
 * A single user account.
 */
public class Account extends Pointer {
    /**
     * Protected, so accounts come from native methods that return this type, such as account() on
     * Call, ChatSession and Contact, rather than from Java construction.
     */
    protected Account() {
    }

    public native void sipRemoveHeader(String key);

    public native void sipReplaceHeader(String key, String value);

    public native void sipAddHeader(String key, String value);

    public native void setNotificationContent(String type, String subtype,
                                               String content, String feature);

    public native void activate();

    public native void deactivate();

    public native VoipRequest newSipOptionsRequest(String uri);

    public native VoipRequest newVoipRequest(String uri, String content);

    public native Call newCall();

    public native ChatSession newChatSession(String uri);

    public native Contact newContact(String resource, String eventType);

    public native String label();

    public native String type();

    public native boolean enabled();

    /**
     * Compares through the native operator==; because the parameter is Account, this overloads
     * rather than overrides Object.equals(Object), so collections and equals(Object) calls do not
     * use it.
     */
    public native @Name ("operator==") boolean equals(@Const Account other);

    /**
     * Gets the status of the account.
     */
    public Status status() { return Status.valueOf(_status()); }
    /**
     * Returns a reference to a native constant; status() converts it with Status.valueOf(_Status),
     * which compares integer values, so an unrecognized code becomes NOT_CONFIGURED.
     */
    @Name("status") private native @ByRef @Const _Status _status();

    /**
     * Gets the error of the account. Returns the most recent error.
     */
    public Error lastErr() { return Error.valueOf(_lastErr()); }
    /**
     * Same pattern as _status(); an unrecognized native error code is reported as NONE.
     */
    @Name("lastErr") private native @ByRef @Const _Error _lastErr();

    /**
     * Gets the account config based on the account type.
     */
    public IAccountConfig config() {
        // Only the type string "sip" is recognized; any other type yields null, so callers must
        // check the result before use.
        if(type().equals("sip")) return configAsSipAccount();
        return null;
    }
    private native SipAccountConfig configAsSipAccount();

    /**
     * Restarts the account.
     */
    public native void restart();

    /**
     * Applies the account's configuration changes.
     */
    public native void reconfigure();

    // Hands the native message over to the account and detaches the Java wrapper from it
    public void setPresenceContentAndDestroy(PresenceMessage presence_) {
        // Copy the address first, because setNull() on the next line clears it on presence_ and
        // the native call still needs it.
        Pointer presenceCopy = new Pointer(presence_);
        // After this, presence_.isNull() is true, so later use of the caller's wrapper cannot
        // reach the handed-over message.
        presence_.setNull();
        _setPresenceContentAndDestroy(presenceCopy);
    }
    @Name("setPresenceContentAndDestroy")private native void _setPresenceContentAndDestroy(@Cast("minovex::instavoip::IPresenceMessage*")Pointer presence_);

    /**
     * Mirror of the native Status constant: valueOf(int) returns a reference to the native
     * constant for that integer, and name() supplies the text that Status.toString() returns.
     */
    @Name("Status")public static class _Status extends Pointer {
        public native int value();
        public static native @ByRef @Const _Status valueOf(int runtimeConstant);
        public native String name();
    }
    public enum Status {
        /**
         * Each constant calls native code while the enum initializes, so the native method must be
         * linked before Status is first used.
         */
        NOT_CONFIGURED(_Status.valueOf(0)),
        CONFIGURING(_Status.valueOf(1)),
        CONFIGURED(_Status.valueOf(2)),
        P2P_REGISTERED(_Status.valueOf(3)),
        PROXY_REGISTERING(_Status.valueOf(4)),
        PROXY_REGISTERED(_Status.valueOf(5));
        private final _Status _value;
        Status(_Status value) { _value = value; }
        public int value() { return _value.value(); }
        public String toString() { return _value.name(); }
        public _Status toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static Status valueOf(int value) {
            // Linear scan over the six constants, with one native value() call per constant.
            for (Status e : values())
                if (e.value() == value)
                    return e;
            // Any unmatched code, for example 7, falls back to NOT_CONFIGURED instead of throwing,
            // so an unknown status reads the same as a real NOT_CONFIGURED.
            return NOT_CONFIGURED;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static Status valueOf(_Status value) {
            for (Status e : values())
                if (e.value() == value.value())
                    return e;
            return NOT_CONFIGURED;
        }
    }
    @Name("Error")public static class _Error extends Pointer {
        public native int value();
        public static native @ByRef @Const _Error valueOf(int runtimeConstant);
        public native String name();
    }
    public enum Error {
        /**
         * Apart from NONE (0), the codes run consecutively from 0x2328 to 0x2330.
         */
        NONE(_Error.valueOf(0x0000)),
        PROTOCOL_ERROR(_Error.valueOf(0x2328)),
        PROXY_ERROR(_Error.valueOf(0x2329)),
        PROXY_AUTH_FAILURE(_Error.valueOf(0x232a)),
        PROXY_TIMEOUT(_Error.valueOf(0x232b)),
        CREATE_FAILURE(_Error.valueOf(0x232c)),
        DESTROY_FAILURE(_Error.valueOf(0x232d)),
        REGISTER_FAILURE(_Error.valueOf(0x232e)),
        RESTART_FAILURE(_Error.valueOf(0x232f)),
        DEREGISTER_FAILURE(_Error.valueOf(0x2330));
        private final _Error _value;
        Error(_Error value) { _value = value; }
        public int value() { return _value.value(); }
        public String toString() { return _value.name(); }
        public _Error toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static Error valueOf(int value) {
            for (Error e : values())
                if (e.value() == value)
                    return e;
            // Unmatched codes map to NONE, so an unknown error reads the same as no error.
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static Error valueOf(_Error value) {
            for (Error e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
}
