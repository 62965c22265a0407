/*
 * Wraps a native phone-line manager object through JavaCPP so Java callers can set it up, look up
 * lines and accounts, restart accounts and place calls or send chat messages. Public methods take
 * Java ints, check that each is in 0..255 and narrow it to short, because the matching native
 * parameters are cast to unsigned char. init needs a SimplePhoneLineHandler whose JNI helper
 * already exists, and that helper is what reaches native init by reference. The two nested enums
 * each hold a native value object, built once per constant, which toCpp hands to native calls.
 */
package com.minovex.instavoip;

import com.minovex.instavoip.callmgr.Account;
import com.minovex.instavoip.phonelinemgr.JniPhoneLineHandlerHelper;
import com.minovex.instavoip.phonelinemgr.Line;
import com.minovex.instavoip.phonelinemgr.PhoneLineHandler;
import com.minovex.instavoip.phonelinemgr.SimplePhoneLineHandler;

import java.util.NoSuchElementException;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Cast;
import org.bytedeco.javacpp.annotation.Const;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * The no-arg constructor creates no native object and leaves the pointer address null, so a
 * working instance cannot come from plain construction here.
 */
@Namespace("minovex::instavoip")
@Name("IPhoneLineManager")
@Platform(include = "ive_api_phone_line_manager.h")
public class PhoneLineManager extends Pointer {
    protected PhoneLineManager() {}

    /**
     * A null handler throws NullPointerException on the getHelper call. A handler whose helper is
     * still null throws one with a hint message, before any argument is range-checked.
     */
    public void init(int maximumNumberOfVoipAccounts, int numberOfPhoneLines, int numberOfAnalogChannels, SimplePhoneLineHandler handler, AnalogDriverActivationMode analogChannelsRequiredWhen, LineSelectionMethod lineSelectMethod)
            throws IllegalArgumentException, NullPointerException
    {
        JniPhoneLineHandlerHelper jniHelper = handler.getHelper();
        if (jniHelper == null) {
            throw new NullPointerException("Did you forget to call handler.init()?  handler.getHelper() is null");
        }
        else this.init(maximumNumberOfVoipAccounts, numberOfPhoneLines, numberOfAnalogChannels, jniHelper, analogChannelsRequiredWhen, lineSelectMethod);
    }

    /**
     * Checks run in argument order, so the first bad value decides the message. For example, 256
     * lines is rejected here instead of wrapping to 0 after the unsigned char cast.
     */
    private void init(int maximumNumberOfVoipAccounts, int numberOfPhoneLines, int numberOfAnalogChannels, PhoneLineHandler handler, AnalogDriverActivationMode analogChannelsRequiredWhen, LineSelectionMethod lineSelectMethod)
        throws IllegalArgumentException, NullPointerException
    {
        if (maximumNumberOfVoipAccounts < 0 || maximumNumberOfVoipAccounts > 0xFF) {
            throw new IllegalArgumentException("maximumNumberOfVoipAccounts out of bounds");
        }

        if (numberOfPhoneLines < 0 || numberOfPhoneLines > 0xFF) {
            throw new IllegalArgumentException("numberOfPhoneLines out of bounds");
        }

        if (numberOfAnalogChannels < 0 || numberOfAnalogChannels > 0xFF) {
            throw new IllegalArgumentException("numberOfAnalogChannels out of bounds");
        }

        if (handler == null) {
            throw new NullPointerException("Handler is null");
        }

        // toCpp is called on each enum argument, so a null mode or method throws
        // NullPointerException here, only after the counts and handler have passed.
        init((short) maximumNumberOfVoipAccounts, (short) numberOfPhoneLines, (short) numberOfAnalogChannels, handler, analogChannelsRequiredWhen.toCpp(), lineSelectMethod.toCpp());
    }

    /**
     * Gets a line by id in two steps: a range check that throws IllegalArgumentException, then the
     * native lookup. Any exception from the lookup is rethrown as NoSuchElementException without
     * its cause.
     */
    public Line line(int lineId) throws IllegalArgumentException, NoSuchElementException {
        if (lineId < 0 || lineId > 0xFF) {
            throw new IllegalArgumentException("lineId out of bounds");
        }

        Line line;
        // A short holds 0..255 exactly, so for example 200 stays 200 and reaches native code as
        // unsigned char 200.
        short shortLineId = (short) lineId;
        try {
            line = this.line(shortLineId);
        }
        catch (Exception e) {
            throw new NoSuchElementException("lineId doesn't correspond to a valid line");
        }

        return line;
    }

    /**
     * Works the same way as line(): a range check, then a native lookup whose exceptions become
     * NoSuchElementException.
     */
    public Account account(int accountId) throws IllegalArgumentException, NoSuchElementException {
        if (accountId < 0 || accountId > 0xFF) {
            throw new IllegalArgumentException("accountId out of bounds");
        }

        Account account;
        short acctId = (short) accountId;
        try {
            account = this.account(acctId);
        }
        catch (Exception e) {
            throw new NoSuchElementException("lineId doesn't correspond to a valid line");
        }

        return account;
    }

    /**
     * Only the id range is checked here; errors from the native restart reach the caller
     * unchanged.
     */
    public void restartAccount(int accountId) {
        if (accountId < 0 || accountId > 0xFF) {
            throw new IllegalArgumentException("accountId out of bounds");
        }

        restartAccount((short) accountId);
    }

