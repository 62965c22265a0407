/*
 * Wraps a native call session through JavaCPP, covering queries about the remote party, call
 * control (ringing, accept, hold, dial, transfer, redirect), stream settings, DTMF, SIP header
 * edits and state queries. Stream methods take Java enums and hand the native constants from
 * toCpp() to private native overloads. Audio and video channels are fetched natively and retyped
 * by JNI helper classes; only the video channel is cached, in a field. Native state, hold-state
 * and error codes become Java enums by integer comparison, and each enum falls back to its NONE
 * constant for unknown values.
 */
package com.minovex.instavoip.callmgr;

import com.minovex.instavoip.info.PreferredList;
import com.minovex.instavoip.jni.ChannelJniHelper;
import com.minovex.instavoip.jni.VideoChannelJniHelper;
import com.minovex.instavoip.ve.AudioChannel;
import com.minovex.instavoip.video.VideoChannel;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Binds this class to the native ICall type in the minovex::instavoip namespace, declared in the
 * named header.
 */
@Name("ICall") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_call.h")
/**
 * This represents a call session.
 * <p>It represents either an incoming (peer initiated) call request or an outgoing
 * (locally initiated) call request.</p>
 */
public class Call extends Pointer {
    /**
     * Protected; calls are obtained from native factories such as Account.newCall().
     */
    protected Call() {
    }

    public native @ByRef Conversation conversation();

    public native void addToConversation(Conversation conv);

    public native void removeFromConversation();

    public native String fullUri();

    public native String domain();

    public native String user();

    public native String display();

    /**
     * Byte count of the display text, which displayAsByteBuffer() uses to bound the native bytes
     * it reads.
     */
    public native int displayLength();

    public ByteBuffer displayAsByteBuffer(){
        BytePointer bp = _display();
        // The capacity is set here so that asByteBuffer() spans exactly displayLength() bytes; for
        // example, a 5-byte display name gives a 5-byte view.
        bp.capacity(displayLength());
        ByteBuffer bf = bp.asByteBuffer(); // copied into a heap buffer below
        // The heap copy keeps the returned buffer readable without going back to the native bytes
        // after this method returns.
        ByteBuffer bfCopy = ByteBuffer.allocate(bf.capacity());
        bfCopy.put(bf);
        // flip() sets the limit to the number of bytes written and the position to 0, so for 5
        // bytes the caller sees remaining() == 5.
        bfCopy.flip();
        return bfCopy;
    }

    /**
     * Public, but it returns the native bytes directly with no length attached;
     * displayAsByteBuffer() is the bounded, copied form.
     */
    @Name("display") public native @Cast("const void*") BytePointer _display();


    public native @ByRef Account account();

    public native int getPriority();

    public native void setPriority(int priority);

    public native void sendRinging();

    public native void accept();

    public native void reject();

    public native void onHold();

    public native void offHold();

    public native void complete();

    public native void abort();

    public native void dial();

    public native void disconnect();

    public native void outgoing(String uri);

    private native void enableStream(@ByRef _StreamMode mode, boolean enabled);
    /**
     * Converts the Java enum with toCpp() and calls the private native overload;
     * setStreamDirection and hasStream below follow the same pattern.
     */
    public void enableStream(StreamMode mode, boolean enabled){
        enableStream(mode.toCpp(), enabled);
    }

    private native void setStreamDirection(@ByRef _StreamMode mode, @ByRef _StreamDirection direction);
    public void setStreamDirection(StreamMode mode, StreamDirection direction){
        setStreamDirection(mode.toCpp(), direction.toCpp());
    }


    private native boolean hasStream(@ByRef _StreamMode mode);
    public boolean hasStream(StreamMode mode) { return hasStream(mode.toCpp());}

    public native void applyStreamChanges();

    @Name("audioChannel") private native @ByRef AudioChannel _audioChannel();
    /**
     * Each call fetches the native channel again and passes it through
     * ChannelJniHelper.fixChannelType; unlike videoChannel(), the result is not cached.
     */
    public AudioChannel audioChannel() { return ChannelJniHelper.fixChannelType(_audioChannel());}

    /**
     * Filled on the first videoChannel() call; later calls return this same wrapper without asking
     * native code again.
     */
    private VideoChannel videoChannel;
    @Name("videoChannel") private native @ByRef VideoChannel _videoChannel();
    public VideoChannel videoChannel() {
        // While the field is null, the native lookup and fixChannelType run; after the first call
        // the stored wrapper is returned.
        if(videoChannel == null)
            videoChannel = VideoChannelJniHelper.fixChannelType(_videoChannel());
        return videoChannel; }

