package com.minovex.instavoip.callmgr;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Namespace;
import org.bytedeco.javacpp.annotation.Platform;

/**
 * Presence content handed over to Account or Contact by setPresenceContentAndDestroy.
 */
@Name("IPresenceMessage") @Namespace("minovex::instavoip")
@Platform(include = "ive_api_cm_presence_message.h")
public class PresenceMessage extends Pointer {
    protected PresenceMessage() {
    }
}
