/*
 * Binds a native phone-line handler to a Java PhoneLineHandler by registering one JavaCPP function
 * pointer per event with the native object. Each of the fifteen events has a pair of inner
 * classes. One is a FunctionPointer subclass whose native allocate() creates the C-callable
 * pointer. The other is a JniListener subclass that overrides call() and forwards the native
 * arguments to the stored PhoneLineHandler, converting enums and unsigned bytes on the way.
 * Instances come from Factory.build(), and setAllHelpers is what hands the native side its
 * callbacks. Factory.destroy releases the object; SimplePhoneLineHandler follows this build,
 * setAllHelpers, destroy sequence.
 */
package com.minovex.instavoip.phonelinemgr;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.callmgr.Interface;
import com.minovex.instavoip.ve.AnalogChannel;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * This is a binding class for IJniPhoneLineHandler (C++).  All it does is set the java
 * listeners on the C++ class, thus enabling the communication to the underlying C++ implementation.
 */
@Namespace("minovex::instavoip")
@Name("IJniPhoneLineHandler")
@Platform(include = "ive_api_plm_jniphonelinehandler.h")
public class JniPhoneLineHandlerHelper extends PhoneLineHandler
{
    /**
     * Protected and empty, so no native object is allocated here; usable instances are the ones
     * returned by Factory.build().
     */
    protected JniPhoneLineHandlerHelper() {}

