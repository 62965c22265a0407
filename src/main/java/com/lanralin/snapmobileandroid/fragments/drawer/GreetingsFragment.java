/*
 * Shows the user's greetings in an expandable list that is filled by a background task, which
 * onCreateView and forceUpdate start by passing in this fragment and the activity. The adapter and
 * list view sit in static fields next to the shared Greeting.myGreetings list, so every instance
 * of this fragment uses the same ones. onDestroyView clears the list view, and onDestroy stops and
 * clears the adapter. displayLoading empties the list and shows the progress bar, and onUpdate
 * replaces that bar with either the list or the empty view. Only one group stays expanded at a
 * time, and audio focus is held from onCreate until onDestroy.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.utilities.adapters.GreetingAdapter;

import org.json.JSONObject;

public class GreetingsFragment extends Fragment implements View.OnClickListener,
        AbsListView.OnScrollListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnChildClickListener {

    // Constants
    public static final String TAG = "GreetingsFragment";
    public static final int DEFAULT_GREETING = -1;

    // Background task to get list of greetings
    public static AsyncTask<Object, Void, JSONObject> getGreetings;

    // Define view ui variables
    public static GreetingAdapter greetingsAdapter;

    /**
     * Static, so it is shared by every instance of this fragment; onCreateView assigns it and
     * onDestroyView sets it back to null, so it is null whenever no greetings view exists.
     */
    public static ExpandableListView listView;

    // Instance variables
    private MainActivityTabbed mainActivity;
    /**
     * Group index last passed to onGroupExpand; it is -1 until the first expansion, so that first
     * call hands -1 to collapseGroup.
     */
    private int lastExpandedGroupPosition = -1;
    // Whether the fragment's view has not been created yet
    private static boolean firstView = true;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Cast once and kept for fragment transactions, the adapter and the background task; the
        // host activity must be a MainActivityTabbed or this cast throws.
        mainActivity = (MainActivityTabbed) getActivity();

        // Audio focus is requested for the whole life of the fragment and given up again in
        // onDestroy.
        AndroidSoftphone.androidSoftphone.requestAudioFocus();

        // The tracker has to be assigned before the screen view below is sent, because it is used
        // straight away.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        Log.i(TAG, "Setting screen name: Greetings");
        mTracker.setScreenName("Greetings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // -- Populate Header --
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_add:
                // The add action replaces this screen with AddGreetingFragment and puts the
                // transaction on the back stack, so pressing back returns here and onCreateView
                // runs again, which reloads the list.
                FragmentTransaction fragmentTransaction = mainActivity.getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.containerView, new AddGreetingFragment(), "AddGreetingFragment").addToBackStack(null).commit();
                break;
        }
        // Returns false for every item, including the add action it has just handled.
        return false;
    }

    public void onClick(View view) {

    }

    // Populate UI and retrieve greetings information
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set action bar
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_greetings));

        // Retrieve greetings information
        getGreetings = new Greeting.GetGreetingsTask().execute(this, mainActivity);

        // Setup view
        View view = inflater.inflate(R.layout.fragment_greetings, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.greetings_list_view);
        // The shared greeting list is emptied before the new adapter wraps it, so entries from an
        // earlier view are not shown.
        Greeting.myGreetings.clear();

        if (firstView) {
            firstView = false;
        }

        // Setup adapter
        greetingsAdapter = new GreetingAdapter(mainActivity, this, Greeting.myGreetings);
        // The adapter wraps Greeting.myGreetings itself, so the shown rows change when that list
        // is cleared or filled and notifyDataSetChanged is called.
        listView.setAdapter(greetingsAdapter);

        // Set listview listeners
        listView.setOnScrollListener(this);
        // This fragment takes the scroll, group-expand and child-click events itself; only
        // onScrollStateChanged and onGroupExpand do any work.
        listView.setOnGroupExpandListener(this);
        listView.setOnChildClickListener(this);

        return view;
    }

    // Display loading animation
    public void displayLoading() {
        // Emptying the shared list and notifying the adapter removes the old rows before the list
        // is hidden.
        Greeting.myGreetings.clear();
        greetingsAdapter.notifyDataSetChanged();
        // The progress bar is found through the activity and the other views through getView, so
        // both must be non-null; call this only while the view exists.
        ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.greetings_progress_bar);
        getView().findViewById(R.id.greetings_list_view).setVisibility(View.GONE);
        getView().findViewById(R.id.greetings_empty_view).setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
    }

    // Restart the background task that retrieves greetings
    public void forceUpdate() {
        // Makes the same call as onCreateView, and the static reference now points at the new
        // task.
        getGreetings = new Greeting.GetGreetingsTask().execute(this, mainActivity);
    }

    // Update UI data after the background task has finished
    public void onUpdate() {
        // Prevent using this during exit of app
        if (getActivity() == null)
            return;

        // Hide progress bar
        ProgressBar pb = (ProgressBar) getActivity().findViewById(R.id.greetings_progress_bar);
        // The bar is hidden only if the activity still holds it.
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }

        // getView or the static adapter can be null once the view or fragment has been torn down,
        // so the NullPointerException is caught and only printed.
        try {
            // With zero greetings the empty view is shown; with three, the list is shown and
            // groups 0 to 2 are checked and collapsed.
            if (greetingsAdapter.getData().size() == 0) {
                getView().findViewById(R.id.greetings_list_view).setVisibility(View.GONE);
                getView().findViewById(R.id.greetings_empty_view).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.greetings_progress_bar).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.greetings_list_view).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.greetings_empty_view).setVisibility(View.GONE);
                getView().findViewById(R.id.greetings_progress_bar).setVisibility(View.GONE);
                // Every expanded group is collapsed before the data change is announced, so no
                // group stays open across the refresh.
                for (int i = 0; i < greetingsAdapter.getData().size(); i++) {
                    if (listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                    }
                }
                greetingsAdapter.notifyDataSetChanged();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    // Scrolling listener for listview
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // clearAnimation prevents ghost previews from collapse animations
        view.clearAnimation();
    }

    // Stops the adapter's thread and collapses the previously expanded group
    public void onGroupExpand(int groupPosition) {
        // Marks the adapter's work as completed, then interrupts and drops its thread; onDestroy
        // uses the same sequence.
        greetingsAdapter.completed = true;
        if (greetingsAdapter.thread != null) {
            greetingsAdapter.thread.interrupt();
            greetingsAdapter.thread = null;
        }
        // Expanding the same group again leaves it open; expanding a different group closes the
        // previous one, so at most one stays expanded.
        if (groupPosition != lastExpandedGroupPosition) {
            listView.collapseGroup(lastExpandedGroupPosition);
        }
        // Recorded so the next expansion knows which group to close.
        lastExpandedGroupPosition = groupPosition;
    }

    // Click listener for listview
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition,
                                int childPosition, long id) {

        return false;
    }

    public void onDestroy() {
        // Stop the audio
        AndroidSoftphone.androidSoftphone.abandonAudioFocus();

        // Same stop sequence as onGroupExpand. The static adapter is null once another instance
        // has been destroyed since this one last created its view.
        if (greetingsAdapter != null) {
            greetingsAdapter.completed = true;
            if (greetingsAdapter.thread != null) {
                greetingsAdapter.thread.interrupt();
                greetingsAdapter.thread = null;
            }
            greetingsAdapter = null;
        }

        // The superclass is called last, after the shared adapter has been stopped and cleared.
        super.onDestroy();
    }

    public void onDestroyView() {
        // The list view is set again by onCreateView when the view is recreated.
        listView = null;
        // Clearing the static reference first means later calls see null instead of a view that no
        // longer exists.
        super.onDestroyView();
    }

    /**
     * [START Analytics Tracker]
     */
    protected Tracker mTracker;
    /**
     * [END Analytics Tracker]
     */

}
