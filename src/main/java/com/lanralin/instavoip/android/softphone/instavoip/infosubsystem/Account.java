package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

/**
 * One node of "voip.accounts" in the info tree.
 */
public class Account {

    public String label;

}