    public native void sendDtmf(char digit);

    public native void sendDtmfString(String digits);

    public native void stopDtmf();

    public native void setSipResponseCode(int code, String reason);

    public native void usePreferredList(PreferredList list);

    public native void usePreferredList(String key);

    public native void transferToUri(String uri);

    public native void transferToCall(Call call);

    public native void transferAccept();

    public native void transferReject();

    public native void sipRemoveHeader(String key);

    public native void sipReplaceHeader(String key, String value);

    public native void sipAddHeader(String key, String value);

    public native void pruneCodecs(int preferredBandwidth);

    public native void pruneCodecs();

    public native VoipRequest newSipInfoRequest();

    public native void redirect(String uri);

    public native void destroy();

    /**
     * Native operator== comparison; it overloads Object.equals(Object) rather than overriding it.
     */
    public native @Name ("operator==") boolean equals(Call otherCall);

    /**
     * Unknown native state values come back as NONE; holdState() and lastErr() below convert their
     * codes the same way.
     */
    public State state() { return State.valueOf(_state()); }
    @Name("state") private native @ByRef @Const _State _state();

    public HoldState holdState() { return HoldState.valueOf(_holdState()); }
    @Name("holdState") private native @ByRef @Const _HoldState _holdState();

    public Error lastErr() { return Error.valueOf(_lastErr()); }
    @Name("lastErr") private native @ByRef @Const _Error _lastErr();



