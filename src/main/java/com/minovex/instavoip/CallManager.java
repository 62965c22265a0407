package com.minovex.instavoip;

import org.bytedeco.javacpp.FunctionPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The call manager owns the SIP service that carries the accounts' signalling.
 */
@Namespace("minovex::instavoip")
@Name("ICallManager")
@Platform(include = "ive_api_call_manager.h")
public class CallManager extends Pointer {
    protected CallManager() {}

    @ByRef public native SipService sipService();

    /**
     * The SIP signalling service. sipService() returns a new wrapper on every call, so nothing
     * that must outlive a call is kept on the instance.
     */
    @Name("ISipService")
    public static class SipService extends Pointer {
        /**
         * Kept static: the native side holds only a weak reference to the callback object, and the
         * wrapper that registered it is short-lived.
         */
        private static OnCertificateValidationListener _certificateValidationListener;
        private static OnCertificateValidationCallback _certificateValidationCallback;

        protected SipService() {}

        public native void start();

        public native void stop();

        /**
         * Adds a trusted root certificate, given as the bytes of the certificate file.
         */
        public native void loadRootCertificateFromMemory(@Cast("const unsigned char*") byte[] certificate, int length);

        /**
         * One listener for the whole service; a later call replaces it, and null removes it.
         */
        public void setOnCertificateValidationListener(OnCertificateValidationListener listener) {
            _certificateValidationListener = listener;
            if (listener == null) {
                _setOnCertificateValidationListener(null);
                return;
            }
            if (_certificateValidationCallback == null) {
                _certificateValidationCallback = new OnCertificateValidationJniListener();
            }
            _setOnCertificateValidationListener(_certificateValidationCallback);
        }
        @Name("setOnCertificateValidationListener")
        private native void _setOnCertificateValidationListener(OnCertificateValidationCallback listener);

        /**
         * allocate() creates the native function pointer; native invocations reach call().
         */
        protected static class OnCertificateValidationCallback extends FunctionPointer {
            protected OnCertificateValidationCallback() { allocate(); }
            private native void allocate();
            protected native @Cast("bool") boolean call(CertificateInfo certificateInfo);
        }

        protected static class OnCertificateValidationJniListener extends OnCertificateValidationCallback {
            protected OnCertificateValidationJniListener() { super(); }

            /**
             * Without a listener the certificate is refused.
             */
            @Override
            protected boolean call(CertificateInfo certificateInfo) {
                OnCertificateValidationListener listener = _certificateValidationListener;
                return listener != null && listener.OnCertificateValidation(certificateInfo);
            }
        }

        /**
         * Decides whether a TLS peer certificate is accepted.
         */
        public static abstract class OnCertificateValidationListener {
            public abstract boolean OnCertificateValidation(CertificateInfo certificateInfo);
        }
    }
}
