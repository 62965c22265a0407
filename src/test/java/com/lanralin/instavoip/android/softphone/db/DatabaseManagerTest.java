/*
 * Robolectric tests that call DatabaseManager directly against the database the Application opened
 * at start. They check default-account selection and its exceptions, the enable-one-account rule,
 * the seeded preferences and codec order, history order and filtering, and favourite positions.
 * setUp empties the account, mapping, history and favourite tables first, because the manager is a
 * static singleton shared by every test in the JVM. Preference and codec rows are not touched, so
 * the seeding test still sees what the new database was created with.
 */
package com.lanralin.instavoip.android.softphone.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.Codecs;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsData;
import com.lanralin.instavoip.android.softphone.db.dao.CodecsWiFi;
import com.lanralin.instavoip.android.softphone.db.dao.DefaultAccount;
import com.lanralin.instavoip.android.softphone.db.dao.Favorite;
import com.lanralin.instavoip.android.softphone.db.dao.History;
import com.lanralin.instavoip.android.softphone.db.dao.SipAccountMapping;
import com.lanralin.instavoip.android.softphone.exception.AccountNotEnabledException;
import com.lanralin.instavoip.android.softphone.exception.NoAccountsConfiguredException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.history.HistoryUtils;
import com.lanralin.instavoip.android.softphone.objects.CallTypes;
import com.lanralin.instavoip.android.softphone.objects.Participant;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database jobs through DatabaseManager, opened by the real Application (AndroidSoftphone.onCreate
 * calls DatabaseManager.init) on Robolectric's SQLite: default account, enable only one, the seeded
 * codec lists, local history and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * The singleton from DatabaseManager.getInstance, fetched again in each setUp.
     */
    private DatabaseManager db;

    @Before
    public void setUp() {
        // the Application from the manifest has run AndroidSoftphone.onCreate, which opened the database
        assertNotNull(RuntimeEnvironment.getApplication());
        db = DatabaseManager.getInstance();
        // the manager is static: rows from an earlier test in this JVM would still be there
        db.deleteAll(DefaultAccount.class);
        db.deleteAll(SipAccountMapping.class);
        db.deleteAll(Account.class);
        db.deleteAll(History.class);
        db.deleteAll(Favorite.class);
    }

    /**
     * Saves each account straight away and returns the saved object, whose get_id the tests
     * compare with the default account's id.
     */
    private Account account(String label, boolean enabled, boolean peerToPeer) {
        Account a = new Account();
        a.setAccountLabel(label);
        a.setAccountEnabled(enabled);
        a.setPeerToPeer(peerToPeer);
        db.saveItem(Account.class, a);
        return a;
    }

    @Test
    public void defaultAccountErrorPaths() throws Exception {
        // With no accounts at all, asking for the default's SIP id fails with
        // NoAccountsConfiguredException, and haveActiveAccount is false.
        try {
            db.getSipIDForDefaultAccount();
            fail("no account configured");
        } catch (NoAccountsConfiguredException expected) {
        }
        assertFalse(db.haveActiveAccount());

        // A disabled account that exists gives AccountNotEnabledException rather than the
        // no-accounts error, and the failed lookup writes no DefaultAccount row.
        Account off = account("off", false, false);
        try {
            db.getDefaultAccount();
            fail("no account enabled");
        } catch (AccountNotEnabledException expected) {
        }
        assertEquals(0, db.getRowCount(DefaultAccount.class));

        // Once enabled, the account can become the default, but with no SipAccountMapping row the
        // SIP id lookup still fails, now with NoSipAccountException.
        off.setAccountEnabled(true);
        db.saveItem(Account.class, off);
        try {
            db.getSipIDForDefaultAccount();
            fail("no SIP mapping for the default account");
        } catch (NoSipAccountException expected) {
        }
    }

    @Test
    public void defaultAccountIsPickedSetAndUnset() throws Exception {
        Account a = account("a", true, false);
        Account b = account("b", false, false);
        // With no DefaultAccount row yet, getDefaultAccount picks the only enabled account, a, and
        // stores that choice as exactly one row.
        assertEquals(a.get_id(), db.getDefaultAccount().get_id());
        assertEquals(1, db.getRowCount(DefaultAccount.class));

        try {
            // A disabled account is refused as default, and the existing default stays in place.
            db.setDefaultAccount(b.get_id());
            fail("a disabled account cannot be the default");
        } catch (AccountNotEnabledException expected) {
        }
        assertEquals(a.get_id(), db.getDefaultAccount().get_id());

        b.setAccountEnabled(true);
        db.saveItem(Account.class, b);
        // After b is enabled, setting it replaces a; the count stays at one, so the table holds a
        // single default at a time.
        db.setDefaultAccount(b.get_id());
        assertEquals(b.get_id(), db.getDefaultAccount().get_id());
        assertEquals(1, db.getRowCount(DefaultAccount.class));

        // unsetting the default promotes the enabled account left
        b.setAccountEnabled(false);
        db.saveItem(Account.class, b);
        // b is disabled and saved before the unset, so a is the only enabled account left to
        // promote.
        db.unsetDefaultAccount(b.get_id());
        assertEquals(a.get_id(), db.getDefaultAccount().get_id());
        assertEquals(1, db.getRowCount(DefaultAccount.class));
    }

    @Test
    public void enablingOneAccountDisablesTheOthersButPeerToPeer() {
        Account keep = account("keep", false, false);
        account("other", true, false);
        account("p2p", false, true);
        // keep was saved disabled and other enabled, yet afterwards only keep and p2p are enabled:
        // the call turns the kept account on, turns other off and leaves p2p enabled even though
        // it was saved disabled.
        db.disableAllSipAccountsExcept(keep.get_id());

        List<String> enabled = new ArrayList<>();
        for (Account a : db.getItems(Account.class)) {
            if (a.isAccountEnabled()) enabled.add(a.getAccountLabel());
        }
        // Labels follow getItems order, which the expected string assumes is insertion order.
        assertEquals("[keep, p2p]", enabled.toString());
    }

    @Test
    public void newDatabaseIsSeededWithPreferencesAndBothCodecLists() {
        // A fresh database already has a preferences row, with STUN off.
        assertNotNull(db.getPreferences());
        assertFalse(db.getPreferences().isStunEnabled());
        // position -> engine codec value (1 G711U, 2 G711A, 3 G722)
        assertEquals("{0=1, 1=2}", positions(CodecsData.class));
        assertEquals("{0=3, 1=1, 2=2}", positions(CodecsWiFi.class));
    }

    /**
     * Maps each codec row's position to its id and prints the map sorted by position; e.g. rows
     * (id 3, pos 0), (id 1, pos 1), (id 2, pos 2) print as {0=3, 1=1, 2=2}, so the codec value
     * checked is the row id.
     */
    private String positions(Class<? extends Codecs> klass) {
        TreeMap<Integer, Integer> byPosition = new TreeMap<>();
        for (Codecs c : db.getItems(klass)) {
            byPosition.put(c.getPosition(), c.get_id());
        }
        return byPosition.toString();
    }

    @Test
    public void historyReadsNewestFirstAndFiltersMissed() throws Exception {
        HistoryUtils.addToHistory(new Participant("1001", null), CallTypes.OUTBOUND_CONNECTED);
        // The short sleeps keep the three entries apart in time, so newest-first ordering has no
        // ties.
        Thread.sleep(5);
        HistoryUtils.addToHistory(new Participant("1002", null), CallTypes.INBOUND_MISSED);
        Thread.sleep(5);
        HistoryUtils.addToHistory(new Participant("1003", null), CallTypes.INBOUND_ANSWERED);

        // false returns every entry newest first; true keeps only the inbound missed call.
        assertEquals("[1003, 1002, 1001]", numbers(db.getHistory(false)));
        assertEquals("[1002]", numbers(db.getHistory(true)));
        // History is cleared through HistoryUtils, and the empty list confirms it removed the rows
        // the manager reads.
        HistoryUtils.clearHistory();
        assertEquals(0, db.getHistory(false).size());
    }

    private String numbers(List<History> list) {
        List<String> numbers = new ArrayList<>();
        for (History h : list) numbers.add(h.getCallNumber());
        return numbers.toString();
    }

    @Test
    public void favouritesAreAddedInOrderCountedAndDeleted() {
        // Favourites get positions in insertion order, starting at 0.
        db.insertFavorite("c1");
        db.insertFavorite("c2");
        assertEquals(2, db.getFavoriteCount());
        assertTrue(db.isFavorite("c1"));
        assertFalse(db.isFavorite("c3"));
        List<String> order = new ArrayList<>();
        // Each entry is written as position=contactID, so both the order and the numbering are
        // checked.
        for (Favorite f : db.getFavorites()) order.add(f.getPosition() + "=" + f.getContactID());
        assertEquals("[0=c1, 1=c2]", order.toString());

        // Deleting by contact id removes only that favourite; c2's position is not checked
        // afterwards.
        db.deleteFavorite("c1");
        assertFalse(db.isFavorite("c1"));
        assertEquals(1, db.getFavoriteCount());
    }
}
