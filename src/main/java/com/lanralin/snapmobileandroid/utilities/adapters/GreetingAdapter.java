/*
 * Adapter for an expandable list of voicemail greetings. Each group row shows a greeting's name
 * and a mark if it is the default. Its child row has a player plus select and delete actions. All
 * rows share one static MediaPlayer. Drawing a child resets the playback flags and prepares that
 * greeting's remote audio. The play button, the seek bar and a polling thread then drive playback,
 * and the thread posts positions to a static Handler that updates the child's time label and seek
 * bar. Select and delete ask for confirmation, then send a server request from an AsyncTask.
 */
package com.lanralin.snapmobileandroid.utilities.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.events.ui.AudioOutputSelectionUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.objects.Greeting;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.uicomponents.AnimatedExpandableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class GreetingAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

    /**
     * Static, so every adapter instance shares one player; the constructor releases any earlier
     * one before creating a new one.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Playback length used by the seek bar and the polling thread. It is first set from the
     * greeting's length value, then replaced in onPrepared by the player's duration in
     * milliseconds.
     */
    static int duration = 0;
    /**
     * Progress count from 0 to 100. The handler raises it by one per message and the seek bar
     * listener sets it from the drag position, so the thread only reports a position once it has
     * caught up with this count.
     */
    static int percent = 0;

    private final ArrayList<Greeting> data;
    public Thread thread;

    private LayoutInflater inflater;
    private final Context context;
    private GreetingsFragment greetingsFragment;

    /**
     * Static so the static mHandler can reach it; it always points at the child view that was
     * drawn most recently.
     */
    private static TextView currentTime;
    private TextView totalTime;
    private ProgressBar progressBar;
    private RelativeLayout seekBarLayout;
    private static SeekBar seekBar;
    private ImageView playButton;
    /**
     * Playback flags, all reset whenever a child view is drawn. They are read together by the play
     * button, the seek bar listener, onPrepared and the polling thread.
     */
    boolean initialPlayButtonPress = false;
    boolean threadIsRunning = false;
    boolean isBuffered = false;
    boolean isPaused = false;
    boolean isPlay = true;
    public boolean completed = false;

    private static final String TAG = "GreetingAdapter";

    public GreetingAdapter(Context context, GreetingsFragment contactFragment, ArrayList<Greeting> greetings) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.greetingsFragment = contactFragment;
        this.data = greetings;
        this.context = context;

        // Releasing the player left by an earlier adapter frees its native resources before the
        // shared field is replaced.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
    }

    public List<Greeting> getData() {
        return data;
    }

    @Override
    public int getGroupCount() {
        return data.size();
    }

    @Override
    public int getRealChildrenCount(final int groupPosition) {
        return 1;
    }

    @Override
    public Greeting getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the one child row of a group and restarts playback state for that greeting. The view
     * fields and static flags are overwritten here, so only the latest drawn child is wired to the
     * player.
     */
    @Override
    public View getRealChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

        final ChildHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_greeting_sub, parent, false);
            holder = new ChildHolder();
            holder.selectText = (TextView) convertView.findViewById(R.id.item_greeting_sub_select_text);
            holder.deleteText = (TextView) convertView.findViewById(R.id.item_greeting_sub_delete_text);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        final Greeting tmp = data.get(groupPosition);

        // The greeting's length string is parsed, so a non-numeric value throws
        // NumberFormatException here.
        duration = Integer.parseInt(tmp.getLength());

        // Tagging the row position lets the click listeners below read the position from the view,
        // which stays correct when a recycled view is reused for another group.
        holder.selectText.setTag(groupPosition);
        holder.deleteText.setTag(groupPosition);

        currentTime = (TextView) convertView.findViewById(R.id.greeting_current_time);
        totalTime = (TextView) convertView.findViewById(R.id.greeting_total_time);
        progressBar = (ProgressBar) convertView.findViewById(R.id.seekbarProgressBar);
        seekBarLayout = (RelativeLayout) convertView.findViewById(R.id.item_greeting_sub_play_layout);
        seekBar = (SeekBar) convertView.findViewById(R.id.greeting_seek_bar);
        playButton = (ImageView) convertView.findViewById(R.id.greeting_play);

        initialPlayButtonPress = false;
        threadIsRunning = false;
        isBuffered = false;
        isPaused = false;
        isPlay = true;
        completed = false;
        percent = 0;

        // The spinner stays up and the seek bar stays hidden until onPrepared reports the audio is
        // buffered.
        progressBar.setVisibility(View.VISIBLE);
        seekBarLayout.setVisibility(View.INVISIBLE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags on buffered audio move the player. The first drag starts and
                // immediately pauses the player to leave its prepared state, marks playback as
                // begun and shows the paused icon. Example: progress 30000 with duration 60000
                // gives percent 50.
                if (fromUser && isBuffered) {
                    if (!initialPlayButtonPress) {
                        mediaPlayer.start();
                        mediaPlayer.pause();
                        initialPlayButtonPress = true;
                        playButton.setImageResource(R.drawable.paused);
                    }
                    mediaPlayer.seekTo(seekBar.getProgress());
                    if (duration != 0) {
                        percent = (progress * 100) / duration;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (initialPlayButtonPress) {
                    mediaPlayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Resumes only if playback was begun, is buffered and not paused. The else branch
                // resets the bar unless all of begun, buffered and paused hold, so a paused player
                // keeps the dragged position.
                if (initialPlayButtonPress && isBuffered && !isPaused) {
                    MainActivityTabbed.vmailOrGreetingPlaying = true;
                    mediaPlayer.start();
                } else if (!initialPlayButtonPress || !isBuffered || !isPaused) {
                    seekBar.setProgress(0);
                }
            }
        });

        int tmpDuration = Integer.parseInt(tmp.getLength());

        // Splits the length into minutes and zero-padded seconds. Example: 125 gives 125 % 60 = 5,
        // padded to "05", and 125 / 60 = 2, so the label reads "2:05".
        String s = (tmpDuration % 60 < 10) ? "0" + (tmpDuration % 60) : Integer.toString(tmpDuration % 60);

        currentTime.setText("0:00");
        totalTime.setText((tmpDuration / 60) + ":" + s);

        setupPlayButton();

        setupMediaPlayer(tmp);

        holder.selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptSelect((int) v.getTag());
            }
        });

        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptDelete((int) v.getTag());
            }
        });

        return convertView;
    }

    /**
     * Wires the play button as a toggle. While playing it pauses; otherwise it starts, or only
     * records the press when the audio is not yet buffered, leaving onPrepared to start it.
     */
    private void setupPlayButton() {
        playButton.setImageResource(R.drawable.play);
        seekBar.setProgress(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pause branch. It is taken only when playback has begun, is buffered, is not
                // paused and has not completed.
                if (!isPaused && initialPlayButtonPress && isBuffered && !completed) {
                    playButton.setImageResource(R.drawable.play);
                    isPaused = true;
                    MainActivityTabbed.vmailOrGreetingPlaying = false;
                    mediaPlayer.pause();
                } else {
                    // Reaching the else branch with the first clause true would need completed to
                    // be false, which the pause branch already caught. So in effect this rewind to
                    // zero runs only after playback completed.
                    if ((initialPlayButtonPress && isBuffered && !isPaused) || completed) {
                        mediaPlayer.seekTo(0);
                        seekBar.setProgress(0);
                        percent = 0;
                    }
                    // Audio focus is requested before starting so other audio can yield to the
                    // greeting.
                    if (isBuffered) {
                        playButton.setImageResource(R.drawable.paused);
                        AndroidSoftphone.androidSoftphone.requestAudioFocus();
                        mediaPlayer.start();
                        MainActivityTabbed.vmailOrGreetingPlaying = true;
                        startThread();
                    }
                    isPaused = false;
                    completed = false;
                    // Set even when not yet buffered, so onPrepared knows to start playback as
                    // soon as preparation finishes.
                    initialPlayButtonPress = true;
                }
            }
        });

    }

    /**
     * Starts a polling thread unless one is still alive, so repeated presses never run two
     * pollers.
     */
    private void startThread() {

        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    threadIsRunning = true;
                    // Loops until playback completes or an exception clears threadIsRunning.
                    // Interrupting the thread during sleep lands in the InterruptedException
                    // handler and ends the loop.
                    while (threadIsRunning && !completed) {
                        try {
                            float currentPosition = 0;

                            // While the player is paused the position stays 0, so no message
                            // passes the percent check unless percent is 0.
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                currentPosition = mediaPlayer.getCurrentPosition();
                            } else if (mediaPlayer == null) {
                                MainActivityTabbed.vmailOrGreetingPlaying = false;
                                thread.interrupt();
                            }

                            // Reports the position only when its percentage has reached the
                            // counter. Example: 6000 ms of 60000 gives 10, which is sent while
                            // percent is at most 10.
                            if (duration != 0 && ((100 * currentPosition) / duration) >= percent) {
                                sendMessage(currentPosition);
                            }
                            if (duration != 0) {
                                // Sleeps a hundredth of the duration per pass. Example: 60000 ms
                                // sleeps 600 ms, giving about 100 polls over the whole greeting.
                                Thread.sleep(duration / 100);
                            } else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (null != thread) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Interrupted Exception: " + e.getMessage());
                            e.printStackTrace();
                        } catch (IllegalStateException ise) {
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (null != thread) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Illegal State Exception: " + ise.getMessage());
                            ise.printStackTrace();
                        } catch (NullPointerException npe) {
                            threadIsRunning = false;
                            MainActivityTabbed.vmailOrGreetingPlaying = false;
                            if (null != thread) {
                                thread.interrupt();
                            }
                            Log.e(TAG, " Null Pointer Exception: " + npe.getMessage());
                            npe.printStackTrace();
                        }
                    }
                }

                private void sendMessage(float currentPosition) {
                    Message message = Message.obtain();
                    // The position in milliseconds travels in what, truncated from float to int.
                    message.what = (int) currentPosition;
                    mHandler.sendMessage(message);
                }
            });

            MainActivityTabbed.vmailOrGreetingPlaying = true;
            thread.start();
        }

    }

    /**
     * Runs on the looper of the thread that created it and formats the posted millisecond position
     * as m:ss. Example: 83000 gives 83000 / 1000 % 60 = 23 and 83000 / 60000 = 1, so "1:23".
     */
    static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String s = ((msg.what) / 1000 % 60 >= 10) ? Integer.toString((msg.what) / 1000 % 60) : "0" + Integer.toString((msg.what) / 1000 % 60);

            currentTime.setText((msg.what) / 60000 + ":" + s);

            // Advances percent before scaling it to the seek bar range. Example: percent 10 and
            // duration 60000 give 11 * 60000 / 100 = 6600.
            seekBar.setProgress(++percent * duration / 100);
        }
    };

    private void setupMediaPlayer(Greeting tmp) {

        // With no call lines in use, output is switched to the speaker for greeting playback.
        if (IVService.getInstavoipMgr().linesInUseCount() == 0) {
            EventBus.getDefault().post(new AudioOutputSelectionUIEvent(IVService.AudioOutputModes.Speaker));
        }

        // reset returns the shared player to the idle state, which setDataSource needs when the
        // player held another greeting.
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(tmp.getRemotePath());
        } catch (Exception e) {
            e.printStackTrace();
            progressBar.setVisibility(View.GONE);
            return;
        }


        mediaPlayer.prepareAsync();

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                progressBar.setVisibility(View.GONE);
                seekBarLayout.setVisibility(View.VISIBLE);

                // The player's duration in milliseconds replaces the parsed length and becomes the
                // seek bar maximum, so progress values are positions in milliseconds.
                duration = mediaPlayer.getDuration();
                seekBar.setMax(duration);
                isBuffered = true;

                // A play press made while buffering is carried out now.
                if (initialPlayButtonPress) {
                    playButton.setImageResource(R.drawable.paused);
                    mediaPlayer.start();
                    startThread();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.play);
                // Setting completed stops the polling loop. Clearing thread lets the next
                // startThread create a new poller.
                completed = true;

                if (null != thread) {
                    thread.interrupt();
                    thread = null;
                }
            }
        });
    }

    /**
     * Prompt User for Deletion
     */
    private void promptDelete(final int pos) {

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.delete_greeting);

        adb.setMessage(R.string.delete_greeting_confirmation);

        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteGreeting(pos);
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        adb.create().show();

    }

    /**
     * Prompt User for Selection
     */
    private void promptSelect(final int pos) {

        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.set_active_greeting);

        adb.setMessage(R.string.set_active_greeting_confirmation);

        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectGreeting(pos);
            }
        });

        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });

        adb.create().show();

    }

    /**
     * Marks the chosen greeting as the default locally, refreshes the fragment at once, then sends
     * the update to the server in the background without waiting for its result.
     */
    private void selectGreeting(final int pos) {

        final Greeting tmp = data.get(pos);

        AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String addl = "&vmail_greeting=" + tmp.getIndex() +
                        "&uid=" + User.getExtension() + "@" + User.getDomain();

                SNAPApplication.getApiData("subscriber", "update", addl);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        };

        // Matches by greeting index rather than list position, so every entry in the shared
        // myGreetings list with that index is flagged and all others are cleared.
        for (int i = 0; i < Greeting.myGreetings.size(); i++) {
            Greeting tempGreeting = Greeting.myGreetings.get(i);

            if (tempGreeting.getIndex() == tmp.getIndex()) {
                tempGreeting.setDefaultGreeting(true);
                SNAPApplication.DefaultGreetingIndex = tmp.getIndex();
            } else {
                tempGreeting.setDefaultGreeting(false);
            }
        }

        greetingsFragment.onUpdate();
        ast.execute();

    }

    /**
     * Delete Greeting on Server
     *
     * @param position - Array List Position
     */
    private void deleteGreeting(final int position) {

        // Shows the loading state and stops playback and polling first, so nothing keeps updating
        // a row that is about to go.
        final Greeting tmp = data.get(position);

        greetingsFragment.displayLoading();

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        if (null != thread) {
            thread.interrupt();
            thread = null;
        }

        AsyncTask<Void, Void, Void> ast = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                String addl = "owner_domain=" + User.getDomain() +
                        "&index=" + tmp.getIndex() +
                        "&owner=" + User.getExtension() +
                        "&type=greeting";

                SNAPApplication.getApiData("audio", "delete", addl);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread, so the fragment reloads its list only
                // after the delete request has returned.
                greetingsFragment.forceUpdate();
            }
        };

        ast.execute();

    }

    @Override
    public Greeting getGroup(int groupPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Binds the group row. The default greeting gets a visible, tinted mark and every other row
     * hides it, so recycled views never keep a stale mark.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        GroupHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_greeting, parent, false);
            holder = new GroupHolder();
            holder.name = (TextView) convertView.findViewById(R.id.greeting_title);
            holder.selected = (ImageView) convertView.findViewById(R.id.greeting_selected);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        Greeting g = data.get(groupPosition);

        holder.name.setText(g.getName());

        if (g.isDefaultGreeting()) {
            holder.selected.setVisibility(View.VISIBLE);
            holder.selected.setColorFilter(ContextCompat.getColor(context, R.color.material_fade), PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.selected.setVisibility(View.INVISIBLE);
        }

        holder.selected.setTag(groupPosition);

        return convertView;
    }

    /**
     * Caches the group row's views so findViewById runs only when a row is first inflated.
     */
    private static class GroupHolder {
        TextView name;
        ImageView selected;
    }

    /**
     * Caches the child row's action views. The player views are looked up again on each bind
     * because they are stored in adapter fields.
     */
    private static class ChildHolder {
        TextView selectText;
        TextView deleteText;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
