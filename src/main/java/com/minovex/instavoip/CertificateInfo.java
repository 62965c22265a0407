package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The peer certificate handed to CallManager.SipService.OnCertificateValidationListener during a
 * TLS handshake. Instances are created natively.
 */
@Namespace("minovex::instavoip")
@Name("ICertificateInfo")
@Platform(include = "ive_api_call_manager.h")
public class CertificateInfo extends Pointer {
    protected CertificateInfo() {}

    public native String subject();

    public native String issuer();
}
