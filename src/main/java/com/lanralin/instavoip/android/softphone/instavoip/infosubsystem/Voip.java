package com.lanralin.instavoip.android.softphone.instavoip.infosubsystem;

import java.util.ArrayList;
import java.util.List;

/**
 * The "voip" node of the info tree. An account's position in this list is its engine account id.
 */
public class Voip {

    public List<Account> accounts = new ArrayList<Account>();

}
