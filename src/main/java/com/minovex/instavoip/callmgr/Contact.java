/*
 * Wraps a native contact subscription through JavaCPP. Callers set request and notification
 * parameters and content, then subscribe, unsubscribe or request a single update, and accept or
 * reject incoming requests. Presence content is handed over as in Account: the native address is
 * copied, the caller's wrapper is nulled and the copy is passed on. Error codes become a Java enum
 * by integer comparison.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IContact") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_contact.h")
/**
 * Enables subscription to contact-based event packages.
 */
public class Contact extends Pointer {
    /**
     * Protected; contacts come from Account.newContact(resource, eventType).
     */
    protected Contact() {
    }

    /**
     * Native operator== added as an overload; Object.equals(Object) is left unchanged.
     */
    @Name ("operator==") public native boolean equals(Contact other);


    // Hands the native message over to the contact and detaches the Java wrapper from it
    public void setPresenceContentAndDestroy(PresenceMessage presence_) {
        // setNull() on the next line clears the address of presence_, so it is copied here first.
        Pointer presenceCopy = new Pointer(presence_);
        // From here on presence_.isNull() is true, so the caller's wrapper cannot reach the
        // handed-over message.
        presence_.setNull();
        _setPresenceContentAndDestroy(presenceCopy);
    }
    @Name("setPresenceContentAndDestroy")private native void _setPresenceContentAndDestroy(@Cast("minovex::instavoip::IPresenceMessage*")Pointer presence_);

    public native @ByRef Account account();

    public native void addRequestParameters(String name, String value);

    public native void addNotificationParameters(String name, String value);

    public native void replaceRequestParameters(String name, String value);

    public native void replaceNotificationParameters(String name, String value);

    public native void setRequestContent(String contentType, String subType,
                                         String messageContent, String contentDispositionType);

    public native void setNotificationContent(String contentType, String subType,
                                              String messageContent, String contentDispositionType);

    public native void subscribe();

    public native void unsubscribe();

    public native void requestSingleUpdate();

    public native void accept();

    public native void reject();

    public native void destroy();


    @Name("Error") public static class _Error extends Pointer {
        public native int value();
        public static native @ByRef @Const _Error valueOf(int runtimeConstant);
        public native String name();
    }
    public enum Error {
        /**
         * Apart from NONE, the codes run consecutively from 0x2454 to 0x2458.
         */
        NONE(_Error.valueOf(0x0000)),
        PROTOCOL(_Error.valueOf(0x2454)),
        AUTHENTICATION(_Error.valueOf(0x2455)),
        PEER_REJECTED(_Error.valueOf(0x2456)),
        PEER_TERMINATED(_Error.valueOf(0x2457)),
        TIMEOUT(_Error.valueOf(0x2458));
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
            // Any code outside the listed values, for example 0x2459, yields NONE instead of an
            // exception.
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
