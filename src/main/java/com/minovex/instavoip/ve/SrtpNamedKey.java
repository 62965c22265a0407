/*
 * Binds a native SRTP key object to Java through JavaCPP. The nested Factory builds a key from a
 * crypto suite plus either a password or raw MKI bytes, and releases it again with destroy.
 * cryptoSuite() reads the key's native suite and maps it back to the Java CryptoSuite enum. Each
 * enum constant caches a native _CryptoSuite object, created by a native call when the enum is
 * initialised, and the lookup methods return INVALID for any number they cannot match.
 */
package com.minovex.instavoip.ve;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

@Namespace("minovex::instavoip::ve")
@Name("ISrtpNamedKey")
@Platform(include="ive_api_ve_srtp_named_key.h")
public class SrtpNamedKey extends Pointer
{
    protected SrtpNamedKey() {}

    public static class Factory extends Pointer
    {
        public static SrtpNamedKey build(CryptoSuite cryptoSuite, String password)
        { return build(cryptoSuite.toCpp(), password); }

        /**
         * Needs a heap buffer with an accessible array, because direct or read-only buffers make
         * array() throw. The bytes from position() to limit() are passed, with remaining() as the byte count.
         */
        public static SrtpNamedKey build(CryptoSuite cryptoSuite, ByteBuffer mkiBytes)
        {
            // Index in the backing array of the first unread byte. For example, a slice with
            // arrayOffset 4 and position 2 starts at 6; with 16 bytes remaining, indices 6 to 21
            // are copied, so the native side receives exactly those 16 bytes starting at index 0.
            int from = mkiBytes.arrayOffset() + mkiBytes.position();
            return build(cryptoSuite.toCpp(), Arrays.copyOfRange(mkiBytes.array(), from, from + mkiBytes.remaining()), mkiBytes.remaining());
        }

        private native static SrtpNamedKey build(@ByRef _CryptoSuite cryptoSuite, String password);

        /**
         * The length is passed alongside the array as a separate argument.
         */
        private native static SrtpNamedKey build(@ByRef _CryptoSuite cryptoSuite, byte[] mkiBytes, int mkiByteLength);

        native public static void destroy(SrtpNamedKey mkiKey);
    }

    public native int length();

    /**
     * The native key pointer is typed void* in C++ and is exposed here as a BytePointer.
     */
    @Cast("void*") public native BytePointer key();

    /**
     * Goes through valueOf(_CryptoSuite), so a native suite that no constant matches becomes
     * INVALID instead of throwing.
     */
    public CryptoSuite cryptoSuite() { return CryptoSuite.valueOf(_cryptoSuite()); }

    @ByRef @Const @Name("cryptoSuite")
    private native _CryptoSuite _cryptoSuite();

    @Name("CryptoSuite")
    public static class _CryptoSuite extends Pointer
    {
        @ByRef @Const
        public native static _CryptoSuite valueOf(int value);
        public native int value();
    }

    public enum CryptoSuite
    {
        INVALID(-1),
        AES_CM_128_HMAC_SHA1_80(0),
        AES_CM_128_HMAC_SHA1_32(1),
        ARIA_CTR_128_HMAC_SHA1_80(2),
        ARIA_CTR_128_HMAC_SHA1_32(3),
        ARIA_CTR_192_HMAC_SHA1_80(4),
        ARIA_CTR_192_HMAC_SHA1_32(5),
        ARIA_CTR_256_HMAC_SHA1_80(6),
        ARIA_CTR_256_HMAC_SHA1_32(7),
        AES_F8_128_HMAC_SHA1_80(8),
        AES_F8_128_HMAC_SHA1_32(9)
        ;

        private final _CryptoSuite _value;

        CryptoSuite(int value)
        {
            _value = _CryptoSuite.valueOf(value);
        }

        public int value()
        {
            return _value.value();
        }

        public _CryptoSuite toCpp()
        {
            return _value;
        }
        
        /**
         * Scans all constants linearly. An unknown number such as 42 yields INVALID, just as -1
         * does. This overload sits beside the enum's built-in valueOf(String).
         */
        public static CryptoSuite valueOf(int value)
        {
            for(CryptoSuite n : values())
                if(n.value() == value)  return n;
            return INVALID;
        }

        /**
         * Matches by number rather than by object identity, because the native reference may
         * arrive wrapped in a different Java Pointer object than the one cached in the constant.
         */
        public static CryptoSuite valueOf(_CryptoSuite value)
        {
            for(CryptoSuite n : values())
                if(n.value() == value.value())  return n;
            return INVALID;
        }
        
    }
}
