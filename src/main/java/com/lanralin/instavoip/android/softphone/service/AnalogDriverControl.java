package com.lanralin.instavoip.android.softphone.service;

import com.minovex.instavoip.ve.AnalogChannel;

/**
 * Gives the phone line handler the analog channels and starts and stops the analog driver.
 */
public interface AnalogDriverControl {
    AnalogChannel getAnalogChannel(short analogChannelId);

    void startAnalogDriver();

    void stopAnalogDriver();
}