    /**
     * Unlike _State and _Error, this mirror has no name(), so HoldState keeps Java's default
     * toString() based on the constant names.
     */
    @Name("HoldState")public static class _HoldState extends Pointer {
        public native int value();
        public static native @ByRef @Const _HoldState valueOf(int runtimeConstant);
    }
    public enum HoldState {
        /**
         * Values run from 0 to 3; MUTUAL (3) is numerically LOCAL (1) plus PEER (2), but valueOf
         * matches whole values only.
         */
        NONE(_HoldState.valueOf(0)),
        LOCAL(_HoldState.valueOf(1)),
        PEER(_HoldState.valueOf(2)),
        MUTUAL(_HoldState.valueOf(3));
        private final _HoldState _value;
        HoldState(_HoldState value) { _value = value; }
        public int value() { return _value.value(); }
        public _HoldState toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static HoldState valueOf(int value) {
            for (HoldState e : values())
                if (e.value() == value)
                    return e;
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static HoldState valueOf(_HoldState value) {
            for (HoldState e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
    @Name("State") public static class _State extends Pointer {
        public native int value();
        public static native @ByRef @Const _State valueOf(int runtimeConstant);
        public native String name();
    }
    public enum State {
        /**
         * NONE (0) is both a real state and the fallback that either valueOf returns for an
         * unmatched code, for example 12.
         */
        NONE(_State.valueOf(0)),
        INCOMING(_State.valueOf(1)),
        OUTGOING(_State.valueOf(2)),
        DIALING(_State.valueOf(3)),
        RINGBACK(_State.valueOf(4)),
        ACTIVE(_State.valueOf(5)),
        ON_HOLD(_State.valueOf(6)),
        DISCONNECTED(_State.valueOf(7)),
        ERR(_State.valueOf(8)),
        COMPLETED(_State.valueOf(9));
        private final _State _value;
        State(_State value) { _value = value; }
        public int value() { return _value.value(); }
        public String toString() { return _value.name(); }
        public _State toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static State valueOf(int value) {
            // Linear search over the ten constants, with one native value() call each.
            for (State e : values())
                if (e.value() == value)
                    return e;
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static State valueOf(_State value) {
            for (State e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
    /**
     * No name() here either, so StreamModifiedFlag's toString() gives the Java constant names.
     */
    @Name("StreamModifiedFlag")public static class _StreamModifiedFlag extends Pointer {
        public native int value();
        public static native @ByRef @Const _StreamModifiedFlag valueOf(int runtimeConstant);
    }
    public enum StreamModifiedFlag {
        /**
         * Each value is a single bit from 1 to 128; valueOf(int) needs an exact match, so a
         * combined mask such as 3 (ENABLE | DESTINATION) matches no constant and returns NONE.
         */
        NONE(_StreamModifiedFlag.valueOf(0)),
        ENABLE(_StreamModifiedFlag.valueOf(1)),
        DESTINATION(_StreamModifiedFlag.valueOf(2)),
        DIRECTION(_StreamModifiedFlag.valueOf(4)),
        CODEC(_StreamModifiedFlag.valueOf(8)),
        PEERRESOLUTION(_StreamModifiedFlag.valueOf(16)),
        LOCALRESOLUTION(_StreamModifiedFlag.valueOf(32)),
        BITRATE(_StreamModifiedFlag.valueOf(64)),
        PACKETRATE(_StreamModifiedFlag.valueOf(128));
        private final _StreamModifiedFlag _value;
        StreamModifiedFlag(_StreamModifiedFlag value) { _value = value; }
        public int value() { return _value.value(); }
        public _StreamModifiedFlag toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static StreamModifiedFlag valueOf(int value) {
            for (StreamModifiedFlag e : values())
                if (e.value() == value)
                    return e;
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static StreamModifiedFlag valueOf(_StreamModifiedFlag value) {
            for (StreamModifiedFlag e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
    @Name("Error")public static class _Error extends Pointer {
        public native int value();
        public static native @ByRef @Const _Error valueOf(int runtimeConstant);
        public native String name();
    }
    public enum Error {
        /**
         * Apart from NONE, the codes run consecutively from 0x238c to 0x2398.
         */
        NONE(_Error.valueOf(0x0000)),
        MEMORY(_Error.valueOf(0x238c)),
        SESSION_CREATE(_Error.valueOf(0x238d)),
        NETWORK(_Error.valueOf(0x238e)),
        PROTOCOL(_Error.valueOf(0x238f)),
        AUTHENTICATION(_Error.valueOf(0x2390)),
        MEDIA_NEGOTIATION(_Error.valueOf(0x2391)),
        BAD_REQUEST(_Error.valueOf(0x2392)),
        PEER_NOT_FOUND(_Error.valueOf(0x2393)),
        TIMEOUT(_Error.valueOf(0x2394)),
        PEER_REJECTED(_Error.valueOf(0x2395)),
        SERVER_FAILURE(_Error.valueOf(0x2396)),
        NO_ACCOUNT(_Error.valueOf(0x2397)),
        NO_CALL_CONTEXT(_Error.valueOf(0x2398));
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
    @Name("StreamDirection") public static class _StreamDirection extends Pointer {
        public native int value();
        public static native @ByRef @Const _StreamDirection valueOf(int runtimeConstant);
    }
    public enum StreamDirection {
        /**
         * TX (1) and RX (2) are single bits and BOTH (3) is their sum; valueOf still needs an
         * exact value.
         */
        NONE(_StreamDirection.valueOf(0)),
        TX(_StreamDirection.valueOf(1)),
        RX(_StreamDirection.valueOf(2)),
        BOTH(_StreamDirection.valueOf(3));
        private final _StreamDirection _value;
        StreamDirection(_StreamDirection value) { _value = value; }
        public int value() { return _value.value(); }
        public _StreamDirection toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static StreamDirection valueOf(int value) {
            for (StreamDirection e : values())
                if (e.value() == value)
                    return e;
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static StreamDirection valueOf(_StreamDirection value) {
            for (StreamDirection e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
    @Name("StreamMode") public static class _StreamMode extends Pointer {
        public native int value();
        public static native @ByRef @Const _StreamMode valueOf(int runtimeConstant);
    }
    public enum StreamMode {
        /**
         * AUDIO and VIDEO are separate high bits; a value with both set, 0x30000000, matches
         * neither and maps to NONE.
         */
        NONE(_StreamMode.valueOf(0)),
        AUDIO(_StreamMode.valueOf(0x10000000)),
        VIDEO(_StreamMode.valueOf(0x20000000));
        private final _StreamMode _value;
        StreamMode(_StreamMode value) { _value = value; }
        public int value() { return _value.value(); }
        public _StreamMode toCpp() { return _value; }
        /** Gets the enum constant with a specified value */
        public static StreamMode valueOf(int value) {
            for (StreamMode e : values())
                if (e.value() == value)
                    return e;
            return NONE;
        }
        /** Gets the enum constant with a specified C++ enum constant */
        public static StreamMode valueOf(_StreamMode value) {
            for (StreamMode e : values())
                if (e.value() == value.value())
                    return e;
            return NONE;
        }
    }
}
