package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

/**
 * Gson shape of the engine's info tree ("info"). Only the parts the app reads are mapped; Gson
 * skips the rest. A new instance holds an empty account list.
 */
public class InfoSubsystems {

    public Voip voip = new Voip();

}
