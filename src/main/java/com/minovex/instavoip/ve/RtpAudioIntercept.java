/*
 * Wraps a native RTP intercept object, reached through the static instance(), which reports RTP
 * send and receive events to Java. Registering a listener stores it in a field and also registers
 * a new JavaCPP FunctionPointer with the native side. When native code fires the callback, that
 * pointer's call method forwards the event to whichever listener the field holds at that moment.
 * recvDecryptedBuffer and sendEncryptedBuffer pass byte buffers in the other direction, from Java
 * to native.
 */
package com.minovex.instavoip.ve;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip::ve")
@Name("RtpAudioIntercept")
@Platform(include="ive_api_ve_channel_rtp_audio_intercept.h")
public class RtpAudioIntercept extends Pointer
{
    /**
     * Implementations receive an event type code plus a native buffer and its length in bytes.
     */
    public static abstract class OnRtpSendEventListener
    {
        public abstract void OnRtpSendEvent(int type, BytePointer buffer, int len);
    }

    public static abstract class OnRtpRecvEventListener
    {
        public abstract void OnRtpRecvEvent(int type, BytePointer buffer, int len);
    }

    /**
     * Read by the callback objects on every event, so replacing a listener takes effect for the
     * next event. While a field is null, its events are dropped.
     */
    private OnRtpSendEventListener _sendListener;
    private OnRtpRecvEventListener _recvListener;

    /**
     * The listener is stored before the callback is registered, so an event arriving right after
     * registration already finds it. Each call allocates and registers a fresh callback object.
     */
    public void setOnRtpSendEventListener(OnRtpSendEventListener listener)
    {
        _sendListener = listener;
        _setOnRtpSendEventListener(new OnRtpSendEventJniListener());
    }
    public void setOnRtpRecvEventListener(OnRtpRecvEventListener listener)
    {
        _recvListener = listener;
        _setOnRtpRecvEventListener(new OnRtpRecvEventJniListener());
    }

    @Name("setOnRtpRecvEventListener")
    private native void _setOnRtpRecvEventListener(OnRtpRecvEventCallback callback);
    @Name("setOnRtpSendEventListener")
    private native  void _setOnRtpSendEventListener(OnRtpSendEventCallback callback);


    protected RtpAudioIntercept() {}

    /**
     * Returns the native object by reference; it is obtained through this static method rather
     * than constructed from Java.
     */
    @ByRef
    public native static RtpAudioIntercept instance();

    public native void recvDecryptedBuffer(BytePointer buffer, int len);
    public native void registerCallbacks();
    public native void sendEncryptedBuffer(BytePointer buffer, int len);


    /**
     * A non-static inner class, so each callback keeps a reference to its enclosing
     * RtpAudioIntercept; that is how call reaches the listener fields. allocate() creates the
     * native function pointer that the native side invokes.
     */
    protected class OnRtpRecvEventCallback extends FunctionPointer
    {
        private native void allocate();

        protected OnRtpRecvEventCallback()
        {
            allocate();
        }

        protected native void call(int type, BytePointer buffer, int len);
    }
    /**
     * Overrides call so that native invocations run this Java body, which forwards the event only
     * when a receive listener is set.
     */
    protected class OnRtpRecvEventJniListener extends OnRtpRecvEventCallback
    {
        @Override
        protected void call(int type, BytePointer buffer, int len)
        {
            if(_recvListener != null){ _recvListener.OnRtpRecvEvent(type, buffer, len); }
        }
    }

    protected class OnRtpSendEventCallback extends FunctionPointer
    {
        private native void allocate();

        protected OnRtpSendEventCallback()
        {
            allocate();
        }

        protected native void call(int type, BytePointer buffer, int len);
    }
    /**
     * Same forwarding as the receive side, but for send events and _sendListener.
     */
    protected class OnRtpSendEventJniListener extends OnRtpSendEventCallback
    {
        @Override
        protected void call(int type, BytePointer buffer, int len)
        {
            if(_sendListener != null){ _sendListener.OnRtpSendEvent(type, buffer, len); }
        }
    }

}
