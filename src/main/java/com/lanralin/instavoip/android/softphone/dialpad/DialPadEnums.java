package com.lanralin.instavoip.android.softphone.dialpad;

/**
 * Keys of the dial pad. toString() gives the character a key inserts into the dial field and
 * sends as DTMF; keys that insert nothing give "".
 */
public enum DialPadEnums {
    BUTTON_0("0"),
    BUTTON_1("1"),
    BUTTON_2("2"),
    BUTTON_3("3"),
    BUTTON_4("4"),
    BUTTON_5("5"),
    BUTTON_6("6"),
    BUTTON_7("7"),
    BUTTON_8("8"),
    BUTTON_9("9"),
    BUTTON_STAR("*"),
    BUTTON_HASH("#"),
    BUTTON_BACK(""),
    BUTTON_CALL(""),
    BUTTON_CONTACTS("");

    private final String mKey;

    DialPadEnums(String key) {
        mKey = key;
    }

    @Override
    public String toString() {
        return mKey;
    }
}
