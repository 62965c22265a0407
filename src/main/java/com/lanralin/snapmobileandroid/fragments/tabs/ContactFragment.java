/*
 * Shows the user's contacts in one list that switches, through the activity's navigation spinner,
 * between contacts fetched from the server and contacts read from the device. Most state is static
 * and shared: the current load state, which list is selected, both adapters, the views and the
 * running server fetch task. When the fragment first becomes visible in the START state,
 * fragmentVisible moves to LOADING, starts a background read of the phone contacts and starts a
 * thread that launches a server fetch every minute unless one is running or pending. onUpdate
 * receives finished loads, and updateState with refreshStateUI chooses between the loading view,
 * the list and the empty view. onPause and onResume pause and release that thread through
 * mPauseLock, onDestroy returns to START so its loop ends, and a content observer reloads the
 * phone contacts when the device contacts change.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.Domain;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.adapters.ContactAdapter;

import java.util.Collections;

import org.json.JSONArray;

/**
 * Tab fragment for the contact list; list taps are handled here and open the contact details
 * screen.
 */
public class ContactFragment extends Fragment implements
        AdapterView.OnItemClickListener {
    public static final String TAG = "ContactFragment";

    /**
     * Shared by the updater thread, the spinner, the refresh actions and the static onUpdate; a
     * new fetch is normally started only when this is null or neither RUNNING nor PENDING.
     */
    public static AsyncTask<Object, Void, JSONArray> serverContactsTask;

    /**
     * START means no load has begun yet; the updater thread keeps looping only while the state is
     * not START.
     */
    private static TabFragment.State currentState = TabFragment.State.START;

    /**
     * The views are static so the static onUpdate and refreshStateUI can reach them; each
     * onCreateView replaces them with the newly inflated ones.
     */
    private static SwipeRefreshLayout dataParentView;
    private static ListView dataView;
    private static View emptyView;
    private static View loadingView;
    private Button emptyRefreshButton;
    private TextView emptyText;

    /**
     * True while the server list is selected; onCreateView, onItemClick, refreshStateUI and the
     * spinner all branch on it, and onDestroy sets it back to true.
     */
    public static boolean viewServer = true;

    /**
     * Built in onCreate over the static lists ServerContact.serverContacts and
     * PhoneContact.myPhoneContacts, so changes to those lists show after notifyDataSetChanged.
     */
    public static ContactAdapter serverAdapter;
    public static ContactAdapter phoneAdapter;

    private Tracker mTracker;
    /**
     * Either "Server" or "Phone"; it is put before " Contacts Screen" to form the screen name sent
     * to the tracker.
     */
    private String screenType = "";

    /**
     * Spinner positions: item 0 selects the server list and item 1 selects the phone list.
     */
    private final int SERVER_CONTACTS = 0;
    private final int PHONE_CONTACTS = 1;

    private Thread contactUpdater = null;

    /**
     * retrievedPersonalContacts stops a second phone load from starting, loadingPersonalContacts
     * is true from the start of a load until its UI-thread callback runs, and
     * reloadPersonalContacts records a change that arrived during a load.
     */
    private boolean retrievedPersonalContacts = false;
    private boolean loadingPersonalContacts = false;
    private boolean reloadPersonalContacts = false;
    private ContentObserver mObserver = null;

	/** Lock used to pause the contact updater thread. */
	private final Object mPauseLock = new Object();

	/** Pause flag for the contact updater thread. */
	private boolean mPaused;

    /**
     * Set while a swipe refresh is running so refreshStateUI leaves the full-screen loading view
     * hidden and the swipe indicator shows progress instead; onUpdate clears it.
     */
    private static boolean swipeToRefresh = false;
    // kept so its visibility can follow the selected contact list
    private MenuItem addItem;

    /**
     * Create the "Loading..." UI
     */
    public void fragmentVisible() {
        // setUserVisibleHint can call this before onCreate has set the tracker, so the method
        // returns early in that case.
        if (mTracker == null) {
            Log.w(TAG, "Null mTracker, returning without executing.");
            return;
        }
        Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
        mTracker.setScreenName(screenType + " Contacts Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The spinner listener is attached again on every visible call, so it always points at
        // this instance's views.
        setupUISpinner();
        // Only the first visible call begins loading; later calls take the else branch and refresh
        // only the server list.
        if (currentState == TabFragment.State.START) {
            updateState(TabFragment.State.LOADING);
            retrievePhoneContacts();
            // kick off contact updating thread
            if (contactUpdater == null || !contactUpdater.isAlive()) {
                // Background loop: it waits for the current server fetch to finish, starts a new
                // one, sleeps for one minute and then blocks while the fragment is paused.
                contactUpdater = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (currentState != TabFragment.State.START &&
                                // have to check for null activity in case the user
                                // kills the application by pressing the Home button
                                // rather than logging out, which leaves the thread
                                // running at a time when kicking off a new task to
                                // retrieve contacts won't work
                                getActivity() != null) {
                            // make a fake call to getResidential() if singleton members are null
                            // something went terribly wrong if it's still null here
                            if (Domain.getInstance() == null) {
                                new Domain();
                            }
                            if (Domain.getInstance().getResidential() == null) {
                                Domain.getInstance().isResidential();
                            }
                            // kick off the updates, unless there is still an existing task running
                            if (serverContactsTask == null ||
                                    (serverContactsTask.getStatus() != AsyncTask.Status.RUNNING &&
                                            serverContactsTask.getStatus() != AsyncTask.Status.PENDING)) {
                                // each refresh reads again from the first page
                                ServerContact.resetContactNumber();
                                // The first execute argument is null here, while
                                // refreshServerContacts passes this fragment.
                                serverContactsTask = new ServerContact.
                                        GetServerContacts().execute(null,
                                        Domain.getInstance().getResidential());
                                if (getActivity() != null) {
                                    // The adapter is notified through runOnUiThread because
                                    // Android list adapters must be changed on the main thread.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // force an update of the server contact list
                                            serverAdapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }

                            // An interrupt during the sleep is only logged, and the loop goes on
                            // to the pause check.
                            try {
                                // sleep for a minute
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        	// After each sleep the thread waits here while mPaused is set;
                        	// onResume and onDestroy clear it and call notifyAll. The loop
                        	// condition is checked again after waking, so the START state set by
                        	// onDestroy ends the thread.
                        	synchronized (mPauseLock) {
                        		while (mPaused) {
                        			try {
										mPauseLock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
                        		}
                        	}
                        }
                    }
                });
                contactUpdater.start();
            }
        } else {
            // See if the server contact task has run and/or completed (for
            // example if navigating away and then immediately back, before
            // data has been returned yet)
            if (serverContactsTask != null && (serverContactsTask.getStatus() == AsyncTask.Status.RUNNING ||
                    serverContactsTask.getStatus() == AsyncTask.Status.PENDING)) {
                // Do nothing because the server contacts task is still
                // running
            } else {
                // Retrieve contacts from server, from the first page
                ServerContact.resetContactNumber();
                // Coming back before a fetch has finished reuses that task; otherwise the server
                // list is fetched again from the first page.
                serverContactsTask = new ServerContact.GetServerContacts().execute(
                        null, Domain.getInstance().getResidential());
            }
            // Restores the view matching the current state, since the state may have changed while
            // the fragment was hidden.
            refreshStateUI();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never called, and the search box and add item
        // are not set up.
        this.setHasOptionsMenu(true);

        // Obtain the shared Tracker instance.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        screenType = "Server";

        ServerContact.resetContactNumber();

        // Both adapters receive this fragment along with the shared list they display.
        phoneAdapter = new ContactAdapter(getActivity(), PhoneContact.myPhoneContacts, this);

        serverAdapter = new ContactAdapter(getActivity(), ServerContact.serverContacts, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        // We have a different XML than is default, which we need to
        // inflate
        View contactView = inflater.inflate(R.layout.fragment_contact, container,
            false);

        // These views are stored in static fields and read by the static refreshStateUI and
        // onUpdate.
        loadingView = contactView.findViewById(R.id.contact_loading_view);
        dataParentView = (SwipeRefreshLayout) contactView.findViewById(R.id.contact_data_parent_view);
        dataView = (ListView) contactView.findViewById(R.id.contact_data_view);
        dataView.setOnItemClickListener(this);
        if (viewServer) {
            dataView.setAdapter(serverAdapter);
        } else {
            dataView.setAdapter(phoneAdapter);
        }
        emptyView = contactView.findViewById(R.id.contact_empty_view);
        emptyText = (TextView) contactView.findViewById(R.id.contact_empty_text);
        // The empty message and the refresh button match whichever list is selected when the view
        // is created.
        emptyText.setText(viewServer ?
                R.string.no_contacts_server_message :
                R.string.no_contacts_phone_message);
        emptyRefreshButton = (Button) contactView.findViewById(R.id.contact_empty_button);
        // the refresh button should only be visible for the server tab
        emptyRefreshButton.setVisibility(viewServer ? View.VISIBLE : View.INVISIBLE);
        emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshServerContacts();
            }
        });
        // swipeToRefresh is set before the refresh so the LOADING state keeps the swipe indicator
        // instead of the full-screen loading view.
        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh = true;
                refreshServerContacts();
            }
        });
        // Swipe to refresh works only for the server list, because phone contacts are reloaded by
        // the content observer.
        dataParentView.setEnabled(viewServer);

        return contactView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Wakes the updater thread if it is waiting in its pause block.
        synchronized (mPauseLock) {
            mPaused = false;
            mPauseLock.notifyAll();
        }

        // The observer is registered only once for each fragment instance, and onDestroy removes
        // it.
        registerContentObserver();
        refreshStateUI();
        // Starts the first load here if setUserVisibleHint has not already moved the state out of
        // START.
        if (currentState == TabFragment.State.START) {
            fragmentVisible();
        }
        setupUISpinner();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The thread is not woken here; it finishes its current sleep and then waits until
        // onResume.
        synchronized (mPauseLock) {
            mPaused = true;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The statics outlive this instance, so resetting them here makes the next fragment start
        // on the server list in the START state.
        try {
            // Reset the state
            viewServer = true;
            currentState = TabFragment.State.START;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Release the updater thread so it sees the START state and ends.
        synchronized (mPauseLock) {
            // A paused thread has to be woken, or it would never check its loop condition again
            // and see START.
            mPaused = false;
            mPauseLock.notifyAll();
        }

        // Stops phone contact reloads after the fragment is destroyed; the observer reference
        // itself is kept.
        if (mObserver != null){
            getActivity()
                .getContentResolver()
                .unregisterContentObserver(mObserver);
        }
    }

    /**
     * Receives finished loads. With true (called after a phone read) it only ends the swipe
     * refresh. With false it refreshes the server list, syncs call history names and may fetch the
     * next page.
     */
    public static void onUpdate(boolean phoneContact) {
        swipeToRefresh = false;
        dataParentView.setRefreshing(false);

        if (phoneContact) {
        } else {
            serverAdapter.notifyDataSetChanged(); // Notify server History list
                                                    // adapter
            CallHistoryFragment.syncContactNames(false);
            // Another page is fetched while the average per run is exactly 100. For example, 200
            // contacts after 2 runs gives 100, so it continues; 150 after 2 gives 75, so it stops,
            // sorts and syncs names. Integer division means 199 after 2 gives 99, which also
            // stops.
            if (ServerContact.timesRun != 0
                    && ServerContact.serverContacts.size() / ServerContact.timesRun == 100) {
                // keep running to make sure there are no more contacts
                serverContactsTask = new ServerContact.GetServerContacts().execute(
                        null, Domain.getInstance().getResidential());
            } else {
                ServerContact.isGetting = false;
                Collections.sort(ServerContact.serverContacts);
                CallHistoryFragment.syncContactNames(true);
            }
            // The state becomes DATA after each page, so the list appears while later pages are
            // still loading.
            updateState(TabFragment.State.DATA);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_tabs_menu, menu);
        // The menu is kept in TabFragment.menu so other tab code can reach it.
        TabFragment.menu = menu;

        // Associate searchable configuration with the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().
                getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;

        if (searchMenuItem != null) {
            searchView = (SearchView) searchMenuItem.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            // Any failure while restyling the search text field is only logged, and the field
            // keeps its default background.
            try {
                View searchText = searchView.findViewById(R.id.search_src_text);
                searchText.setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    Log.i(TAG, "filtering with text: " + newText);

                    // Both adapters are filtered with the same text, so switching lists keeps the
                    // current search.
                    serverAdapter.getFilter().filter(newText);
                    phoneAdapter.getFilter().filter(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i(TAG,"onQueryTextSubmit" + query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }

        // The add item is stored so the spinner can show it for the server list and hide it for
        // the phone list.
        addItem = menu.findItem(R.id.action_bar_add_contact);
        if (addItem != null) {
            // only make visible when selected (server view)
            addItem.setVisible(viewServer);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        // Get the currently viewed list View and adapter
        ContactAdapter historyToUse;
        if (viewServer) {
            historyToUse = serverAdapter;

            // The position is used only when it is inside the adapter and holds an item; the
            // details screen gets the position and the viewserver flag so it can find the contact
            // in the matching list.
            if (historyToUse.getCount() > pos
                    && historyToUse.getItem(pos) != null) {

                Bundle b = new Bundle();
                b.putInt("Contact Position", pos);
                b.putBoolean("viewserver", viewServer);

                // "Clicking" on contact brings you to fragment where you can
                // edit, delete, call that contact
                MainActivityTabbed main = (MainActivityTabbed) getActivity();
                // This cast assumes the host activity is MainActivityTabbed; any other host would
                // throw ClassCastException.
                main.showContactDetails(b);
            }
        } else {
            historyToUse = phoneAdapter;

            if (historyToUse.getCount() > pos
                    && historyToUse.getItem(pos) != null) {

                Bundle b = new Bundle();
                b.putInt("Contact Position", pos);
                b.putBoolean("viewserver", viewServer);

                // "Clicking" on contact brings you to fragment where you can
                // edit, delete, call that contact
                MainActivityTabbed main = (MainActivityTabbed) getActivity();
                main.showContactDetails(b);
            }
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this whenever the tab's visibility changes, so each time the tab is
        // shown the tracker is updated and the lists may be loaded.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            fragmentVisible();
        }
    }

    private void registerContentObserver() {
        // Listens for changes in Contact Manager, so we can refresh
        // phone contacts dynamically
        if (mObserver == null) {
            ContentResolver cr = getActivity().getContentResolver();
            // The Handler is created on the calling thread, which is the main thread when called
            // from onResume, so onChange runs there.
            mObserver = new ContentObserver(new Handler()) {

                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);

                    if (loadingPersonalContacts) {
                        // a load is still running; read the contacts again once it has finished
                        reloadPersonalContacts = true;
                        return;
                    }

                    /*
                     * allow the phone contacts to be retrieved again
                     */
                    retrievedPersonalContacts = false;

                    PhoneContact.destroyPhoneContacts();
                    retrievePhoneContacts();
                }

                @Override
                public boolean deliverSelfNotifications() {
                    // Returning true means changes made through this app's own content resolver
                    // also trigger a reload.
                    return true;
                }

            };
            // Descendant URIs are not observed (false); only changes reported for the contacts URI
            // itself are delivered.
            cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                                       false,
                                       mObserver);
        }
    }

    /**
     * Reads phone contacts on a new thread only when none have been retrieved yet. For example, if
     * a change arrives mid-load, onChange sets reloadPersonalContacts, and the callback below
     * clears the flags, destroys the list and calls this method again.
     */
    private void retrievePhoneContacts() {
        if (retrievedPersonalContacts == false) {
            retrievedPersonalContacts = true;
            loadingPersonalContacts = true;
            // The context is captured before the thread starts because getActivity can return null
            // by the time the thread runs.
            final Context context = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PhoneContact.getContacts(context);
                    // If the activity is already gone, the callback is skipped and
                    // loadingPersonalContacts stays true, so later changes only set the reload
                    // flag.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingPersonalContacts = false;
                                phoneAdapter.notifyDataSetChanged();
                                ContactFragment.onUpdate(true);
                                if (reloadPersonalContacts) {
                                    // contacts changed during the load, so read them again
                                    reloadPersonalContacts = false;
                                    retrievedPersonalContacts = false;
                                    PhoneContact.destroyPhoneContacts();
                                    retrievePhoneContacts();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Used by the empty-view button and by swipe to refresh: it clears the server list, shows
     * LOADING and starts a new fetch, passing this fragment as the first argument.
     */
    private void refreshServerContacts() {
        updateState(TabFragment.State.LOADING);
        ServerContact.resetServerContacts();
        serverContactsTask  = new ServerContact.GetServerContacts().execute(
                this, Domain.getInstance().getResidential());
    }

    private void setupUISpinner() {
        // The spinner belongs to the activity layout, so this needs the fragment to be attached.
        Spinner spinner = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Spinner Item Selected: " + position + "viewServer: " +viewServer);
                switch (position) {
                    case(SERVER_CONTACTS):
                        if (!viewServer) {
                            // When switching to the server list, a fetch starts only if the list
                            // is empty and ServerContact.isGetting is false.
                            if (ServerContact.serverContacts.size() == 0) {
                                if (!ServerContact.isGetting) {
                                    serverContactsTask = new ServerContact.GetServerContacts().execute(
                                            this, Domain.getInstance().getResidential());
                                }
                            }
                            viewServer = true;
                            // Each switch updates swipe enabling, the adapter, the tracker screen,
                            // the empty message, the refresh button and the add item together, so
                            // they stay consistent with viewServer.
                            dataParentView.setEnabled(true);
                            dataView.setAdapter(serverAdapter);
                            screenType = "Server";
                            Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
                            mTracker.setScreenName(screenType + " Contacts Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            emptyText.setText(R.string.no_contacts_server_message);
                            emptyRefreshButton.setVisibility(View.VISIBLE);
                            refreshStateUI();
                            if (addItem != null) {
                                // only make visible when selected (server view)
                                addItem.setVisible(true);
                            }
                        }
                        break;
                    case(PHONE_CONTACTS):
                        if (viewServer) {
                            // Loads phone contacts the first time the phone list is chosen; later
                            // calls return at once because of the retrieved flag.
                            retrievePhoneContacts();

                            viewServer = false;
                            dataParentView.setEnabled(false);
                            dataView.setAdapter(phoneAdapter);
                            screenType = "Phone";
                            Log.i(TAG, "Setting screen name: " + screenType + " Contacts");
                            mTracker.setScreenName(screenType + " Contacts Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            emptyText.setText(R.string.no_contacts_phone_message);
                            emptyRefreshButton.setVisibility(View.INVISIBLE);
                            refreshStateUI();
                            if (addItem != null) {
                                // Phone contacts are read only so we cannot add contacts.
                                addItem.setVisible(false);
                            }
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Keeps the spinner's selection matching viewServer, which can be left from an earlier
        // instance of this fragment.
        if (viewServer) {
            spinner.setSelection(SERVER_CONTACTS);
        } else {
            spinner.setSelection(PHONE_CONTACTS);
        }
    }

    /**
     * Update state and UI only if the state has changed
     * @param newState -- new state
     */
    private static void updateState(TabFragment.State newState) {
        // Calling it with the current state does nothing, so repeated LOADING or DATA calls do not
        // redraw the UI.
        if (currentState != newState) {
            currentState = newState;
            refreshStateUI();
        }
    }

    /**
     * Refreshes all state UI based on current value of the contact state. UI
     * meaning what State is viewable (Data, Loading, No Contacts, etc...)
     */
    private static void refreshStateUI() {
        // The views are null until the first onCreateView, so state changes before then only
        // update currentState.
        if (dataView == null || emptyView == null || loadingView == null) {
            return;
        }

        switch (currentState) {
            case START:
            case LOADING:
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // While swipeToRefresh is set, the loading view keeps its earlier visibility and
                // the swipe indicator shows progress.
                if (!swipeToRefresh) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            case DATA:
                // Assume list by default
                if (viewServer ?
                        serverAdapter.getCount() > 0 :
                        phoneAdapter.getCount() > 0) {
                    dataParentView.setVisibility(View.VISIBLE);
                    dataView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                } else {
                    dataParentView.setVisibility(View.GONE);
                    dataView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.GONE);
                }
                break;
            // Any other state leaves all visibilities as they are.
            default:
                break;
        }
    }

    /**
     * Reset the state machine back to the beginning
     * (Any pending Async Tasks will be canceled)
     */
    public static void resetStateMachine() {
        try {
            // The state is set back to START so the updater thread's loop ends and the next
            // visible call begins loading again; exceptions here are only logged.
            if (serverContactsTask != null) serverContactsTask.cancel(true);
            currentState = TabFragment.State.START;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