    /**
     * Returns the native line that carries the call. Native failures propagate as
     * RuntimeException, and only the account id is checked in Java.
     */
    public Line sendCall(String uri, int accountId) throws RuntimeException, IllegalArgumentException {
        if (accountId < 0 || accountId > 0xFF) {
            throw new IllegalArgumentException("accountId out of bounds");
        }

        return sendCall(uri, (short) accountId);
    }

    /**
     * The text and uri go to native code unchecked; only the account id gets the 0..255 check.
     */
    public void sendChatMessage(String text, String uri, int accountId) throws RuntimeException, IllegalArgumentException {
        if (accountId < 0 || accountId > 0xFF) {
            throw new IllegalArgumentException("accountId out of bounds");
        }

        sendChatMessage(text, uri, (short) accountId);
    }

    /**
     * These private natives take unsigned char values held in Java shorts, and the public wrappers
     * above are what keep them in 0..255.
     */
    private native void init(@Cast("unsigned char") short maximumNumberOfVoipAccounts, @Cast("unsigned char") short numberOfPhoneLines, @Cast("unsigned char") short numberOfAnalogChannels, @ByRef PhoneLineHandler handler, @ByRef _AnalogDriverActivationMode analogChannelsRequiredWhen, @ByRef _LineSelectionMethod lineSelectMethod);
    /**
     * Returns the native object by reference, wrapped in a Line pointer, rather than a Java-built
     * value.
     */
    @ByRef private native Line line(@Cast("unsigned char") short lineId);
    @ByRef private native Account account(@Cast("unsigned char") short accountId);
    private native void restartAccount(@Cast("unsigned char") short accountId);
    @ByRef private native Line sendCall(String uri, @Cast("unsigned char") short accountId) throws RuntimeException;
    @ByRef private native void sendChatMessage(String text, String uri, @Cast("unsigned char") short accountId) throws RuntimeException;

    /**
     * These three public natives have no Java-side checks.
     */
    public native void updateAccounts();
    public native void destroy();
    public native void restartAllAccounts();

    /**
     * Private JavaCPP peer for the native AnalogDriverActivationMode. Its native valueOf builds
     * the object for an int.
     */
    @Name("AnalogDriverActivationMode")
    private static class _AnalogDriverActivationMode extends Pointer {
        @Const @ByRef public static native _AnalogDriverActivationMode valueOf(int value);
        public native int value();
    }
    public enum AnalogDriverActivationMode {
        ALWAYS(0),
        WHEN_LINE_IN_USE(1),
        WHEN_LINE_ACTIVE(2);

        private final _AnalogDriverActivationMode _value;
        /**
         * Each constant calls native valueOf while the enum class initializes, so first touching
         * this enum already calls into native code.
         */
        AnalogDriverActivationMode(int value) {_value = _AnalogDriverActivationMode.valueOf(value);}
        /**
         * Reads the int back from the native object on every call rather than from a Java field.
         */
        public int value() {return _value.value();}
        public _AnalogDriverActivationMode toCpp() {return _value;}
        /**
         * Searches the constants in order. For example, 1 returns WHEN_LINE_IN_USE, and 3 throws
         * NoSuchElementException.
         */
        public static AnalogDriverActivationMode valueOf(int value) throws NoSuchElementException {
            for (AnalogDriverActivationMode enums: values()) {
                if (enums.value() == value) return enums;
            }
            throw new NoSuchElementException("invalid AnalogDriverActivationMode value");
        }
        /**
         * Matches on the native object's int, so a null argument throws NullPointerException.
         */
        public static AnalogDriverActivationMode valueOf(_AnalogDriverActivationMode value) throws NoSuchElementException {
            for (AnalogDriverActivationMode enums: values()) {
                if (enums.value() == value.value()) return enums;
            }
            throw new NoSuchElementException("invalid AnalogDriverActivationMode value");
        }
    }

    @Name("LineSelectionMethod")
    private static class _LineSelectionMethod extends Pointer {
        @Const @ByRef public static native _LineSelectionMethod valueOf(int value);
        public native int value();
    }
    /**
     * Built the same way as AnalogDriverActivationMode, with its own private native peer, and it
     * also throws for unknown values.
     */
    public enum LineSelectionMethod {
        ACCOUNT_LINE_FIRST_AVAILABLE(0),
        ACCOUNT_LINE_PREFER(1),
        ACCOUNT_LINE_LOCK(2);

        private final _LineSelectionMethod _value;
        LineSelectionMethod(int value) {_value = _LineSelectionMethod.valueOf(value);}
        public int value() {return _value.value();}
        public _LineSelectionMethod toCpp() {return _value;}
        /**
         * For example, 2 returns ACCOUNT_LINE_LOCK, and 5 throws NoSuchElementException.
         */
        public static LineSelectionMethod valueOf(int value) throws NoSuchElementException {
            for (LineSelectionMethod enums: values()) {
                if (enums.value() == value) return enums;
            }
            throw new NoSuchElementException("invalid LineSelectionMethod value");
        }
        public static LineSelectionMethod valueOf(_LineSelectionMethod value) throws NoSuchElementException {
            for (LineSelectionMethod enums: values()) {
                if (enums.value() == value.value()) return enums;
            }
            throw new NoSuchElementException("invalid LineSelectionMethod value");
        }
    }
}
