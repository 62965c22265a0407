/*
 * Wraps the engine's native license store as a JavaCPP pointer whose one method passes license
 * text to native code.
 */
package com.minovex.instavoip;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The engine's license store, reached through VoiceEngine.licenseManager() and
 * VideoEngine.licenseManager().
 */
@Namespace("minovex::instavoip")
@Name("ILicenseManager")
@Platform(include = "ive_api_license_manager.h")
public class LicenseManager extends Pointer {
    /**
     * Allocates nothing, unlike JavaLicenseManager, so instances come from native accessors.
     */
    protected LicenseManager() {}

    public native boolean loadLicenseFromMemory(String license);
}
