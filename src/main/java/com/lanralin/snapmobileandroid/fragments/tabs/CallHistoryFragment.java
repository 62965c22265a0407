/*
 * Shows the call history in a swipe-refreshable endless list, with four filtered views (all,
 * missed, incoming, outgoing) picked from the action-bar spinner. Fetches run through
 * CallHistory.GetCallHistoryTask, which is handed this fragment. Afterwards onUpdate looks at how
 * much the shared CallHistory list has grown, and from that decides whether to fetch again and
 * when loading has finished. The views, adapters, task and display state are static, so they are
 * shared by every instance and can be reached by the static helpers. A simple START, LOADING, DATA
 * state drives refreshStateUI, which only acts once onCreateView has set up the views.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.TabFragment.State;
import com.lanralin.snapmobileandroid.fragments.tabs.details.CallHistoryDetailsFragment;
import com.lanralin.snapmobileandroid.objects.CallHistory;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.utilities.adapters.CallHistoryAdapter;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Acts as the list's endless-scroll listener through loadData, handles info-button clicks in
 * onClick and dials on row clicks in onItemClick.
 */
public class CallHistoryFragment extends Fragment implements LazyListView.EndlessListener, View.OnClickListener, AdapterView.OnItemClickListener {

    public final static String TAG = "CallHistoryFragment";
    /**
     * Filter indices used for spinner positions and for viewingWhichHistory; every switch in this
     * class falls back to ALL_CALLS for other values.
     */
    public final static int ALL_CALLS = 0;
    public final static int MISSED_CALLS = 1;
    public final static int INCOMING_CALLS = 2;
    public final static int OUTBOUND_CALLS = 3;
    /**
     * Each adapter wraps one of CallHistory's shared lists and is rebuilt in onCreate against the
     * current activity.
     */
    public static CallHistoryAdapter allAdapter;
    public static CallHistoryAdapter missedAdapter;
    public static CallHistoryAdapter outgoingAdapter;
    public static CallHistoryAdapter incomingAdapter;
    /**
     * The task started most recently; loadData and resetCallHistory check its status so a new
     * fetch does not overlap a running one.
     */
    public static AsyncTask<Object, Void, JSONArray> callHistoryTask;
    /**
     * Static, so a fragment created again after the first load skips the initial fetch in
     * onCreate.
     */
    private static State currentState = State.START;
    private static LazyListView dataView;
    private static SwipeRefreshLayout dataParentView;
    private static View loadingView;
    private static View emptyView;
    /**
     * Index of the active filter, 0 to 3; being static, it survives the fragment being recreated.
     */
    public static int viewingWhichHistory = 0;
    private TextView emptyText;
    private Tracker mTracker;
    /**
     * Label used to build the analytics screen name, updated when the spinner changes.
     */
    private String historyPage = "";
    /**
     * Counts follow-up fetches; onUpdate stops auto-fetching at 3 and loadData refuses more at 15,
     * and both add to this one counter.
     */
    private int timesUpdated = 0;
    /**
     * List size just before loadData's fetch, compared in onUpdate to detect that a fetch added no
     * rows.
     */
    private int lastSize = 0;
    /**
     * True while the swipe spinner is showing, so refreshStateUI does not also show the
     * full-screen loading view.
     */
    private static boolean swipeToRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Only the very first creation starts a fetch; later instances reuse the data already in
        // CallHistory.
        if(currentState == State.START) {
            // The second argument is "1" here, in fragmentVisible and on swipe refresh, and "0"
            // for the follow-up fetches in loadData, onUpdate and resetCallHistory.
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");
            updateState(State.LOADING);
        }

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        historyPage = "All";

