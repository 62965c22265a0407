package com.lanralin.instavoip.android.softphone.events.ui;

import com.lanralin.instavoip.android.softphone.service.IVService;

/**
 * The Class AudioOutputSelectionUIEvent to set audio output modes
 */
public class AudioOutputSelectionUIEvent {

    /**
     * The output mode.
     */
    IVService.AudioOutputModes outputMode;

    /**
     * Instantiates a new audio output selection ui event.
     *
     * @param selectedMode the selected mode
     */
    public AudioOutputSelectionUIEvent(IVService.AudioOutputModes selectedMode) {
        // Stored as given with no null check, so getOutputMode can return null.
        this.outputMode = selectedMode;
    }

    /**
     * @return the output mode
     */
    public IVService.AudioOutputModes getOutputMode() {
        return outputMode;
    }
}
