package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * A group of calls whose media is mixed together (see Call.addToConversation).
 */
@Name("IConversation") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_conversation.h")
public class Conversation extends Pointer {
    protected Conversation() {
    }

    public native int size();
}