    /**
     * Creates one listener per event through the overridable getListenerFor factory methods and
     * passes each to its native setter, so a subclass can change one event's handling by
     * overriding one factory. All fifteen listeners forward to the same listener argument. Passing
     * this helper itself would make the analog-channel callback throw
     * UnsupportedOperationException, because getAnalogChannel is overridden here to throw.
     */
    public void setAllHelpers(PhoneLineHandler listener)
    {
        setJniCallbackGetAnalogChannel(         getListenerForGetAnalogChannel(listener));
        setJniCallbackStartAnalogDriver(        getListenerForStartAnalogDriver(listener));
        setJniCallbackStopAnalogDriver(         getListenerForStopAnalogDriver(listener));
        setJniCallbackAccountStatus(            getListenerForAccountStatus(listener));
        setJniCallbackAccountError(             getListenerForAccountError(listener));
        setJniCallbackCallIncomingRinging(      getListenerForCallIncomingRinging(listener));
        setJniCallbackCallOutgoing(             getListenerForCallOutgoing(listener));
        setJniCallbackCallOutgoingRingback(     getListenerForCallOutgoingRingback(listener));
        setJniCallbackCallActive(               getListenerForCallActive(listener));
        setJniCallbackCallHangup(               getListenerForCallHangup(listener));
        setJniCallbackCallFailed(               getListenerForCallFailed(listener));
        setJniCallbackCallDtmfStarted(          getListenerForCallDtmfStarted(listener));
        setJniCallbackCallDtmfStopped(          getListenerForCallDtmfStopped(listener));
        setJniCallbackLineAllCallsHungup(       getListenerForLineAllCallsHungup(listener));
        setJniCallbackCallmgrInterfaceEventExtraProcessing(getListenerForCallmgrInterfaceEventExtraProcessing(listener));
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // Factories for the listeners; subclasses can override them to supply their own listeners
    protected GetAnalogChannelJniListener   getListenerForGetAnalogChannel(     PhoneLineHandler listener) {return new GetAnalogChannelJniListener(listener);}
    /**
     * Like the one above and those below, each factory builds a new listener on every call, so
     * calling setAllHelpers twice registers fresh listener objects rather than reusing the earlier
     * ones.
     */
    protected StartAnalogDriverJniListener  getListenerForStartAnalogDriver(    PhoneLineHandler listener) {return new StartAnalogDriverJniListener(listener);}
    protected StopAnalogDriverJniListener   getListenerForStopAnalogDriver(     PhoneLineHandler listener) {return new StopAnalogDriverJniListener(listener);}
    protected AccountStatusJniListener      getListenerForAccountStatus(        PhoneLineHandler listener) {return new AccountStatusJniListener(listener);}
    protected AccountErrorJniListener       getListenerForAccountError(         PhoneLineHandler listener) {return new AccountErrorJniListener(listener);}
    protected CallIncomingRingingJniListener getListenerForCallIncomingRinging( PhoneLineHandler listener) {return new CallIncomingRingingJniListener(listener);}
    protected CallOutgoingJniListener       getListenerForCallOutgoing(         PhoneLineHandler listener) {return new CallOutgoingJniListener(listener);}
    protected CallOutgoingRingbackJniListener getListenerForCallOutgoingRingback(PhoneLineHandler listener) {return new CallOutgoingRingbackJniListener(listener);}
    protected CallActiveJniListener         getListenerForCallActive(           PhoneLineHandler listener) {return new CallActiveJniListener(listener);}
    protected CallHangupJniListener         getListenerForCallHangup(           PhoneLineHandler listener) {return new CallHangupJniListener(listener);}
    protected CallFailedJniListener         getListenerForCallFailed(           PhoneLineHandler listener) {return new CallFailedJniListener(listener);}
    protected CallDtmfStartedJniListener    getListenerForCallDtmfStarted(      PhoneLineHandler listener) {return new CallDtmfStartedJniListener(listener);}
    protected CallDtmfStoppedJniListener    getListenerForCallDtmfStopped(      PhoneLineHandler listener) {return new CallDtmfStoppedJniListener(listener);}
    protected LineAllCallsHungupJniListener getListenerForLineAllCallsHungup(   PhoneLineHandler listener) {return new LineAllCallsHungupJniListener(listener);}
    protected CallmgrInterfaceEventExtraProcessingJniListener getListenerForCallmgrInterfaceEventExtraProcessing(PhoneLineHandler listener) {return new CallmgrInterfaceEventExtraProcessingJniListener(listener);}
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // Overrides
    // PhoneLineHandler.getAnalogChannel is not supported here; the jni callback is used instead
    @Override public AnalogChannel getAnalogChannel(@Cast("unsigned char") short analogChannelId) throws UnsupportedOperationException {throw new UnsupportedOperationException();}
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // Natives
    protected native void setJniCallbackAccountError(AccountErrorCallback listener);
    /**
     * Each native setter takes the FunctionPointer base type, so any subclass an overriding
     * factory returns is accepted. The concrete JniListener's call() override is what runs when
     * native code invokes the pointer.
     */
    protected native void setJniCallbackAccountStatus(AccountStatusCallback listener);
    protected native void setJniCallbackCallActive(CallActiveCallback listener);
    protected native void setJniCallbackCallDtmfStarted(CallDtmfStartedCallback listener);
    protected native void setJniCallbackCallDtmfStopped(CallDtmfStoppedCallback listener);
    protected native void setJniCallbackCallFailed(CallFailedCallback listener);
    protected native void setJniCallbackCallHangup(CallHangupCallback listener);
    protected native void setJniCallbackCallIncomingRinging(CallIncomingRingingCallback listener);
    protected native void setJniCallbackCallOutgoing(CallOutgoingCallback listener);
    protected native void setJniCallbackCallOutgoingRingback(CallOutgoingRingbackCallback listener);
    protected native void setJniCallbackCallmgrInterfaceEventExtraProcessing(CallmgrInterfaceEventExtraProcessingCallback listener);
    protected native void setJniCallbackGetAnalogChannel(GetAnalogChannelCallback listener);
    protected native void setJniCallbackLineAllCallsHungup(LineAllCallsHungupCallback listener);
    protected native void setJniCallbackStartAnalogDriver(StartAnalogDriverCallback listener);
    protected native void setJniCallbackStopAnalogDriver(StopAnalogDriverCallback listener);
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    // Javacpp callbacks
    private class GetAnalogChannelJniListener extends GetAnalogChannelCallback
    {
        /**
         * This holds the PhoneLineHandler given to setAllHelpers, as in every JniListener below.
         * It is not null-checked, so a null listener only fails, with NullPointerException, when
         * native code first invokes the callback.
         */
        private PhoneLineHandler _listener;
        /**
         * The inherited callback constructor runs allocate() before this body stores the handler.
         */
        protected GetAnalogChannelJniListener(PhoneLineHandler listener) {_listener = listener;}
        /**
         * The id is an unsigned char on the native side, carried in a short so 0 to 255 stay
         * non-negative; for example, 200 arrives as 200 rather than -56. The returned
         * AnalogChannel, or null when the listener has none, goes back to native code as the
         * callback's result.
         */
        protected AnalogChannel call(@Cast("unsigned char") short analogChannelId) {return _listener.getAnalogChannel(analogChannelId);}
    }
    /**
     * A non-static inner class like every callback type here, so each instance also refers to the
     * enclosing helper.
     */
    private class  GetAnalogChannelCallback extends FunctionPointer
    {
        /**
         * allocate() creates, in JavaCPP, the native function pointer bound to this object's
         * call(). JniListener subclasses inherit this constructor, so constructing a listener is
         * enough to get a callable pointer.
         */
        protected  GetAnalogChannelCallback() {allocate();}
        private native void allocate();
        /**
         * This declares the signature only; GetAnalogChannelJniListener overrides it, and that
         * body is what native code reaches.
         */
        protected native AnalogChannel call(@Cast("unsigned char") short analogChannelId);
    }

    private class StartAnalogDriverJniListener extends StartAnalogDriverCallback
    {
        private PhoneLineHandler _listener;
        protected StartAnalogDriverJniListener(PhoneLineHandler listener) {_listener = listener;}
        /**
         * No arguments to convert; the default startAnalogDriver in PhoneLineHandler does nothing.
         */
        protected void call() {_listener.startAnalogDriver();}
    }
    private class  StartAnalogDriverCallback extends FunctionPointer
    {
        protected  StartAnalogDriverCallback() {allocate();}
        private native void allocate();
        protected native void call();
    }

    private class StopAnalogDriverJniListener extends StopAnalogDriverCallback
    {
        private PhoneLineHandler _listener;
        protected StopAnalogDriverJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call() {_listener.stopAnalogDriver();}
    }
    private class  StopAnalogDriverCallback extends FunctionPointer
    {
        protected  StopAnalogDriverCallback() {allocate();}
        private native void allocate();
        protected native void call();
    }

    private class AccountStatusJniListener extends AccountStatusCallback
    {
        private PhoneLineHandler _listener;
        protected AccountStatusJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @Cast("unsigned char") short              accountId,
            @ByRef @Const
                Account._Status                       status)
        {
            // The native _Status arrives by const reference and is turned into the Java
            // Account.Status with valueOf before forwarding, so the listener never sees the native
            // enum wrapper.
            _listener.accountStatus(accountId, Account.Status.valueOf(status));
        }
    }
    private class  AccountStatusCallback extends FunctionPointer
    {
        protected  AccountStatusCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @Cast("unsigned char") short              accountId,
            @ByRef @Const
                Account._Status                       status);
    }

    private class AccountErrorJniListener extends AccountErrorCallback
    {
        private PhoneLineHandler _listener;
        protected AccountErrorJniListener(PhoneLineHandler listener) {_listener = listener;}
        @Override
        protected void call(
            @Cast("unsigned char")     short                 accountId,
            @ByRef @Const
                Account._Error                       errorType)
        {
            // Same conversion as the status callback, from the native _Error to Account.Error
            // through valueOf.
            _listener.accountError(accountId, com.minovex.instavoip.callmgr.Account.Error.valueOf(errorType));
        }
    }
    private class  AccountErrorCallback extends FunctionPointer
    {
        protected  AccountErrorCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @Cast("unsigned char")     short                 accountId,
            @ByRef @Const
                Account._Error                       errorType);
    }

    private class  CallIncomingRingingJniListener extends CallIncomingRingingCallback
    {
        private PhoneLineHandler _listener;
        protected CallIncomingRingingJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 accountId)
        {
            // Line and Call are forwarded unchanged as the references the native side passed; the
            // default PhoneLineHandler.callIncomingRinging plays RINGBACK on the line.
            _listener.callIncomingRinging(line, call, accountId);
        }
    }
    private class  CallIncomingRingingCallback extends FunctionPointer
    {
        protected  CallIncomingRingingCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 accountId);
    }

    private class  CallOutgoingJniListener extends CallOutgoingCallback
    {
        private PhoneLineHandler _listener;
        protected CallOutgoingJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line                          line,
            @ByRef Call                          call)
        {
            _listener.callOutgoing(line, call);
        }
    }
    private class  CallOutgoingCallback extends FunctionPointer
    {
        protected  CallOutgoingCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @ByRef Line                          line,
            @ByRef Call                          call);
    }

    private class  CallOutgoingRingbackJniListener extends CallOutgoingRingbackCallback
    {
        private PhoneLineHandler _listener;
        protected CallOutgoingRingbackJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line                          line,
            @ByRef Call                          call)
        {
            // The default listener plays RINGBACK here, and callActive, callHangup and callFailed
            // later stop it depending on the ringback count.
            _listener.callOutgoingRingback(line, call);
        }
    }
    private class  CallOutgoingRingbackCallback extends FunctionPointer
    {
        protected  CallOutgoingRingbackCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @ByRef Line                          line,
            @ByRef Call                          call);
    }

    private class  CallActiveJniListener extends CallActiveCallback
    {
        private PhoneLineHandler _listener;
        protected CallActiveJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 numberOfCallsCurrentlyInOutgoingRingback)
        {
            // The ringback count is an unsigned char, so after the cast it is 0 to 255, and the
            // base handler's <= 0 test is true only for 0. For example, with 2 calls still in
            // ringback the tone keeps playing; with 0 it stops.
            _listener.callActive(line, call, numberOfCallsCurrentlyInOutgoingRingback);
        }
    }
    private class  CallActiveCallback extends FunctionPointer
    {
        protected  CallActiveCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 numberOfCallsCurrentlyInOutgoingRingback);
    }

    private class  CallHangupJniListener extends CallHangupCallback
    {
        private PhoneLineHandler _listener;
        protected CallHangupJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 numberOfCallsCurrentlyInOutgoingRingback)
        {
            // Forwards the same ringback count as callActive, with the same stop-the-tone rule in
            // the default handler.
            _listener.callHangup(line, call, numberOfCallsCurrentlyInOutgoingRingback);
        }
    }
    private class  CallHangupCallback extends FunctionPointer
    {
        protected  CallHangupCallback() {allocate();}
        private native void allocate();
        protected native void call(
            @ByRef Line                          line,
            @ByRef Call                          call,
            @Cast("unsigned char")     short                 numberOfCallsCurrentlyInOutgoingRingback);
    }

    private class  CallFailedJniListener extends CallFailedCallback
    {
        private PhoneLineHandler _listener;
        protected CallFailedJniListener(PhoneLineHandler listener) {_listener = listener;}
        protected void call(
            @ByRef Line          line,
            @ByRef @Const com.minovex.instavoip.callmgr.Call._Error            errorType,
            @ByRef Call          call,
            @Cast("unsigned char")short numberOfCallsCurrentlyInOutgoingRingback)
        {
            // Arguments go in the order line, error, call, count, matching the native signature;
            // only the error is converted, from Call._Error to Call.Error by valueOf.
            _listener.callFailed(line, com.minovex.instavoip.callmgr.Call.Error.valueOf(errorType), call, numberOfCallsCurrentlyInOutgoingRingback);
        }
    }
    private class  CallFailedCallback extends FunctionPointer
    {
        protected  CallFailedCallback() {allocate();}
        private native void allocate();
        /**
         * This parameter order must stay in step with the native callback type, with the error
         * between line and call.
         */
        protected native void call(
            @ByRef Line          line,
            @ByRef @Const com.minovex.instavoip.callmgr.Call._Error            errorType,
            @ByRef Call          call,
            @Cast("unsigned char")short numberOfCallsCurrentlyInOutgoingRingback);
    }

    private class  CallDtmfStartedJniListener extends CallDtmfStartedCallback
    {
        private PhoneLineHandler _listener;
        protected CallDtmfStartedJniListener(PhoneLineHandler listener) { _listener = listener; }
        protected void call(@ByRef Line line,
                            @ByRef Call call,
                            @Cast("char") short key) {
            // The native char is carried as a short and narrowed back to a Java char; for example,
            // 53 becomes '5'.
            _listener.callDtmfStarted(line, call, (char) key);
        }
    }
    private class  CallDtmfStartedCallback extends FunctionPointer
    {
        protected CallDtmfStartedCallback() {allocate();}
        private native void allocate();
        protected native void call(@ByRef Line line, @ByRef Call call, @Cast("char") short key);
    }

    private class  CallDtmfStoppedJniListener extends CallDtmfStoppedCallback
    {
        private PhoneLineHandler _listener;
        protected CallDtmfStoppedJniListener(PhoneLineHandler listener) { _listener = listener; }
        protected void call(@ByRef Line line,
                            @ByRef Call call)
        {
            _listener.callDtmfStopped(line, call);
        }
    }
    private class  CallDtmfStoppedCallback extends FunctionPointer
    {
        protected CallDtmfStoppedCallback() {allocate();}
        private native void allocate();
        protected native void call(@ByRef Line line, @ByRef Call call);
    }

    private class LineAllCallsHungupJniListener extends LineAllCallsHungupCallback
    {
        private PhoneLineHandler _listener;
        protected LineAllCallsHungupJniListener(PhoneLineHandler listener) { _listener = listener; }
        protected void call(@ByRef Line line)
        {
            // Forwards only the line; PhoneLineHandler's default does nothing with it.
            _listener.lineAllCallsHungup(line);
        }
    }
    private class  LineAllCallsHungupCallback extends FunctionPointer
    {
        protected LineAllCallsHungupCallback() {allocate();}
        private native void allocate();
        protected native void call(@ByRef Line line);
    }

    private class CallmgrInterfaceEventExtraProcessingJniListener extends CallmgrInterfaceEventExtraProcessingCallback
    {
        private PhoneLineHandler _listener;
        protected CallmgrInterfaceEventExtraProcessingJniListener(PhoneLineHandler listener) { _listener = listener; }
        protected void call(@ByRef Interface.Event msg)
        {
            // The Interface.Event is forwarded by reference without conversion, and the default
            // handler ignores it.
            _listener.callmgrInterfaceEventExtraProcessing(msg);
        }
    }
    private class  CallmgrInterfaceEventExtraProcessingCallback extends FunctionPointer
    {
        protected CallmgrInterfaceEventExtraProcessingCallback() {allocate();}
        /**
         * Like every allocate() here, it runs from the constructor, so each new listener gets its
         * own native pointer.
         */
        private native void allocate();
        protected native void call(@ByRef Interface.Event msg);
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------
    public static class Factory extends Pointer
    {
        /**
         * setAllHelpers is the only code here that registers callbacks, so call it on the result
         * before use, and release the helper with destroy when done.
         */
        public static JniPhoneLineHandlerHelper build()
        {
            JniPhoneLineHandlerHelper listener = _build();
            return listener;
        }
        @Name("build") public static native JniPhoneLineHandlerHelper _build();
        /**
         * Releases a helper obtained from build; SimplePhoneLineHandler.destroy passes its stored
         * helper here.
         */
        public static native void destroy(JniPhoneLineHandlerHelper listener);
    }
    //----------------------------------------------------------------------------------------------
}
