/*
 * Shows the user's answering rules in a list that can be reordered by dragging. When the fragment
 * is destroyed, it starts a task that saves the new order, followed by a refresh task kept in the
 * static gart. The next instance's onViewCreated waits for that refresh behind a progress dialog
 * before it builds the list. Clicking a row's grip starts a drag, and clicking its info view opens
 * AnsweringRuleInfoFragment on the back stack.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.utilities.adapters.AnsweringRuleAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.util.ArrayList;

import org.json.JSONArray;

public class AnsweringRuleFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    public static final String TAG = "AnsweringRuleFragment";

    protected Tracker mTracker;

    /**
     * Static and set in setupView, so it points at the list of the most recently built view.
     */
    public static DynamicListView listView;
    private AnsweringRuleAdapter answeringRuleAdapter;
    /**
     * gripDrag starts a drag only from the row's grip view; infoDrag uses the list's own id and is
     * swapped in only for the length of a long press.
     */
    private TouchViewDraggableManager gripDrag;
    private TouchViewDraggableManager infoDrag;
    public static DynamicListView repeatedListView;
    private ProgressDialog pd;
    /**
     * Once set, it is never cleared here; a later instance calling get() on a finished task
     * returns at once.
     */
    private static AnsweringRule.GetAnsweringRulesTask gart;
    private static ArrayList<AnsweringRule> prevList;

    public boolean comeBackFromInfoPage = false;

    public static AsyncTask<Object, Void, Void> reorderAnsweringRulesTask;
    public static AsyncTask<Object, Void, JSONArray> getAnsweringRulesTask;

    MainActivityTabbed mainActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept as a field because the adapter and both tasks started in onDestroy receive the
        // activity.
        mainActivity = (MainActivityTabbed) getActivity();

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Answering Rules");
        mTracker.setScreenName("Answering Rules Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onDestroy() {
        // Runs only when the fragment is finally removed; the back-stack replace to the info page
        // does not destroy it, so the save and refresh below do not run on that trip.
        super.onDestroy();

        /** Save the new order of the answering rules */
        new AnsweringRule.ReorderAnsweringRulesTask().execute(this, mainActivity);

        /** Refresh the answering rules */
        gart = new AnsweringRule.GetAnsweringRulesTask();
        // The task object is kept so that the next instance can block on it before it builds the
        // list.
        gart.execute(mainActivity, mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_answering_rules));
        View view = inflater.inflate(R.layout.fragment_answering_rule, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // A non-null gart means an earlier instance started a refresh, so the list is built only
        // after that refresh ends.
        if (gart != null) {
            pd = new ProgressDialog(getActivity());
            pd.setMessage(getActivity().getString(R.string.loading_answering_rules));
            pd.setIndeterminate(true);
            pd.setCancelable(true);
            pd.show();
            // get() blocks, so the wait runs on a plain thread and the setup is posted back to the
            // UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        /** Wait for other AsyncTask to finish if any */
                        gart.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    FragmentActivity activity = getActivity();
                    // Stops if the fragment was detached while waiting; in that case the dialog is
                    // not dismissed here.
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            setupView(view);
                        }
                    });
                }
            }).start();
        } else {
            setupView(view);
        }
    }

    /**
     * prevList is a separate list, so reordering the contents of myAnsweringRules afterwards does
     * not change it; the rule objects themselves are shared.
     */
    private void setupView(View view) {
        /** Keep a copy of the current answering rules */
        prevList = new ArrayList<AnsweringRule>(AnsweringRule.myAnsweringRules.size());
        prevList.addAll(AnsweringRule.myAnsweringRules);

        listView = (DynamicListView) view.findViewById(R.id.answeringRuleDynamicListView);
        answeringRuleAdapter = new AnsweringRuleAdapter(mainActivity, this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(answeringRuleAdapter);
        listView.enableDragAndDrop();
        gripDrag = new TouchViewDraggableManager(R.id.answeringRuleGrip);
        infoDrag = new TouchViewDraggableManager(R.id.answeringRuleDynamicListView);
        // The grip manager is the default, so an ordinary touch drags only from a row's grip.
        listView.setDraggableManager(gripDrag);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.answeringRuleGrip:
                try {
                    if (listView != null) {
                        // The grip's tag is treated as the row's list position; for example, tag 3
                        // with one header view drags item 2. A missing or non-Integer tag throws,
                        // and the exception is only logged.
                        listView.startDragging((Integer) view.getTag() - listView.getHeaderViewsCount());
                    }
                } catch (Exception e) {
                    Log.e("AnsweringRuleFragment", String.valueOf(e.getMessage()));
                }
                break;
            case R.id.answeringRuleInfo:
                AnsweringRuleInfoFragment arInfoFrag = new AnsweringRuleInfoFragment();
                Bundle bundle = new Bundle();
                // The tag goes through toString, so both a String tag and an Integer tag parse;
                // the position is passed under the "AnsweringRule Position" key.
                bundle.putInt("AnsweringRule Position", Integer.parseInt(view.getTag().toString()));
                arInfoFrag.setArguments(bundle);
                // replace combined with addToBackStack keeps this fragment alive, so pressing back
                // returns to the list.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerView, arInfoFrag, "AnsweringRuleInfoFragment").addToBackStack(null).commit();
                break;
        }
    }

    /**
     * Swaps in infoDrag, starts a drag on repeatedListView if it is set, then restores gripDrag;
     * for example, position 2 with one header drags item 1. Returning true consumes the long
     * press, so no click follows it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e("AnsweringRuleFragment", "ROBIN on long item click");
        listView.setDraggableManager(infoDrag);
        try {
            if (repeatedListView != null) {
                repeatedListView.startDragging(position - repeatedListView.getHeaderViewsCount());
            }
        } catch (Exception e) {
            Log.e("AnsweringRuleFragment", String.valueOf(e.getMessage()));
        }
        listView.setDraggableManager(gripDrag);

        return true;
    }

}
