package com.lanralin.instavoip.android.softphone.base;

import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.service.IVService;

/**
 * Implemented by activities that bind the VoIP service, so their fragments can reach it.
 */
public interface ServiceAttachedActivity {
    /**
     * Throws while the service is not bound.
     */
    IVService getService() throws IVServiceNotConnectedException;
}
