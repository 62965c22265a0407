/*
 * Wraps a native chat session through JavaCPP: sending text or raw-byte messages, accepting or
 * rejecting, setting content, URIs and SIP headers, and reading the peer's identity. The
 * byte-array send passes the whole array and its length to a protected native overload. Chat error
 * codes become a Java enum by integer comparison.
 */
package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Name("IChatSession") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_chat_session.h")
public class ChatSession extends Pointer{
    /**
     * Protected; sessions come from Account.newChatSession(uri).
     */
    protected ChatSession() {
    }

    public void sendMessage(byte[] msgBytes){
        // Always sends the whole array; to send part of it, copy that slice first. A null array
        // throws NullPointerException at msgBytes.length, before any native code runs.
        sendMessage(msgBytes, msgBytes.length);
    }

    public native void sendMessage(String msg);
    protected native void sendMessage(@Cast("const char*") byte[] msgBytes, int length);

    public native String peerReplyToFullUri();

    public native void setContent(String content, String contentEncoding, String contentMessage);

    public native void accept();

    public native void reject();

    public native void destroy();

    public native String fullUri();

    public native String domain();

    public native String user();

    public native String display();

    public native String replyToFullUri();

    public native void setUri(String uri);

    public native void setPeerReplyToUri(String uri);

    public native void setReplyToUri(String uri);

    public native void sipReplaceHeader(String key, String value);

    public native void sipAddHeader(String key, String value);

    public native void sipRemoveHeader(String key);

    public native @ByRef Account account();

    /**
     * Overloads Object.equals(Object) with the native operator== rather than overriding it.
     */
    public native @Name ("operator==") boolean equals(ChatSession otherChat);


    @Name("Error") public static class _Error extends Pointer {
        public native int value();
        public static native @ByRef @Const _Error valueOf(int runtimeConstant);
        public native String name();
    }
    public enum Error {
        NONE(_Error.valueOf(0x0000)),
        /**
         * Apart from NONE, the codes run consecutively from 0x23f0 to 0x23fb.
         */
        MEMORY(_Error.valueOf(0x23f0)),
        NETWORK(_Error.valueOf(0x23f1)),
        PROTOCOL(_Error.valueOf(0x23f2)),
        AUTHENTICATION(_Error.valueOf(0x23f3)),
        BAD_REQUEST(_Error.valueOf(0x23f4)),
        PEER_NOT_FOUND(_Error.valueOf(0x23f5)),
        TIMEOUT(_Error.valueOf(0x23f6)),
        PEER_REJECTED(_Error.valueOf(0x23f7)),
        SERVER_FAILURE(_Error.valueOf(0x23f8)),
        NO_CHAT_CONTEXT(_Error.valueOf(0x23f9)),
        ALREADY_REJECTED(_Error.valueOf(0x23fa)),
        UNKNOWN(_Error.valueOf(0x23fb));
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
            // Unmatched codes return NONE, not UNKNOWN, so an unrecognized error reads the same as
            // no error.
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
