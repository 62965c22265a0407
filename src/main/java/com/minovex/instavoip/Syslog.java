/*
 * Binds the native syslog singleton, which instance() returns by reference, for logging by numeric
 * message id at a chosen severity. Public wrappers turn Severity constants into their native
 * objects. Native int results come back as Java enums, with unknown values read as DISABLED or
 * OFF. Message ids are ints that registerMsgId and lookupMsgId tie to names, and msgIdToString
 * reverses.
 */
package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip")
@Name("ISyslog")
@Platform(include = "ive_api_syslog.h")
public class Syslog extends Pointer {
    protected Syslog() {}

    /**
     * Status codes that match no UdpStatus constant come back as DISABLED, so they look the same
     * as a real disabled state.
     */
    public Syslog.UdpStatus udpStart(String serverAddress, int serverPort) {return UdpStatus.valueOf(_udpStart(serverAddress, serverPort));}
    public Syslog.UdpStatus udpStatus() {return UdpStatus.valueOf(_udpStatus());}
    public void setSeverity(Severity severity) {setSeverity(severity._value);}
    public boolean wouldLog(int msgId, Severity severity) {return wouldLog(msgId, severity._value);}
    public boolean wouldLog(String msgName, Severity severity) {return wouldLog(msgName, severity._value);}
    public int write(int msgId, Severity severity, String message) {return write(msgId, severity._value, message);}
    public boolean setMsgIdSeverity(int msgId, Severity severity) {return setMsgIdSeverity(msgId, severity._value);}
    /**
     * If the native severity's int matches no constant, OFF is returned.
     */
    public Severity msgIdSeverity(int msgId) {return Severity.valueOf(_msgIdSeverity(msgId));}

    @Name("udpStatus") private native int _udpStatus();
    @Name("udpStart") private native int _udpStart(String serverAddress, int serverPort);
    @Name("msgIdSeverity") @Const @ByRef private native _Severity _msgIdSeverity(int msgId);

    public native boolean init();
    public native void cleanUp();
    public native void setRawPrintfEnable(boolean enable);
    public native void udpStop();
    public native String msgIdToString(int msgId);
    public native String sinkFprintfRotateFile();
    public native boolean sinkInitPrintf();
    public native boolean sinkInitFprintf(String systemName);
    public native boolean sinkInitUdp();
    @ByRef public static native Syslog instance();

    private native boolean setMsgIdSeverity(int msgId, @ByRef _Severity severity);
    private native void setSeverity(@ByRef _Severity severity);
    private native boolean wouldLog(int msgId, @ByRef _Severity severity);
    private native boolean wouldLog(String msgName, @ByRef _Severity severity);
    private native int write(int msgId, @ByRef _Severity severity, String message);
    public native int lookupMsgId(String name);
    public native int registerMsgId(String name);

    @Name("Severity")
    private static class _Severity extends Pointer {
        /**
         * The native side can build a severity from a number or from a token string. The Java enum
         * uses only the number form.
         */
        @Const @ByRef public static native _Severity valueOf(int value);
        @Const @ByRef public static native _Severity valueOf(String token);
        public native int value();
        public native String token();
    }
    public enum Severity {
        EMERGENCY(0),
        ALERT(1),
        CRITICAL(2),
        ERROR(3),
        WARNING(4),
        NOTICE(5),
        INFO(6),
        DEBUGGING(7),
        TRACE(15),
        OFF(0xFF);

        private final _Severity _value;
        /**
         * Each constant gets its native object once, while the enum class initializes.
         */
        Severity(int value) {_value = _Severity.valueOf(value);}
        public int value() {return _value.value();}
        public String token() {return _value.token();}
        /**
         * Falls back to OFF instead of throwing, unlike the enums in PhoneLineManager. For
         * example, 8 matches nothing and returns OFF, while 15 returns TRACE.
         */
        public static Severity valueOf(int value) {
            for (Severity severity: values()) {
                if (severity.value() == value) return severity;
            }
            return OFF;
        }
        private static Severity valueOf(_Severity value) {
            for (Severity severity: values()) {
                if (severity.value() == value.value()) return severity;
            }
            return OFF;
        }
    }

    public enum UdpStatus {
        DISABLED(0x01),
        ACTIVE(0x02),
        ERROR_HOSTNAME(0x03),
        ERROR_SOCKET(0x04),
        ERROR_UNINIT(0x05);

        /**
         * Holds a plain int with no native peer, since the native status arrives as an int.
         */
        private final int _value;
        UdpStatus(int value) {this._value = value;}
        public int value() {return this._value;}
        /**
         * Unknown codes, 0 among them, map to DISABLED.
         */
        public static Syslog.UdpStatus valueOf(int value) {
            for (Syslog.UdpStatus status: values()) {
                if (status.value() == value) return status;
            }
            return DISABLED;
        }
    }
}
