package com.lanralin.instavoip.android.softphone.service;

import com.minovex.instavoip.callmgr.Interface;

/**
 * Receives call manager interface events before the default handling.
 */
public interface InterfaceEventHandler {
    /**
     * @return true to consume the event, which skips the default handling
     */
    boolean onInterfaceEvent(Interface.Event event);
}
