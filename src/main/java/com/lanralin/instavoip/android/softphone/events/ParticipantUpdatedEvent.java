package com.lanralin.instavoip.android.softphone.events;

/**
 * Signals that a participant's details have changed.
 */
public class ParticipantUpdatedEvent {
}
