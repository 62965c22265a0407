/*
 * Shows a tab with two voicemail lists, new and saved, switched through the activity's navigation
 * spinner, and plays a chosen voicemail inside its expanded row. List data, load states, paging
 * flags, the shown views, the media player and the playback position live in static fields. The
 * static onUpdate, onUpdateCleanup and noMore methods can therefore update lists and screen state
 * without holding the fragment. Fetches run as VoicemailHelper tasks started from fragmentVisible,
 * loadData, resetVoicemail and refreshVoicemail; each list moves from START to LOADING to DATA,
 * and refreshStateUI picks the loading, empty or list view from the visible list's state. Playback
 * runs through setupMedia, setupPlayButton and setupMediaPlayer, with a background thread posting
 * positions to a static Handler that moves the seek bar. onCreate must run before fragmentVisible
 * and onCreateView, since it creates the tracker, player and adapters they use.
 */
package com.lanralin.snapmobileandroid.fragments.tabs;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.objects.Voicemail;
import com.lanralin.snapmobileandroid.objects.VoicemailHelper;
import com.lanralin.snapmobileandroid.utilities.adapters.VoicemailAdapter;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Acts as the list's endless-scroll listener through loadData and as its item click listener; the
 * two scroll callbacks have empty bodies.
 */
public class VoicemailFragment extends Fragment implements LazyListView.EndlessListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    private static final String TAG = "VoicemailFragment";

    /**
     * The view fields below are static so the static callbacks can reach them; each holds the view
     * from the latest onCreateView.
     */
    private static SwipeRefreshLayout dataParentView;
    private static LazyListView dataView;
    private static View loadingView;
    private static View emptyView;
    private TextView emptyText;
    private Button emptyRefreshButton;

    //Spinner for VmailType change
    private String voicemailType = "";
    /**
     * Row whose expanded layout was last toggled; onItemClick collapses it when a different row is
     * tapped, and onPause collapses it. Null until the first tap.
     */
    private View lastExpandedView;


    /**
     * Built in onCreate over the static lists; refreshStateUI reads their counts and the search
     * listener filters both.
     */
    public static VoicemailAdapter newVoicemailAdapter;
    public static VoicemailAdapter savedVoicemailAdapter;


    /**
     * Handles of the latest fetch tasks; loadData reads the get tasks' status to keep one paging
     * fetch per list at a time, and returns early while either is still null.
     */
    public static AsyncTask<Object, Void, JSONObject> getNewVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> getSavedVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> refreshNewVoicemailsTask;
    public static AsyncTask<Object, Void, JSONObject> refreshSavedVoicemailsTask;

    /**
     * Load state per list: START means not fetched, LOADING means a fetch is in progress, DATA
     * means results were delivered. fragmentVisible fetches any list still in START, and onDestroy
     * and onUpdateCleanup put both lists back to START.
     */
    private static TabFragment.State newVoicemailState = TabFragment.State.START;
    private static TabFragment.State savedVoicemailState = TabFragment.State.START;

    /**
     * Set by noMoreNewVoicemails to stop loadData from asking for more new voicemails; cleared by
     * resetVoicemail and onDestroy.
     */
    private static boolean noMoreNewVoicemail;
    /**
     * Which list is shown; static so a recreated fragment reopens on the same list until onDestroy
     * sets it back to new.
     */
    private static boolean viewingNewVoicemail = true;
    /**
     * True while a pull-to-refresh is in progress; refreshStateUI then keeps the loading view
     * hidden so only the swipe indicator shows. onUpdate and onUpdateCleanup clear it.
     */
    private static boolean swipeToRefresh = false;

    /**
     * Shared list contents; onDestroy replaces both with empty lists.
     */
    public static ArrayList<Voicemail> newVoicemails = new ArrayList<Voicemail>();
    public static ArrayList<Voicemail> savedVoicemails = new ArrayList<Voicemail>();

    /**
     * Same role as noMoreNewVoicemail, for the saved list.
     */
    private static boolean noMoreSavedVoicemail = false;


    private ImageView playButton;
    private ImageView speakerButton;
    /**
     * Static so the static mHandler can update them; setupMedia points them at the widgets of the
     * row being expanded.
     */
    private static TextView currentTime;
    private static SeekBar seekBar;
    private TextView totalTime;
    TextView transcriptionText;
    LinearLayout transcriptionMoreImageLayout;

    /**
     * Total length as m:ss, built in setupMedia and shown when playback completes.
     */
    private String totalTimeString;

    private ProgressBar progressBar;
    private RelativeLayout seekBarLayout;
    private RelativeLayout errorLayout;

    /**
     * A single player serves every row; setupMediaPlayer resets it for each expanded voicemail,
     * and onDestroy releases it and sets the field to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Polling thread that reports the playback position; startThread starts a new one only when
     * none is alive, and setting completed or interrupting it ends its loop.
     */
    public Thread thread;

    /**
     * Kept from onCreate for window flag changes, including those made from the polling thread.
     */
    private Activity activity;

    /**
     * Set once play is pressed or the seek bar is dragged for the current voicemail; if it is set
     * before preparation ends, onPrepared starts playback itself.
     */
    boolean initialPlayButtonPress = false;
    /**
     * Loop flag of the polling thread, cleared when the thread catches an exception.
     */
    boolean threadIsRunning = false;
    /**
     * True once the player has prepared the current voicemail; until then play presses and drags
     * do not start or seek the player.
     */
    boolean isBuffered = false;
    boolean isPaused = false;

    boolean isPlay = true;
    /**
     * True once playback has finished or been stopped by a row tap or a lifecycle change; it ends
     * the polling loop and makes the next play press rewind to the start.
     */
    public boolean completed = false;

    private final int VOICEMAIL_NEW = 0;
    private final int VOICEMAIL_SAVED = 1;

    private boolean firstAudioRun = true;

    /**
     * Analytics tracker from onCreate; screen names are sent when the tab shows and when the
     * spinner switches lists.
     */
    private Tracker mTracker;


    /**
     * Static read of the shown list, for callers without the fragment.
     */
    public static boolean isViewingNewVoicemail() {
        return viewingNewVoicemail;
    }


    /* ------------------------ Basic Lifecycle -------------------------*/


    public VoicemailFragment() {
        // Required empty public constructor
    }
    /**
     * Called from setUserVisibleHint each time the tab becomes visible. It records the screen
     * view, wires the spinner, redraws when both lists have already left START, and starts the
     * first fetch for each list still in START.
     */
    public void fragmentVisible() {
        Log.i("VoicemailFragment", "Setting screen name: " + this.voicemailType + " Contacts");
        mTracker.setScreenName(this.voicemailType + " Contacts Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        setupUISpinner();

        // When either list is still in START, the updateState calls below change a state and
        // redraw anyway, so this explicit redraw covers only the case where nothing changes.
        if ((newVoicemailState != TabFragment.State.START) && (savedVoicemailState != TabFragment.State.START)) {
            refreshStateUI();
        }
        if (newVoicemailState == TabFragment.State.START) {
            // The state goes to LOADING so the loading view shows while the fetch runs; the third
            // argument is "false" here and "true" in the paging calls in loadData.
            updateState(true, TabFragment.State.LOADING);
            getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "false");
        }
        if (savedVoicemailState == TabFragment.State.START) {
            updateState(false, TabFragment.State.LOADING);
            getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "false");
        }



    }
    /**
     * Assigns a new MediaPlayer to the static field and builds the adapters over whichever static
     * lists exist now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        this.voicemailType = "New";
        setHasOptionsMenu(true);

        mediaPlayer = new MediaPlayer();
        newVoicemailAdapter = new VoicemailAdapter(getActivity(), newVoicemails);
        savedVoicemailAdapter = new VoicemailAdapter(getActivity(), savedVoicemails);

        activity = getActivity();

    }


    /**
     * Binds the static views to this layout and picks the adapter and empty message from
     * viewingNewVoicemail, so a recreated view shows the list that was last selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_voicemail, container, false);

        dataParentView = (SwipeRefreshLayout) inflatedView.findViewById(R.id.voicemail_data_parent_view);

        dataView = (LazyListView) inflatedView.findViewById(R.id.voicemail_data_view);
        loadingView = inflatedView.findViewById(R.id.voicemail_loading_view);
        emptyView = inflatedView.findViewById(R.id.voicemail_empty_view);
        emptyText = (TextView) inflatedView.findViewById(R.id.voicemail_empty_text);

        emptyRefreshButton = (Button) inflatedView.findViewById(R.id.voicemail_empty_button);
        // The empty-state button starts a fresh fetch of the visible list through resetVoicemail.
        emptyRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetVoicemail();
            }
        });

        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Set before the refresh starts so refreshStateUI keeps the loading view hidden
                // behind the swipe indicator.
                swipeToRefresh = true;
                refreshVoicemail();
            }
        });

        if (!viewingNewVoicemail) {
            dataView.setAdapter(savedVoicemailAdapter);
            emptyText.setText(R.string.no_voicemail_saved_message);
        } else {
            dataView.setAdapter(newVoicemailAdapter);
            emptyText.setText(R.string.no_voicemail_new_message);
        }

        // The list calls loadData through this listener when it needs more rows.
        dataView.setListener(this);
        dataView.setOnItemClickListener(this);


        return inflatedView;
    }

    /**
     * Stops playback when the fragment leaves the screen: collapses the open row, drops the
     * keep-screen-on flag, turns the voicemail speaker flag off and ends the polling thread.
     */
    @Override
    public void onPause() {
        super.onPause();

        firstAudioRun = true;

        collapseItem(lastExpandedView);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SNAPApplication.voicemailSpeakerphone = false;
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // The audio mode and speaker are reset only when totalParticipants is zero, leaving
        // routing alone while call participants exist.
        if (IVService.getInstavoipMgr().totalParticipants() == 0) {

            am.setMode(AudioManager.MODE_NORMAL);
            am.setSpeakerphoneOn(false);
        }

        mediaPlayer.pause();
        // The loop checks completed on each pass, and the interrupt wakes the thread if it is
        // sleeping.
        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Returns all static state to its initial values so the next instance starts fresh: empty
     * lists, the new list shown, paging allowed and both lists in START. It then stops the polling
     * thread and releases the player; with mediaPlayer null, mediaPlayerIsPlaying returns false.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        newVoicemails = new ArrayList<Voicemail>();
        savedVoicemails = new ArrayList<Voicemail>();

        viewingNewVoicemail = true;

        noMoreNewVoicemail = false;
        noMoreSavedVoicemail = false;

        newVoicemailState = TabFragment.State.START;
        savedVoicemailState = TabFragment.State.START;

        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /* ------------------------ Setup -------------------------*/


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Shares the menu with TabFragment. The search and add-contact items are hidden on this
        // tab, though the query listener still filters both adapters with the same text.
        inflater.inflate(R.menu.main_tabs_menu, menu);
        TabFragment.menu = menu;

        // Get the menu item.
        MenuItem menuItem = menu.findItem(R.id.action_bar_search);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();
            // Assumes current activity is the searchable activity
            menuItem.setVisible(false);
        }
        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    newVoicemailAdapter.getFilter().filter(newText);
                    savedVoicemailAdapter.getFilter().filter(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i("VoicemailFragment", "onQueryTextSubmit" + query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }

        MenuItem menuItem2 = menu.findItem(R.id.action_bar_add_contact);
        if (menuItem2 != null) {
            menuItem2.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The pager's visibility hint is what triggers loading and the screen view.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            fragmentVisible();
        }
    }

    /**
     * Ends the polling thread for any voicemail in progress before a row is toggled, then
     * collapses the previous row only when a different one is tapped. Tapping the open row again
     * reaches toggleExpandItem with its expanded layout showing, which collapses it.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {
        completed = true;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }

        if (lastExpandedView != view) {
            collapseItem(lastExpandedView);

        }

        toggleExpandItem(view, pos);
        lastExpandedView = view;


    }

    /**
     * Puts a row back into its compact form and re-enables pager swiping. Does nothing for null or
     * for views without an expanded layout, so on the first tap, with lastExpandedView null, it is
     * a no-op.
     */
    public void collapseItem(View view) {

      if ((view != null) && (view.findViewById(R.id.voicemailExpandedLayout) != null)) {
          TabFragment.viewPager.setPagingEnabled(true);
          view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
           view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
          view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);

          view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
          TextView voicemailTranscriptionTextView = (TextView)view.findViewById(R.id.voicemailTranscriptionTextView);
          voicemailTranscriptionTextView.setMaxLines(1);
      }
    }

    /**
     * Flips a row between compact and expanded. Expanding disables pager swiping and runs
     * setupMedia for the row before showing the controls. Collapsing re-enables swiping and puts
     * the speaker icon back to its off image.
     */
    public void toggleExpandItem(View view, int pos) {
        if ((view != null) && (view.findViewById(R.id.voicemailExpandedLayout) != null)) {
            if (view.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.GONE) {
                TabFragment.viewPager.setPagingEnabled(false);
                setupMedia(view, pos);
                view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.GONE);
                transcriptionText = (TextView)view.findViewById(R.id.voicemailTranscriptionTextView);
                transcriptionMoreImageLayout = (LinearLayout)view.findViewById(R.id.voicemailTranscriptionMoreImage);

                // When the transcription is cut off with an ellipsis, a tap on the text or on the
                // more image lifts the line limit and hides the image.
                if (isTextTruncated(transcriptionText)) {
                    View.OnClickListener onClickNoParam = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transcriptionText.setMaxLines(Integer.MAX_VALUE);
                            transcriptionMoreImageLayout.setVisibility(View.GONE);
                        }
                    };
                    transcriptionText.setOnClickListener(onClickNoParam);
                    transcriptionMoreImageLayout.setOnClickListener(onClickNoParam);
                    transcriptionMoreImageLayout.setVisibility(View.VISIBLE);
                }
                else {
                    transcriptionMoreImageLayout.setVisibility(View.GONE);
                }
            } else {
                TabFragment.viewPager.setPagingEnabled(true);
                view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
                view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);

                view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
                TextView voicemailTranscriptionTextView = (TextView)view.findViewById(R.id.voicemailTranscriptionTextView);
                voicemailTranscriptionTextView.setMaxLines(1);
                ((ImageView)view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_volume_down_black_24dp);
                ((ImageView)view.findViewById(R.id.voicemailSpeakerButton)).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);


            }
        }
    }
    /**
     * Reports whether the last laid-out line of the text was ellipsized. A text view with no
     * layout yet, or with no lines, counts as not truncated. Example: a transcription squeezed
     * into one line with an ellipsis gives one line with a nonzero ellipsis count, so the result
     * is true.
     */
    public static boolean isTextTruncated(TextView textView) {
        if (textView != null) {
            Layout layout = textView.getLayout();

            if (layout != null) {
                int lines = layout.getLineCount();

                if (lines > 0) {
                    int ellipsisCount = layout.getEllipsisCount(lines-1);
                    if (ellipsisCount > 0)
                        return true;


                }
            }
        }


        return false;
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Called by the list for the next page and by the spinner after a switch. It starts a paging
     * fetch for the shown list only when that list's previous task is not running and the list has
     * not been flagged complete; otherwise it only logs, and no task is cancelled.
     */
    @Override
    public void loadData() {
        // start a task to load the next page of items
        if ((getNewVoicemailsTask == null) || (getSavedVoicemailsTask == null)) {
            // Both initial fetches start in fragmentVisible, so before that no paging is
            // attempted.
            return;
        }
        if (viewingNewVoicemail) {
            if ((getNewVoicemailsTask.getStatus() != AsyncTask.Status.RUNNING) && (!noMoreNewVoicemail)) {
                // More data can be loaded.
                getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "true");
            } else {
                Log.w(TAG, "Too many new voicemail tasks running, cancelling task.");
            }
        } else { // Viewing saved voicemails.
            if ((getSavedVoicemailsTask.getStatus() != AsyncTask.Status.RUNNING) && (!noMoreSavedVoicemail)) {
                // More data can be loaded.
                getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "true");
            } else {
                Log.w(TAG, "Too many saved voicemail tasks running, cancelling task.");
            }
        }
    }

    /**
     * Static result callback for one list: clears the swipe state, marks the list DATA, sorts it
     * by Voicemail's natural order and calls notifyDataSetChanged on the list. The state change
     * redraws the view choice first; the sort and notify then refresh the rows.
     */
    public static void onUpdate(boolean isNew) {
        swipeToRefresh = false;

        if (dataParentView != null) {
            dataParentView.setRefreshing(false);
        }

        if (isNew) {
            // New Voicemail
            updateState(true, TabFragment.State.DATA);
            Collections.sort(newVoicemails);

        } else {
            // Saved Voicemail
            updateState(false, TabFragment.State.DATA);
            Collections.sort(savedVoicemails);

        }

        if (dataView != null) {
            dataView.notifyDataSetChanged();
        }
    }

    /**
     * Static callback that puts both lists back to START without clearing their contents. Because
     * swipeToRefresh is cleared first, the redraw shows the loading view, and the next
     * fragmentVisible fetches both lists again.
     */
    public static void onUpdateCleanup() {
        swipeToRefresh = false;

        if (dataParentView != null) {
            dataParentView.setRefreshing(false);
        }

        updateState(true, TabFragment.State.START);
        updateState(false, TabFragment.State.START);

        if (dataView != null) {
            dataView.notifyDataSetChanged();
        }
    }

    /**
     * Redraws only on a real change, so setting the same state twice is a no-op.
     */
    private static void updateState(boolean newVoicemail, TabFragment.State newState) {
        if (newVoicemail) {
            if (newVoicemailState != newState) {
                newVoicemailState = newState;
                refreshStateUI();
            }
        } else {
            if (savedVoicemailState != newState) {
                savedVoicemailState = newState;
                refreshStateUI();
            }
        }
    }

    /**
     * Chooses which of the list, the empty view and the loading view is visible, from the state of
     * the shown list. Does nothing until onCreateView has bound the views.
     */
    public static void refreshStateUI() {
        if ((dataView == null) || (emptyView == null) || (loadingView == null)) {
            // UI hasn't been initialized properly, abort.
            return;
        }
        TabFragment.State state ;
        if (viewingNewVoicemail) {
            state = newVoicemailState;
        } else {
            state = savedVoicemailState;
        }

        switch (state) {
            case START:
            case LOADING:
                dataParentView.setVisibility(View.GONE);
                dataView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // During a swipe refresh the list area is hidden, but the loading view stays off
                // as well.
                if (!swipeToRefresh) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            // DATA shows the list only when the adapter has rows; with zero rows, for example
            // after an empty fetch, the empty view and its refresh button show instead.
            case DATA:
                boolean showNotEmptyUI;
                if (viewingNewVoicemail) {
                    showNotEmptyUI = newVoicemailAdapter.getCount() > 0;
                } else {
                    showNotEmptyUI = savedVoicemailAdapter.getCount() > 0;
                }

                if (showNotEmptyUI) {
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
    }

    /**
     * Pull-to-refresh fetch for the shown list through RefreshVoicemailTask; no state change is
     * made here, so the list stays visible under the swipe indicator.
     */
    void refreshVoicemail() {
        if (viewingNewVoicemail) {
            refreshNewVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(this, "vmail/new", "false");
        } else {
            refreshSavedVoicemailsTask = new VoicemailHelper.RefreshVoicemailTask().execute(this, "vmail/save", "false");
        }
    }

    /**
     * Static so fetch code can stop paging without the fragment.
     */
    public static void noMoreNewVoicemails() {
        noMoreNewVoicemail = true;
    }

    public static void noMoreSavedVoicemails() {
        noMoreSavedVoicemail = true;
    }

    /**
     * Wires the activity's navigation spinner, where position 0 shows new voicemails and 1 saved
     * ones. Each case acts only when it changes the shown list, so selecting the current list
     * again does nothing. A switch records the screen view, swaps the adapter and empty text, asks
     * loadData for more of the newly shown list and redraws.
     */
    void setupUISpinner() {
        Spinner actions = (Spinner) getActivity().findViewById(R.id.nav_spinner);

        //Create listener to switch between adapters
        actions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        if (!viewingNewVoicemail) {
                            VoicemailFragment.this.voicemailType = "New";
                            Log.i("VoicemailFragment", "Setting screen name: " + VoicemailFragment.this.voicemailType + " Contacts");
                            VoicemailFragment.this.mTracker.setScreenName(VoicemailFragment.this.voicemailType + " Contacts Screen");
                            VoicemailFragment.this.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            viewingNewVoicemail = true;
                            dataView.setAdapter(newVoicemailAdapter);
                            emptyText.setText(R.string.no_voicemail_new_message);

                            loadData();

                            refreshStateUI();
                        }
                        break;

                    case 1:
                        if (viewingNewVoicemail) {
                            VoicemailFragment.this.voicemailType = "Saved";
                            Log.i("VoicemailFragment", "Setting screen name: " + VoicemailFragment.this.voicemailType + " Contacts");
                            VoicemailFragment.this.mTracker.setScreenName(VoicemailFragment.this.voicemailType + " Contacts Screen");
                            VoicemailFragment.this.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            viewingNewVoicemail = false;
                            dataView.setAdapter(savedVoicemailAdapter);
                            emptyText.setText(R.string.no_voicemail_saved_message);

                            loadData();

                            refreshStateUI();
                        }
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Puts the spinner back on the saved entry when the static flag says saved voicemails were
        // shown. The resulting case 1 callback does nothing, because the flag already matches.
        if (!viewingNewVoicemail) {
            actions.setSelection(1);
        }
    }

    /**
     * Restarts the shown list from scratch: allows paging again, resets the list through
     * VoicemailHelper, starts a first-page fetch and shows the loading view.
     */
    void resetVoicemail() {
        if (viewingNewVoicemail) {
            noMoreNewVoicemail = false;
            VoicemailHelper.resetNewVoicemail();
            getNewVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/new", "false");
            updateState(true, TabFragment.State.LOADING);
        } else {
            noMoreSavedVoicemail = false;
            VoicemailHelper.resetSavedVoicemail();
            getSavedVoicemailsTask = new VoicemailHelper.GetVoicemailTask().execute(this, "vmail/save", "false");
            updateState(false, TabFragment.State.LOADING);
        }
    }

    /**
     * Prepares the row at pos for playback, taking the voicemail from the adapter of the shown
     * list. The row's widgets are bound to fields and the playback flags and percent are reset.
     * The progress bar shows until preparation ends, and the play button and player are set up
     * last.
     */
    private void setupMedia(View convertView, int pos) {
        Voicemail voicemail;

        if (viewingNewVoicemail) {
            voicemail = newVoicemailAdapter.getItem(pos);
        } else {
            voicemail = savedVoicemailAdapter.getItem(pos);
        }

        progressBar = (ProgressBar) convertView.findViewById(R.id.seekbarProgressBar);
        seekBarLayout = (RelativeLayout) convertView.findViewById(R.id.seekbarLayout);
        errorLayout = (RelativeLayout) convertView.findViewById(R.id.seekbarErrorLayout);
        currentTime = (TextView) convertView.findViewById(R.id.voicemailCurrentTime);
        seekBar = (SeekBar) convertView.findViewById(R.id.voicemailSeekBar);
        totalTime = (TextView) convertView.findViewById(R.id.voicemailTotalTime);
        playButton = (ImageView) convertView.findViewById(R.id.voicemailPlayButton);

        playButton.setColorFilter(ContextCompat.getColor(getActivity(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);

        speakerButton = (ImageView) convertView.findViewById(R.id.voicemailSpeakerButton);
        // Toggles the app-wide voicemail speaker flag together with the AudioManager speakerphone;
        // turning it on also switches to MODE_IN_CALL. Audio focus is requested first in both
        // cases.
        View.OnClickListener speakerOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AndroidSoftphone.androidSoftphone.requestAudioFocus();
                if (SNAPApplication.voicemailSpeakerphone) {
                    SNAPApplication.voicemailSpeakerphone = false;
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    am.setSpeakerphoneOn(false);
                    ((ImageView) v).setImageResource(R.drawable.ic_volume_down_black_24dp);
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
                } else {
                    SNAPApplication.voicemailSpeakerphone = true;
                    AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    am.setMode(AudioManager.MODE_IN_CALL);
                    am.setSpeakerphoneOn(true);
                    ((ImageView) v).setImageResource(R.drawable.ic_volume_up_black_24dp);
                    ((ImageView) v).setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            }
        };
        speakerButton.setOnClickListener(speakerOnClick);

        // The icon follows the shared flag, so a row opened while the speaker is on shows the on
        // image.
        if (SNAPApplication.voicemailSpeakerphone) {
            speakerButton.setImageResource(R.drawable.ic_volume_up_black_24dp);
            speakerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            speakerButton.setImageResource(R.drawable.ic_volume_down_black_24dp);
            speakerButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.material_fade), android.graphics.PorterDuff.Mode.SRC_ATOP);
        }

        // Fresh playback state for this voicemail; no flag carries over from an earlier row.
        initialPlayButtonPress = false;
        threadIsRunning = false;
        isBuffered = false;
        isPaused = false;
        isPlay = true;
        completed = false;
        percent=0;

        progressBar.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Acts only on user drags after preparation. A first drag before any play press
                // starts and pauses the player and counts as that press. Progress is in
                // milliseconds because the maximum is the duration, so dragging to 15000 of 60000
                // sets percent to 25.
                if (fromUser && isBuffered) {
                    if (!initialPlayButtonPress) {
                        mediaPlayer.start();
                        mediaPlayer.pause();
                        initialPlayButtonPress = true;
                        playButton.setImageResource(R.drawable.paused);
                    }
                    mediaPlayer.seekTo(seekBar.getProgress());
                    if (duration != 0)
                        percent = (progress * 100) / duration;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Paging is off during the drag, and a started player is paused while the thumb
                // moves.
                TabFragment.viewPager.setPagingEnabled(false);
                if (initialPlayButtonPress) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                completed = false;
                TabFragment.viewPager.setPagingEnabled(true);
                // After a drag over a playing voicemail, isPaused is set so the play button's
                // click resumes from the new position instead of pausing; there is no rewind
                // because completed was just cleared. A buffered but paused or unplayed voicemail
                // only gets its label updated through mHandler; before buffering the thumb goes
                // back to 0.
                if (initialPlayButtonPress && isBuffered && !isPaused) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    isPaused = true;
                    playButton.performClick();
                } else if (isBuffered) {
                    float currentPosition = mediaPlayer.getCurrentPosition();
                    if (duration != 0) {
                        Message message = Message.obtain();
                        message.what = (int) currentPosition;
                        mHandler.sendMessage(message);
                    }
                } else {
                    seekBar.setProgress(0);
                }

            }
        });

        // The duration is in whole seconds. Example: 75 gives 75 % 60 = 15 and 75 / 60 = 1, so
        // "1:15"; 65 gives "1:05", because seconds below 10 get a leading zero.
        int tmpDuration = Integer.parseInt(voicemail.duration);
        String s = ((tmpDuration % 60) < 10) ? "0" + (tmpDuration % 60) : Integer.toString(tmpDuration % 60);

        currentTime.setText("0:00");
        totalTimeString = (tmpDuration / 60) + ":" + s;
        totalTime.setText(totalTimeString);


        // Both run after the seek listener and labels are in place; prepareAsync at the end of
        // setupMediaPlayer starts loading.
        setupPlayButton();
        setupMediaPlayer(voicemail);
    }

    /**
     * Sets the play icon and wires the play button. A press while playing pauses. Any other press
     * starts playback if the player is buffered, or otherwise just records the press so onPrepared
     * starts playback when loading ends.
     */
    private void setupPlayButton() {
        playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
        seekBar.setProgress(0);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPaused && initialPlayButtonPress && isBuffered && !completed) {
                    playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
                    isPaused = true;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    MainActivityTabbed.vmailOrGreetingPlaying = false;

                    mediaPlayer.pause();
                } else {
                    // In this branch the left operand can hold only when completed is true, so the
                    // rewind happens only after playback finished or was stopped.
                    if ((initialPlayButtonPress && isBuffered && !isPaused) || completed) {
                        mediaPlayer.seekTo(0);
                        seekBar.setProgress(0);
                        percent = 0;
                        currentTime.setText("0:00");
                    }
                    if (isBuffered) {
                        playButton.setImageResource(R.drawable.ic_pause_black_18dp);
                        AndroidSoftphone.androidSoftphone.requestAudioFocus();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                        mediaPlayer.start();
                        // The screen stays on during playback; the flag is cleared on pause,
                        // completion, onPause and onDestroy.
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        MainActivityTabbed.vmailOrGreetingPlaying = true;
                        startThread();
                    }
                    isPaused = false;
                    completed = false;
                    initialPlayButtonPress = true;
                }
            }
        });

    }
            /**
             * Starts the position poller unless one is still alive. Each pass reads the position
             * while playing, posts it once it reaches the current percent, and sleeps a hundredth
             * of the duration; for 60000 ms that is 600 ms. Leaving the loop resets the audio mode
             * when there are no call participants, then pauses and rewinds the player.
             */
            private void startThread(){
            if(thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        threadIsRunning = true;
                        while(threadIsRunning && !completed) {
                            try {
                                float currentPosition = 0;
                                // With the player released, the thread interrupts itself, so the
                                // next sleep throws and the catch ends the loop; a paused player
                                // leaves the position at 0.
                                if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    currentPosition = mediaPlayer.getCurrentPosition();
                                } else if(mediaPlayer == null) {
                                    MainActivityTabbed.vmailOrGreetingPlaying = false;
                                    thread.interrupt();
                                }


                                // Example with duration 60000 and percent 50: a position of 30600
                                // gives 51, so a message goes out and the handler raises percent
                                // to 51. A paused player reads 0 and posts nothing once percent is
                                // above 0.
                                if (duration != 0 && ((100*currentPosition/ duration >= percent ))) {
                                    sendMessage(currentPosition);
                                }


                                if (duration != 0) {
                                    Thread.sleep(duration / 100);
                                } else {
                                    // Sleeps 100 ms while duration is still 0.
                                    Thread.sleep(100);
                                }
                            } catch (InterruptedException e) {
                                // Each catch stops the loop and clears the playing flag; the
                                // cleanup after the loop still runs.
                                threadIsRunning = false;
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                if(thread != null) {
                                    thread.interrupt();
                                }
                                Log.e(TAG, " Interrupted Exception: " + e.getMessage());
                                e.printStackTrace();
                            } catch (IllegalStateException ise) {
                                threadIsRunning = false;
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                if(thread != null) {
                                    thread.interrupt();
                                }
                                Log.e(TAG, " Illegal State Exception: " + ise.getMessage());
                                ise.printStackTrace();
                            } catch (NullPointerException npe) {
                                threadIsRunning = false;
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                if(thread != null) {
                                    thread.interrupt();
                                }
                                Log.e(TAG, " Null Pointer Exception: " + npe.getMessage());
                                npe.printStackTrace();
                            }
                         }
                        if (IVService.getInstavoipMgr().totalParticipants() == 0) {
                            AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            am.setMode(AudioManager.MODE_NORMAL);
                            am.setSpeakerphoneOn(false);
                        }
                       // The player is read once into a local, so a concurrent onDestroy nulling
                       // the field cannot change it between check and use; a released player
                       // throws IllegalStateException, which is caught.
                       MediaPlayer player = mediaPlayer;
                       if (player != null) {
                           try {
                               player.pause();
                               player.seekTo(0);
                           } catch (IllegalStateException ise) {
                               Log.e(TAG, " Illegal State Exception: " + ise.getMessage());
                           }
                       }
                    }

                    // Carries the position in milliseconds in the message's what field.
                    private void sendMessage(float currentPosition) {
                        Message message = Message.obtain();
                        message.what = (int) currentPosition;
                        mHandler.sendMessage(message);
                    }

                });
                // The playing flag is set before start, so it already holds when the thread
                // begins.
                MainActivityTabbed.vmailOrGreetingPlaying = true;
                thread.start();
            }
        }


    /**
     * Length of the prepared voicemail in milliseconds, 0 until onPrepared; shared by the thread,
     * the handler and the seek listener.
     */
    static int duration = 0;
    /**
     * Seek bar position as a percent of duration; each handler message raises it by one, and a
     * rewind resets it to 0.
     */
    static int percent = 0;
    /**
     * A no-argument Handler binds to the looper of the thread that first loads this class and runs
     * handleMessage there.
     */
    static Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // msg.what is the position in milliseconds. Example: 75000 gives seconds (75000/1000)
            // % 60 = 15 and minutes 75000/60000 = 1, so "1:15"; 65000 gives "1:05". The seek bar
            // then moves to the next percent step of the duration, not to the exact position.
            String s = ((msg.what/1000)%60 >=10) ? Integer.toString((msg.what/1000) % 60) : "0" + Integer.toString((msg.what/1000) % 60);
            currentTime.setText((msg.what/60000) + ":" + s);
            seekBar.setProgress(++percent * duration / 100);
        }
    };

    /**
     * Loads the voicemail's URL into the shared player and prepares it in the background. reset
     * returns the player to idle so a new source can be set; a failing setDataSource shows the
     * error layout and skips preparation. Listeners are attached before prepareAsync so they are
     * in place for its callbacks.
     */
    private void setupMediaPlayer(Voicemail tmp) {
        mediaPlayer.reset();
        completed = false;
        try {
            mediaPlayer.setDataSource(tmp.vmailUrl);
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            seekBarLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                progressBar.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                // The duration in milliseconds becomes the seek bar maximum, so progress values
                // are positions.
                duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);

                currentTime.setText("0:00");
                isBuffered = true;
                // A press made during loading takes effect here, and playback starts at once.
                if (initialPlayButtonPress) {
                    playButton.setImageResource(R.drawable.ic_pause_black_18dp);
                    mediaPlayer.start();
                    startThread();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // MediaPlayer calls the completion listener after an error when no error listener
                // handles it; isBuffered false here means the voicemail never prepared, so the
                // error layout shows.
                if(!isBuffered) {
                    //display error message
                    Log.e(TAG, "MP Failed to load from URL! Displaying error message.");
                    progressBar.setVisibility(View.GONE);
                    seekBarLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                }
                playButton.setImageResource(R.drawable.ic_play_arrow_black_18dp);
                completed = true;
                if (thread != null) {
                    thread.interrupt();
                    thread = null;
                }

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                try {
                    currentTime.setText(totalTimeString);
            }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // With the speaker on, clicking its button runs the toggle, turning the
                // speakerphone off and resetting the icon; the flag is then forced off in any
                // case.
                if (SNAPApplication.voicemailSpeakerphone) {
                    speakerButton.performClick();
                }

                SNAPApplication.voicemailSpeakerphone = false;
                AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                if (IVService.getInstavoipMgr().totalParticipants() == 0) {
                    am.setMode(AudioManager.MODE_NORMAL);
                    am.setSpeakerphoneOn(false);
                }

            }
        });

        // Returns at once; onPrepared or the completion path follows later.
        mediaPlayer.prepareAsync();
    }

    /**
     * Static check for other screens; returns false once onDestroy has released the player.
     */
    public static boolean mediaPlayerIsPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }else {
            return false;
        }
    }

}