        //Initialize the Call History Adapters
        allAdapter = new CallHistoryAdapter(getActivity(), CallHistory.myCallHistories, this);
        // All four adapters take this fragment as their third argument and share its lists with
        // the other static adapters.
        missedAdapter = new CallHistoryAdapter(getActivity(), CallHistory.missedHistories, this);
        incomingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.incomingHistories, this);
        outgoingAdapter = new CallHistoryAdapter(getActivity(), CallHistory.outgoingHistories, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout holds the data, loading and empty views; refreshStateUI toggles between them.
        View rootView = inflater.inflate(R.layout.fragment_call_history, container, false);

        //Setup the views
        dataParentView = (SwipeRefreshLayout) rootView.findViewById(R.id.call_history_data_parent_view);

        // These static fields are overwritten each time a view is created, so the static helpers
        // always work on the latest view tree.
        dataView = (LazyListView) rootView.findViewById(R.id.call_history_data_view);
        loadingView = rootView.findViewById(R.id.call_history_loading_view);
        emptyView = rootView.findViewById(R.id.call_history_empty_view);
        emptyText = (TextView) rootView.findViewById(R.id.call_history_empty_text);

        Button emptyRefreshButton = (Button) rootView.findViewById(R.id.call_history_empty_button);
        // The empty view's button starts over from scratch; see resetCallHistory.
        emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCallHistory();
            }
        });

        // The flag must be set before the fetch, so that any move to LOADING keeps the full-screen
        // loader hidden behind the swipe spinner.
        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeToRefresh = true;
                refreshCallHistory();
            }
        });

        //Give the view a loading layout
        dataView.setLoadingView(R.layout.loading_layout);
        // Registers loadData as the callback for fetching more rows.
        dataView.setListener(this);

        dataView.setOnItemClickListener(this);

        //Give the view the right adapter based on which type of call history is active
        switch (viewingWhichHistory) {
            case 0:
                dataView.setAdapter(allAdapter);
                emptyText.setText(R.string.no_call_history_all_message);
                break;
            case 1:
                dataView.setAdapter(missedAdapter);
                emptyText.setText(R.string.no_call_history_missed_message);
                break;
            case 2:
                dataView.setAdapter(incomingAdapter);
                emptyText.setText(R.string.no_call_history_incoming_message);
                break;
            case 3:
                dataView.setAdapter(outgoingAdapter);
                emptyText.setText(R.string.no_call_history_outgoing_message);
                break;
            default:
                dataView.setAdapter(allAdapter);
                emptyText.setText(R.string.no_call_history_all_message);
                break;
        }

        return rootView;
    }

    //Menu items set up
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The inflated menu is also stored on TabFragment.menu for use elsewhere.
        inflater.inflate(R.menu.main_tabs_menu, menu);
        TabFragment.menu = menu;

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_bar_search);
        SearchView searchView = null;

        // The search item is hidden on this tab, but its listener is still wired up when the
        // action view exists.
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(false);
            searchView = (SearchView) searchMenuItem.getActionView();
        }
        if (searchView != null) {
            searchView.setVisibility(View.GONE);

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    String q = query.toString();

                    // Every text change filters all four adapters together, so switching filters
                    // keeps the same query applied.
                    allAdapter.getFilter().filter(q);
                    missedAdapter.getFilter().filter(q);
                    incomingAdapter.getFilter().filter(q);
                    outgoingAdapter.getFilter().filter(q);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("CallHistoryFragment", "onQueryTextSubmit" + query);
                    return true;
                }
            };

            searchView.setOnQueryTextListener(queryTextListener);
        }

        // Adding contacts does not apply on this tab, so that item is hidden.
        MenuItem addMenu = menu.findItem(R.id.action_bar_add_contact);
        if (addMenu != null)
            addMenu.setVisible(false);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void loadData() {
        // Recorded before the fetch so onUpdate can tell whether the fetch added anything.
        lastSize = CallHistory.myCallHistories.size();
        // A new page is fetched only when a task already exists and is not running, and fewer than
        // 15 follow-up fetches have been made; otherwise the request is dropped.
        if (callHistoryTask != null && callHistoryTask.getStatus() != Status.RUNNING && timesUpdated < 15) {
            timesUpdated++;
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
        } else {
            Log.d("CallHistoryFragment", "Too many tasks in the Call History Fragment. Aborting");
            // Once the cap is reached, the list footer switches from the spinner to the finished
            // layout, so scrolling no longer looks like it is loading.
            if (timesUpdated >= 15) {
                Log.e(TAG, "Removing Loading View");
                dataView.removeLoadingView();
                dataView.setLoadingView(R.layout.loading_finished_layout);
            }
        }
    }

    /**
     * Decides the display state from the shared list size and either fetches another page or
     * settles the UI into its final state.
     */
    public void onUpdate() {

        int currentSize = CallHistory.myCallHistories.size();

        // Any rows at all end the swipe spinner and show the data state.
        if (currentSize > 0) {
            swipeToRefresh = false;
            if (dataParentView != null) {
                dataParentView.setRefreshing(false);
            }

            updateState(State.DATA);
        }

        // If loadData saw 40 rows and there are still 40, the last fetch added nothing. Endless
        // fetching stops, and the list scrolls back 120 pixels to pull the removed footer out of
        // view.
        if (lastSize == currentSize && currentSize != 0) {
            dataView.removeLoadingView();
            dataView.dontFetchData();
            dataView.smoothScrollBy(-120, 0);

            swipeToRefresh = false;
            if (dataParentView != null) {
                dataParentView.setRefreshing(false);
            }

            updateState(State.DATA);
        }

        Log.i(TAG, "Times updated: " + timesUpdated + " currentSize: " + currentSize);

        // Keeps fetching on its own while fewer than 3 updates have run and the list is under 50
        // rows. For example, 20 rows with timesUpdated at 0 fetches again and raises the counter
        // to 1.
        if (timesUpdated < 3 && currentSize < 50) {
            Log.i(TAG, "Times updated <3, fetching call history again.");
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
            timesUpdated++;
        } else {
            // Auto-fetching is over, so the spinner is stopped, the data state is set and the list
            // gets its empty view.
            swipeToRefresh = false;
            if (dataParentView != null) {
                dataParentView.setRefreshing(false);
            }

            updateState(State.DATA);

            dataView.setEmptyView(emptyView);

            // With no rows at all, the loading footer is removed and fetching stopped; failures
            // here are only printed.
            if (currentSize == 0) {
                try {
                    dataView.removeLoadingView();
                    dataView.dontFetchData();
                    dataView.smoothScrollBy(-120, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Names are resolved after every update; only entries without a match are searched again.
        CallHistoryFragment.syncContactNames(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.InfoImageButton:
                // The tag holds the row position as text; a tag equal to the list size opens
                // nothing.
                if (CallHistory.myCallHistories.size() != Integer.parseInt(v.getTag().toString())) {
                    int chosenUser = Integer.parseInt(v.getTag().toString());

                    CallHistoryDetailsFragment callHistoryDetailsFragment = new CallHistoryDetailsFragment();

                    Bundle bundle = new Bundle();
                    // The details fragment gets both the position and the active filter so it can
                    // find the same entry.
                    bundle.putInt("position", chosenUser);
                    bundle.putInt("viewing", viewingWhichHistory);
                    callHistoryDetailsFragment.setArguments(bundle);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.containerView, callHistoryDetailsFragment, "CHDetailsFragment");
                    // Added to the back stack so Back returns to this list.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                break;
            default:
                break;
        }
    }

    /**
     * For each entry with no match yet (position -1), or for every entry when recheck is true,
     * this searches server contacts first and then phone contacts. The first contact whose
     * compareCallHistory returns true sets the entry's position and its name as "First Last". The
     * stored position is an index into whichever list matched. Entries with no match keep their
     * old values and are searched again next time.
     */
    public static void syncContactNames(boolean recheck) {

        boolean foundContact;
        ArrayList<CallHistory> history = CallHistory.myCallHistories;

        for (int i = 0; i < history.size(); i++) {

            foundContact = false;

            CallHistory callHistory = history.get(i);
            if (callHistory.contactArrayPosition == -1 || recheck) {

                for (int j = 0; j < ServerContact.serverContacts.size(); j++) {

                    Contact contact = ServerContact.serverContacts.get(j);

                    if (contact.compareCallHistory(callHistory)) {
                        callHistory.contactArrayPosition = j;
                        callHistory.name = (contact.getFirstName() + " " + contact.getLastName());

                        foundContact = true;
                        break;

                    }
                }

                // Phone contacts are only searched when no server contact matched.
                if (!foundContact) {
                    for (int j = 0; j < PhoneContact.myPhoneContacts.size(); j++) {

                        Contact contact = PhoneContact.myPhoneContacts.get(j);

                        if (contact.compareCallHistory(callHistory)) {
                            callHistory.contactArrayPosition = j;
                            callHistory.name = (contact.getFirstName() + " " + contact.getLastName());

                            break;

                        }
                    }
                }
            }
        }

        // Redraws the list so the resolved names show.
        if (dataView != null) {
            dataView.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // The position is checked against the full list, while the row is read from the active
        // filter's adapter; the null check below covers positions that adapter lacks.
        if (CallHistory.myCallHistories.size() > pos) {

            CallHistoryAdapter historyToUse;
            // Picks the same adapter that onCreateView or the spinner put on the list, so the
            // position maps to the row the user tapped.
            switch (viewingWhichHistory) {
                case 0:
                    historyToUse = allAdapter;
                    emptyText.setText(R.string.no_call_history_all_message);
                    break;
                case 1:
                    historyToUse = missedAdapter;
                    emptyText.setText(R.string.no_call_history_missed_message);
                    break;
                case 2:
                    historyToUse = incomingAdapter;
                    emptyText.setText(R.string.no_call_history_incoming_message);
                    break;
                case 3:
                    historyToUse = outgoingAdapter;
                    emptyText.setText(R.string.no_call_history_outgoing_message);
                    break;
                default:
                    historyToUse = allAdapter;
                    emptyText.setText(R.string.no_call_history_all_message);
                    break;
            }

            if (historyToUse.getItem(pos) != null) {
                // The host activity must be MainActivityTabbed, since the cast would fail
                // otherwise.
                String numberToDial = historyToUse.getItem(pos).number;
                ((MainActivityTabbed) getActivity()).callNumber(numberToDial);
            }
        }
    }

    /**
     * Use whenever the fragment is known to be in view
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only a change to visible triggers work; becoming hidden does nothing extra.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser)
            fragmentVisible();
    }

    /**
     * Called whenever the fragment is visible
     */
    public void fragmentVisible() {

        // Records a screen view with the current filter label on each visit.
        Log.i(TAG, "Setting screen name: " + historyPage + " Call History");
        mTracker.setScreenName(historyPage + " Call History Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Setup the action bar spinner function
        final Spinner actions = (Spinner) getActivity().findViewById(R.id.nav_spinner);
        actions.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Selecting the filter that is already active does nothing; the new position is
                // stored before the switch so the rest of the class sees it.
                if (viewingWhichHistory != position) {

                    viewingWhichHistory = position;

                    switch (position) {

                        case ALL_CALLS:
                            dataView.setAdapter(allAdapter);

                            historyPage = "All";
                            Log.i("CallHistoryFragment", "Setting screen name: " + historyPage + " Call History");
                            mTracker.setScreenName(historyPage + " Call History Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            emptyText.setText(R.string.no_call_history_all_message);
                            break;
                        case MISSED_CALLS:
                            // Picking missed calls also asks loadData for another page before
                            // swapping the adapter.
                            loadData();
                            dataView.setAdapter(missedAdapter);

                            historyPage = "Missed";
                            Log.i("CallHistoryFragment", "Setting screen name: " + historyPage + " Call History");
                            mTracker.setScreenName(historyPage + " Call History Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            emptyText.setText(R.string.no_call_history_missed_message);
                            break;
                        case INCOMING_CALLS:
                            dataView.setAdapter(incomingAdapter);

                            historyPage = "Incoming";
                            Log.i("CallHistoryFragment", "Setting screen name: " + historyPage + " Call History");
                            mTracker.setScreenName(historyPage + " Call History Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            emptyText.setText(R.string.no_call_history_incoming_message);
                            break;
                        case OUTBOUND_CALLS:
                            dataView.setAdapter(outgoingAdapter);

                            historyPage = "Outgoing";
                            Log.i("CallHistoryFragment", "Setting screen name: " + historyPage + " Call History");
                            mTracker.setScreenName(historyPage + " Call History Screen");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                            emptyText.setText(R.string.no_call_history_outgoing_message);
                            break;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the saved filter on the spinner; the listener ignores it because the position
        // already equals viewingWhichHistory.
        if (viewingWhichHistory != 0) {
            actions.setSelection(viewingWhichHistory);
        }

        // Each visit starts a fresh fetch, without checking whether one is already running.
        callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");

        // Applies the current state to views that may have been created after the state last
        // changed.
        refreshStateUI();
    }

    /**
     * Notify the ListView Adapter that a data set change has occurred.
     */
    public static void listViewNotifyDataSetChanged() {
        // Called from outside the fragment; it does nothing before a view exists, and any
        // exception is only printed.
        try {
            if (dataView != null) {
                dataView.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The UI is redrawn only when the state actually changes.
     */
    private static void updateState(State newState) {
        if (currentState != newState) {
            currentState = newState;
            refreshStateUI();
        }
    }

    private static void refreshStateUI() {
        // Before onCreateView has run, the state is stored but nothing is shown; fragmentVisible
        // applies it later.
        if (dataView == null || emptyView == null || loadingView == null) {
            return;
        }

        // While starting or loading, everything is hidden and the loader is shown unless a swipe
        // refresh is in progress.
        switch ( currentState) {
            case START:
            case LOADING:
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                if (!CallHistoryFragment.swipeToRefresh)
                    loadingView.setVisibility(View.VISIBLE);
                break;
            case DATA:
                // With data, the list is shown if the active filter's adapter has rows, and the
                // empty view otherwise. So 30 calls but 0 missed calls shows the missed-calls
                // empty message. A filter value outside 0 to 3 leaves the views as they were.
                switch ( viewingWhichHistory ) {
                    case CallHistoryFragment.ALL_CALLS:
                        if (CallHistoryFragment.allAdapter.getCount() > 0) {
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
                    case CallHistoryFragment.INCOMING_CALLS:
                        if (CallHistoryFragment.incomingAdapter.getCount() > 0) {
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
                    case CallHistoryFragment.OUTBOUND_CALLS:
                        if (CallHistoryFragment.outgoingAdapter.getCount() > 0) {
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
                    case CallHistoryFragment.MISSED_CALLS:
                        if (CallHistoryFragment.missedAdapter.getCount() > 0) {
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
                }
                break;
        }
    }

    /**
     * Used by swipe refresh; it starts a fetch without checking the running task.
     */
    void refreshCallHistory() {
        callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "1");
    }

    /**
     * Only when no task is running does this clear both counters (so the caps start over), empty
     * the shared lists, fetch again and show the loader.
     */
    void resetCallHistory() {
        if (callHistoryTask == null || callHistoryTask.getStatus() != Status.RUNNING) {
            timesUpdated = 0;
            lastSize = 0;

            CallHistory.resetCallHistories();
            callHistoryTask = new CallHistory.GetCallHistoryTask().execute(this, "0");
            updateState(State.LOADING);
        }
    }
}
