package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * License loader for Java callers. Unlike the other bindings it is constructed from Java; the
 * native object is deleted when this wrapper is collected or closed.
 */
@Namespace("minovex::instavoip")
@Name("JavaLicenseManager")
@Platform(include = "ive_api_license_manager.h")
public class JavaLicenseManager extends Pointer {
    public JavaLicenseManager() { allocate(); }
    private native void allocate();

    /**
     * Returns true only if the license text was accepted.
     */
    public native boolean loadLicenseFromMemory(String license);
}
