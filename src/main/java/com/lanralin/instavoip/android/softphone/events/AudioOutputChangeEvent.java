/*
 * Carries the new audio output mode from IVService to subscribers; the value is set only by the
 * constructor and read through getOutputMode.
 */
package com.lanralin.instavoip.android.softphone.events;

import com.lanralin.instavoip.android.softphone.service.IVService;

public class AudioOutputChangeEvent {

    IVService.AudioOutputModes outputMode;

    public AudioOutputChangeEvent(IVService.AudioOutputModes mode) {
        outputMode = mode;
    }

    public IVService.AudioOutputModes getOutputMode() {
        return outputMode;
    }

}
