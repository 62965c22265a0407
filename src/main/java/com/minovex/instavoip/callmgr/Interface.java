package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The call manager's event interface. Events the phone line manager does not handle itself are
 * passed to PhoneLineHandler.callmgrInterfaceEventExtraProcessing().
 */
@Namespace("minovex::instavoip")
@Name("ICallmgrInterface")
@Platform(include = "ive_api_cm_interface.h")
public class Interface extends Pointer {
    protected Interface() {}

    /**
     * One call manager event. Events are created natively and are only valid during the callback
     * that passes them.
     */
    @Name("IEvent")
    public static class Event extends Pointer {
        protected Event() {}

        /**
         * An unlisted native type reads as NONE.
         */
        public Type type() { return Type.valueOf(_type()); }
        @Name("type") private native @ByRef @Const _Type _type();

        /**
         * Returns the next SIP header name of the message behind the event, or "" when there are
         * no more.
         */
        public native String sipNextHeaderName();

        /**
         * Returns the value of the named SIP header, or "" if the message has no such header.
         */
        public native String sipHeaderValue(String headerName);

        @Name("Type")
        public static class _Type extends Pointer {
            @Const @ByRef public static native _Type valueOf(int value);
            public native int value();
            public native String name();
        }
        /**
         * Each constant calls the native valueOf when the enum is first used, so the native
         * library has to be loaded by then.
         */
        public enum Type {
            NONE(0),
            DIRECT_CHAT_SENT_OK(1),
            DIRECT_CHAT_ERROR(2),
            DIRECT_CHAT_SESSION_CLOSED(3),
            DIRECT_CALL_TRANSFER_FAIL(4);

            private final _Type _value;
            Type(int value) { _value = _Type.valueOf(value); }
            public int value() { return _value.value(); }
            public _Type toCpp() { return _value; }
            /** Gets the enum constant with a specified value */
            public static Type valueOf(int value) {
                for (Type e : values())
                    if (e.value() == value)
                        return e;
                return NONE;
            }
            /** Gets the enum constant with a specified C++ enum constant */
            public static Type valueOf(_Type value) {
                for (Type e : values())
                    if (e.value() == value.value())
                        return e;
                return NONE;
            }
        }
    }
}
