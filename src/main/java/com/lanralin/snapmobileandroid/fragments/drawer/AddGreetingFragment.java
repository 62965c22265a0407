/*
 * Records a new voice greeting, plays it back, and then lets the user redo it or upload it. A
 * single floating button drives a small state machine over recording, finished and playing. The
 * first press records, the second stops recording and reveals the duration and the save/redo bar,
 * and later presses toggle playback. Redo resets the flags and releases the recording. Save
 * uploads on a background task and leaves the screen when it is done. The Greeting built in
 * onCreate outlives view recreation, while the views are looked up again in onCreateView.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.objects.Greeting;

import de.hdodenhof.circleimageview.CircleImageView;

public class AddGreetingFragment extends Fragment {
    public static final String TAG = "AddGreetingFragment";

    protected Tracker mTracker;

    private CircleImageView fab;
    private LinearLayout bottomBar;
    private ImageView recordIcon;
    private TextView recordText, recordingDuration;
    private EditText greetingName;

    /**
     * Public static so it can be read without an instance; it is set when recording starts and
     * cleared by redo and by save.
     */
    public static boolean unsavedGreeting = false;
    /**
     * While finished is true a take exists, and the button plays or pauses it instead of
     * recording.
     */
    private boolean recording = false, finished = false, playing = false;
    Greeting greeting;

    ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The greeting and its recorder are set up once per fragment instance, before any view
        // exists.
        greeting = new Greeting("New Greeting", -1);
        greeting.setupRecorder();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_new_greeting));
        View view = inflater.inflate(R.layout.fragment_new_greeting, container, false);

        // The screen-view hit is sent whenever the view is built, so a return from the back stack
        // is counted again.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Add Greeting");
        mTracker.setScreenName("Add Greeting Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        recordIcon = (ImageView) view.findViewById(R.id.greetings_recording_icon);
        recordText = (TextView) view.findViewById(R.id.greeting_record_text);
        recordingDuration = (TextView) view.findViewById(R.id.greeting_recording_duration);
        greetingName = (EditText) view.findViewById(R.id.greeting_name);

        setupBottomBar(view);

        fab = (CircleImageView) view.findViewById(R.id.greetings_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Branch order: not finished and not recording starts recording; recording stops
                // it; finished toggles playback.
                if (!finished) {
                    if (!recording) {
                        // If startRecord throws, the flags and labels stay unchanged, so the next
                        // press tries to record again.
                        try {
                            greeting.startRecord();
                            recordText.setText(R.string.recording);
                            recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
                            unsavedGreeting = true;
                            recording = true;
                            finished = false;
                        } catch (Exception e) {
                            Log.e("AddGreetingFragment", String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        }

                    } else {
                        // Stopping marks the take finished, which switches the button to playback
                        // and shows the duration from greeting.getLength() along with the
                        // save/redo bar.
                        greeting.stopRecord();
                        recording = false;
                        finished = true;
                        recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                        recordText.setText(R.string.greeting_sound_good);
                        recordingDuration.setVisibility(View.VISIBLE);
                        recordingDuration.setText(greeting.getLength());
                        bottomBar.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (!playing) {
                        recordIcon.setImageResource(R.drawable.ic_stop_white_48dp);
                        // The stop icon is shown before playback starts; a null player means
                        // nothing can be played, so the icon reverts and playing stays false.
                        MediaPlayer mp = greeting.playbackRecording();
                        if (mp == null) {
                            recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                            return;
                        }
                        // Completion clears playing, so the next press starts playback again
                        // instead of pausing.
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                                playing = false;
                            }
                        });
                        playing = true;
                    } else {
                        recordIcon.setImageResource(R.drawable.ic_play_arrow_white_48dp);
                        // Pausing clears playing, so the next press goes through playbackRecording
                        // again.
                        greeting.pauseRecording();
                        playing = false;
                    }
                }

            }
        });
        return view;
    }

    /**
     * The bar stays hidden until a take is finished.
     */
    private void setupBottomBar(View view) {
        bottomBar = (LinearLayout) view.findViewById(R.id.greeting_new_bottom_bar);
        Button redoButton = (Button) view.findViewById(R.id.new_greeting_redo_button);
        Button saveButton = (Button) view.findViewById(R.id.new_greeting_save_button);

        redoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redo puts all three flags, the icon and the label back to their pre-recording
                // state, releases the greeting's recording and hides the bar and the duration.
                unsavedGreeting = false;
                recording = false;
                finished = false;
                playing = false;
                recordIcon.setImageResource(R.drawable.ic_mic_white_48dp);
                recordText.setText(R.string.touch_to_record);
                greeting.release();
                recordingDuration.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.INVISIBLE);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The non-cancelable dialog blocks the screen until onPostExecute dismisses it.
                pd = new ProgressDialog(getActivity());
                pd.setMessage(getActivity().getString(R.string.uploading_greeting));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();

                unsavedGreeting = false;

                // The name is read on the UI thread and captured as final for the background task.
                final String name = greetingName.getText().toString();
                AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Runs off the main thread; the analytics event is sent once the save call
                        // returns.
                        SNAPApplication.saveGreetingToServer(name, "upload", "", true);
                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Greetings").setAction("Added to Server").build());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // If the fragment was detached during the upload, nothing else is touched,
                        // and the dialog is left as it is.
                        if (getActivity() == null) {
                            return;
                        }
                        pd.dismiss();
                        Toast.makeText(getActivity(), getActivity().getString(R.string.uploaded_greeting), Toast.LENGTH_SHORT).show();
                        // Going back pops this screen after the toast.
                        getActivity().onBackPressed();
                    }
                };
                ast.execute();
            }
        });
    }

}
