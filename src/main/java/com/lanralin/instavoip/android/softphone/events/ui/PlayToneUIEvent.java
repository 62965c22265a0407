package com.lanralin.instavoip.android.softphone.events.ui;

import com.minovex.instavoip.VoiceEngine;

/**
 * Asks for a tone to be played on the foreground line.
 */
public class PlayToneUIEvent {
    private VoiceEngine.Tone mTone;

    public PlayToneUIEvent(VoiceEngine.Tone tone) {
        mTone = tone;
    }

    public VoiceEngine.Tone getTone() {
        return mTone;
    }
}
