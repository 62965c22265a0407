package com.lanralin.instavoip.android.softphone.events;

/**
 * Asks the activity to toggle the debug options.
 */
public class ActivityDebugOptionsUIEvent {
}
