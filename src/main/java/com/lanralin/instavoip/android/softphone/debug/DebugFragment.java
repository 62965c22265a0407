/*
 * Builds a developer debug screen in a fragment. With no option argument it lists one button per
 * debug command. Tapping a button swaps in a new instance whose argument is that button's label.
 * onCreateView then branches on the label: it fills the shared text view from the service, the
 * database or the voice SDK, builds a small form (chat message, custom audio properties), or
 * starts a background task (logcat tail, server reachability) that writes into the text view when
 * it finishes. Options that need the service get it through the hosting MainActivity, and if it is
 * not connected they log the failure or show a short note.
 */
package com.lanralin.instavoip.android.softphone.debug;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.govoip1.R;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivity;
import com.lanralin.instavoip.android.softphone.base.BaseFragment;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.db.dao.Account;
import com.lanralin.instavoip.android.softphone.db.dao.AccountNames;
import com.lanralin.instavoip.android.softphone.devices.DeviceProperties;
import com.lanralin.instavoip.android.softphone.devices.DevicePropertiesTyped;
import com.lanralin.instavoip.android.softphone.events.AccountStatusChangeEvent;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.exception.IVServiceNotConnectedException;
import com.lanralin.instavoip.android.softphone.exception.NoSipAccountException;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.instavoip.android.softphone.utils.SoftphoneUtils;
import com.minovex.instavoip.InfoSubsystem;
import com.minovex.instavoip.InstaVoIP;
import com.minovex.instavoip.VoiceEngine;
import com.minovex.instavoip.ve.AudioChannel;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own click listener for the generated menu buttons, and each button's tag carries the
 * option label that onClick reads back.
 */
public class DebugFragment extends BaseFragment implements OnClickListener {
  /**
   * Each label is used three ways: as button text, as button tag and as the fragment argument.
   * onCreateView matches it with compareTo, so the exact text, including case and spaces, picks
   * the branch.
   */
  private static final String Option_InfoSubsystems = "InfoSubsystem Dump";
  private static final String Option_InfoSubsystems_System = "InfoSubsystems System Version";
  private static final String Option_SendChatMessage = "Send Test Chat Message";
  private static final String Option_View_Current_Audio_Settings = "View Audio Settings";
  private static final String Option_Custom_Audio_Settings = "Custom Audio Settings";
  private static final String Option_SetAutoAnswer = "Toggle Auto Answer";
  private static final String Option_SaveAccountData = "Save Account Data";
  private static final String Option_LoadAccountData = "Load Account Data";
  private static final String Option_ViewSavedAccountsAsJson = "View Saved Accounts";
  private static final String OptionLogcat = "View Logcat";
  private static final String OptionCheckConnections = "Check Account Connections";
  private static final String OptionDeviceInformation = "Show Device Info";
  private static final String OptionRestartAccounts = "Restart Accounts";
  private static final String OptionAccountStatus = "Last Known Account Status";
  private static final String OptionDisableDebug = "Disable Debug";

  /**
   * Arguments key set by newInstance; an absent or empty value makes onCreateView build the button
   * menu instead of running a command.
   */
  public static final String KeyDebugOption = "debug_option";
  /**
   * Kept in the arguments bundle, which survives when only the view is recreated, for example on
   * returning via Back.
   */
  private static final String KeyAutoAnswerToggled = "auto_answer_toggled";

  public static final String TAG = "DebugFragment";
  private LinearLayout debugLayout = null;
  /**
   * Shared by every menu button, so each button fills the width and is as tall as its text.
   */
  private ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  /**
   * Single output area for most options; the async tasks write to it after they finish, so it must
   * still belong to the shown view at that time.
   */
  private TextView tv;
  /**
   * Scrolled to the bottom after logcat output so the newest lines are visible first.
   */
  private ScrollView mScrollView = null;

  public DebugFragment() {
  }

  /**
   * Only creation path that sets arguments; onCreateView reads them without a null check, so a
   * fragment made with the bare constructor fails there.
   */
  public static DebugFragment newInstance(String option){
    DebugFragment fragment = new DebugFragment();

    Bundle args = new Bundle();
    args.putString(KeyDebugOption, option);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    AppLog.d(TAG, "Debug fragment displayed");

    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View debugView = inflater.inflate(R.layout.debug_layout, container, false);
    tv = (TextView) debugView.findViewById(R.id.debug_text_view);

    /* debug fragment will have buttons that can fill the screen */
    debugLayout = (LinearLayout) debugView.findViewById(R.id.debug_linear_layout);
    mScrollView = (ScrollView) debugView.findViewById(R.id.debug_scroll_view);

    /* determine which debug option, if passed in */
    String str = "";
    // A null or empty option selects the menu branch below; any label not listed matches no branch
    // and leaves the view as inflated.
    String option = getArguments().getString(KeyDebugOption);
    AppLog.d(TAG, "Running debug Option: " + option);

    /* If no option passed in, display options */
    if(option == null || option.length() == 0) {
      /* if no option display options */
      tv.setVisibility(View.GONE);
      // Buttons appear in this order; it differs from the constant declaration order.
      addButtonOption(Option_InfoSubsystems);
      addButtonOption(OptionRestartAccounts);
      addButtonOption(OptionLogcat);
      addButtonOption(OptionCheckConnections);
      addButtonOption(OptionDeviceInformation);
      addButtonOption(OptionAccountStatus);
      addButtonOption(Option_InfoSubsystems_System);
      addButtonOption(Option_View_Current_Audio_Settings);
      addButtonOption(Option_Custom_Audio_Settings);
      addButtonOption(Option_SendChatMessage);
      addButtonOption(Option_SetAutoAnswer);
      addButtonOption(Option_SaveAccountData);
      addButtonOption(Option_LoadAccountData);
      addButtonOption(Option_ViewSavedAccountsAsJson);
      addButtonOption(OptionDisableDebug);
    } else if (option.compareTo(Option_InfoSubsystems) == 0) {
      // Stays null if the service is not connected, and then the text view is set to an empty
      // string.
      InstaVoIP instavoip = null;
      try {
        ((MainActivity)getActivity()).getService();
        IVService.getInstavoipMgr();
        instavoip = InstavoipManager.getInstaVoIP();
      } catch (IVServiceNotConnectedException e) {
        e.printStackTrace();
      }
      if (instavoip != null) {
        // Dumps the whole info tree to memory under the name "info". The buffer passes through
        // removePassword before it is shown.
        InfoSubsystem.InfoData info = instavoip.infoSubsystem().persistTreeToMemory("info");
        str = SoftphoneUtils.removePassword(info.buffer());
      }
      tv.setText(str);
    } else if (option.compareTo(Option_InfoSubsystems_System) == 0) {
      /* get system info from InstaVoIP sdk */
      InstaVoIP instavoip = null;
      try {
        ((MainActivity)getActivity()).getService();
        IVService.getInstavoipMgr();
        instavoip = InstavoipManager.getInstaVoIP();
      } catch (IVServiceNotConnectedException e) {
        e.printStackTrace();
      }
      if (instavoip != null) {
        // Only the version string is shown; on a missing service the view stays blank.
        str = instavoip.version();
      }
      tv.setText(str);
    } else if (option.compareTo(OptionLogcat) == 0) {
      // The line-count controls are part of the layout but are made visible only for this option.
      final LinearLayout logcatLayout = (LinearLayout) debugView.findViewById(R.id.debug_logcat_linear_layout);
      final EditText logcatEditText = (EditText) debugView.findViewById(R.id.debug_logcat_edit_text);
      Button logcatRefreshButton = (Button) debugView.findViewById(R.id.debug_logcat_refresh_button);

      logcatEditText.setText("500");
      logcatLayout.setVisibility(View.VISIBLE);

      logcatRefreshButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          String edit = logcatEditText.getText().toString();

          // Non-numeric input ends the tap silently and keeps the old output. Zero or a negative
          // count shows nothing, because the window in LogcatAsyncTask drops every line once its
          // size exceeds the count.
          int lines;
          try {
            lines = Integer.parseInt(edit);
          } catch (NumberFormatException e) {
            return;
          }
          // Each refresh starts a new task, since an AsyncTask instance can run only once.
          new LogcatAsyncTask().execute(lines);
        }
      });

      /* default 500 lines */
      new LogcatAsyncTask().execute(500);
    } else if (option.compareTo(OptionRestartAccounts) == 0) {
      InstaVoIP instavoip = null;
      try {
        ((MainActivity)getActivity()).getService();
        IVService.getInstavoipMgr();
        instavoip = InstavoipManager.getInstaVoIP();
      } catch (IVServiceNotConnectedException e) {
        e.printStackTrace();
      }
      if (instavoip != null) {
        // Text is set only after the restart call returns, so a disconnected service leaves the
        // view empty.
        instavoip.phoneLineManager().restartAllAccounts();
        tv.setText("Accounts Restarted");
      }
    } else if (option.compareTo(OptionCheckConnections) == 0) {
      // Runs in the background because name lookups and reachability probes block and Android
      // rejects network work on the main thread.
      new CheckConnectionsAsyncTask().execute();
    } else if (option.compareTo(OptionDeviceInformation) == 0) {
      try {
        // Device info is built from the service's application context; if the service is not
        // connected the text view stays empty.
        tv.setText(DebugUtils.getDeviceDebugInfo(((MainActivity)getActivity()).getService().getApplicationContext()));
      } catch (IVServiceNotConnectedException e) {
        e.printStackTrace();
      }
    } else if (option.compareTo(OptionAccountStatus) == 0) {
      StringBuilder sb = new StringBuilder();
      // One line is built for each account row in the database, whether or not the account is
      // enabled.
      List<Account> accountList = DatabaseManager.getInstance().getItems(Account.class);

      for (Account account : accountList) {
        // Stays -1 when the account has no SIP mapping; the line then shows ID -1, and the status
        // lookup below is made with -1.
        int accountSipID = -1;
        try {
          accountSipID = DatabaseManager.getInstance().getSipIDForAccountID(account.get_id());
        } catch (NoSipAccountException e) {
          AppLog.e(TAG, "No Sip Account Exception", e);
        }

        sb.append("Account ID: " + accountSipID + " Name: ");
        sb.append(account.getAccountLabel());
        sb.append(" Status: ");

        // For enabled accounts the status wins over the error, and "none reported" is shown when
        // both are null. A disabled account gives, for example, "Account ID: 3 Name: Work Status:
        // is not enabled", with two spaces.
        if (account.isAccountEnabled()) {
          try {
            ((MainActivity)getActivity()).getService();
            AccountStatusChangeEvent event = IVService.getInstavoipMgr()
                    .getLastKnownStatusEvent(accountSipID);

            if (event != null) {
              if (event.getStatus() != null) {
                sb.append(event.getStatus().toString());
              } else if (event.getError() != null) {
                sb.append(event.getError().toString());
              } else {
                sb.append("none reported");
              }
            } else {
              sb.append("no event");
            }

          } catch (IVServiceNotConnectedException e) {
            sb.append("Service not connected");
          }
        } else {
          sb.append(" is not enabled");
        }

        sb.append("\n");
      }

      tv.setText(sb.toString());
    } else if (option.compareTo(Option_View_Current_Audio_Settings) == 0) {
      StringBuilder sb = new StringBuilder();

      // Printed first so the reader knows whether the properties below came from the custom
      // override.
      sb.append("Using Custom properties: " + AndroidSoftphone.haveCustomDeviceProperties());
      sb.append("\n");

      try {
        ((MainActivity)getActivity()).getService();
        // Relies on DeviceProperties.toString for the listing.
        sb.append(IVService.getInstavoipMgr().getDeviceProperties().toString());
      } catch (IVServiceNotConnectedException e) {
        sb.append("Service not connected");
      }

      tv.setText(sb.toString());
    } else if (option.compareTo(Option_SendChatMessage) == 0) {
      // The cast requires the root of debug_layout to be a RelativeLayout. All its children are
      // removed, so tv, debugLayout and mScrollView now point at detached views.
      RelativeLayout layout = (RelativeLayout) debugView;
      layout.removeAllViews();

      Context ctx = getActivity().getApplicationContext();

      LinearLayout ll = new LinearLayout(ctx);
      ll.setOrientation(LinearLayout.VERTICAL);
      layout.addView(ll);

      final EditText editAddress = new EditText(ctx);
      editAddress.setHint("Address: ");
      ll.addView(editAddress);

      final EditText editMessage = new EditText(ctx);
      editMessage.setHint("Message: ");
      ll.addView(editMessage);

      Button submit = new Button(ctx);
      submit.setText("Send");
      submit.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            ((MainActivity)getActivity()).getService();
            // Argument order is message first, then address. The boolean result is only logged and
            // nothing is shown on screen.
            boolean result = IVService.getInstavoipMgr().sendChatMessage(editMessage.getText().toString(), editAddress.getText().toString());

            AppLog.d(TAG, "Debug send message returned: " + result);
          } catch (IVServiceNotConnectedException e) {
            AppLog.e(TAG, "Error sending debug chat message", e);
          }
        }
      });
      ll.addView(submit);
    } else if (option.compareTo(Option_ViewSavedAccountsAsJson) == 0) {
      List<AccountNames> accountNamesList = new ArrayList<>();
      // The empty list made above is replaced at once by the database result.
      accountNamesList = DatabaseManager.getInstance().getItems(AccountNames.class);

      for(AccountNames acctName : accountNamesList) {
        String jsonString = "";
        try {
          // Each AccountNames id is used to load the full Account, which Gson serializes; a
          // SQLException appends a blank line for that entry.
          Account acct = DatabaseManager.getInstance().getAccount(acctName.get_id());
          Gson gson = new Gson();
          jsonString = gson.toJson(acct);
        } catch (SQLException e) {
          e.printStackTrace();
        }
        tv.append(jsonString + "\n");
      }
    } else if (option.compareTo(Option_Custom_Audio_Settings) == 0) {
      // Starts from the saved custom properties, and falls back to the engine defaults for this
      // device when none are saved.
      DeviceProperties dp = AndroidSoftphone.getCustomDeviceProperties();

      /* show defaults for the current device */
      if (dp == null) {
        dp = InstavoipManager.getDefaults();
      }

      /* load custom device properties layout */
      debugView = inflater.inflate(R.layout.debug_custom_device_properties, container, false);

      // These lookups go into the newly inflated custom-properties layout. That layout replaces
      // the one inflated at the top, so tv and the other fields still point into the discarded
      // view.
      final Spinner audioSourceSpinner = (Spinner)debugView.findViewById(R.id.debug_custom_audio_source);
      final Spinner streamTypeSpinner = (Spinner)debugView.findViewById(R.id.debug_custom_audio_stream_type);
      final Spinner audioDriverSpinner = (Spinner)debugView.findViewById(R.id.debug_custom_audio_driver);
      final Spinner samplingRateSpinner = (Spinner)debugView.findViewById(R.id.debug_custom_audio_sampling_rate);
      final Spinner echoCancellerSpinner = (Spinner)debugView.findViewById(R.id.debug_custom_audio_echo_canceller);
      final EditText rxAudioGainEditText = (EditText)debugView.findViewById(R.id.debug_custom_audio_rx_audio_gain);
      final EditText txAudioGainEditText = (EditText)debugView.findViewById(R.id.debug_custom_audio_tx_audio_gain);
      Button buttonSave = (Button)debugView.findViewById(R.id.debug_custom_button_save);
      Button buttonRemove = (Button)debugView.findViewById(R.id.debug_custom_button_remove);

      // Spinner entries are the display strings from the DevicePropertiesTyped converters.
      // DeviceProperties stores those same strings, so a saved value is restored by text match,
      // and its array index equals its spinner position.
      String[] audioSourceSpinnerArray = new String[] {DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.DEFAULT),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.MIC),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.VOICE_CALL),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.CAMCORDER),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION),
              DevicePropertiesTyped.convertAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)};
      ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
              android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(audioSourceSpinnerArray)));
      spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      audioSourceSpinner.setAdapter(spinnerAdapter);

      String[] streamTypeSpinnerArray = new String[] {DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_VOICE_CALL),
              DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_SYSTEM),
              DevicePropertiesTyped.convertStreamType(AudioManager.STREAM_MUSIC)};
      ArrayAdapter<String> streamTypeSpinnerAdapter = new ArrayAdapter<>(getActivity(),
              android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(streamTypeSpinnerArray)));
      streamTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      streamTypeSpinner.setAdapter(streamTypeSpinnerAdapter);

      String[] audioDriverSpinnerArray = new String[] {DevicePropertiesTyped.convertDriver(0),
              DevicePropertiesTyped.convertDriver(1)};
      ArrayAdapter<String> audioDriverSpinnerAdapter = new ArrayAdapter<>(getActivity(),
              android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(audioDriverSpinnerArray)));
      audioDriverSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      audioDriverSpinner.setAdapter(audioDriverSpinnerAdapter);

      String[] samplingRateSpinnerArray = new String[] {DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.NARROWBAND_8_KHZ),
              DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.WIDEBAND_16_KHZ),
              DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.ULTRA_WIDEBAND_32_KHZ),
              DevicePropertiesTyped.convertSamplingRate(VoiceEngine.SamplingRate.CD_AUDIO_48_KHZ)};
      ArrayAdapter<String> samplingRateSpinnerAdapter = new ArrayAdapter<>(getActivity(),
              android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(samplingRateSpinnerArray)));
      samplingRateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      samplingRateSpinner.setAdapter(samplingRateSpinnerAdapter);

      String[] echoCancellerSpinnerArray = new String[] {DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.NONE),
              DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.AEC),
              DevicePropertiesTyped.convertEchoCanceller(AudioChannel.EchoCanceller.LEC)};
      ArrayAdapter<String> echoCancellerSpinnerAdapter = new ArrayAdapter<>(getActivity(),
              android.R.layout.simple_spinner_item, new ArrayList<String>(Arrays.asList(echoCancellerSpinnerArray)));
      echoCancellerSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      echoCancellerSpinner.setAdapter(echoCancellerSpinnerAdapter);

      // Only false when getDefaults also returned null; the gains then start at "0" and each
      // spinner stays on its first entry.
      if (dp != null) {
        // A stored string that matches no entry falls back to index 0. For example, a stream type
        // equal to the STREAM_MUSIC string selects position 2.
        audioSourceSpinner.setSelection(getOrdinalPositionForString(audioSourceSpinnerArray, dp.audioSource));
        streamTypeSpinner.setSelection(getOrdinalPositionForString(streamTypeSpinnerArray, dp.streamType));
        audioDriverSpinner.setSelection(getOrdinalPositionForString(audioDriverSpinnerArray, dp.driver));
        samplingRateSpinner.setSelection(getOrdinalPositionForString(samplingRateSpinnerArray, dp.samplingRate));
        echoCancellerSpinner.setSelection(getOrdinalPositionForString(echoCancellerSpinnerArray, dp.echoCanceller));
        rxAudioGainEditText.setText(dp.rxAudioGain);
        txAudioGainEditText.setText(dp.txAudioGain);
      } else {
        rxAudioGainEditText.setText("0");
        txAudioGainEditText.setText("0");
      }

      buttonSave.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Builds a fresh object from the current widget state. The gains are stored as raw text
          // without a numeric check, and the spinner values are the display strings.
          DeviceProperties dp = new DeviceProperties();
          dp.driver = (String)audioDriverSpinner.getSelectedItem();
          dp.audioSource = (String)audioSourceSpinner.getSelectedItem();
          dp.echoCanceller = (String)echoCancellerSpinner.getSelectedItem();
          dp.samplingRate = (String)samplingRateSpinner.getSelectedItem();
          dp.rxAudioGain = rxAudioGainEditText.getText().toString();
          dp.streamType = (String)streamTypeSpinner.getSelectedItem();
          dp.txAudioGain = txAudioGainEditText.getText().toString();

          // Persists the override through the activity; Remove below clears it, after which the
          // defaults apply again.
          AndroidSoftphone.saveCustomDeviceProperties(dp, getActivity());
        }
      });

      buttonRemove.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          AndroidSoftphone.clearCustomDeviceProperties(getActivity());
        }
      });

    } else if (option.compareTo(Option_SetAutoAnswer) == 0) {
      // The flag is static, so it is flipped only once per screen, not when the view is recreated.
      if (!getArguments().getBoolean(KeyAutoAnswerToggled)) {
        // Flips the static flag once, and the arguments record that the flip happened for this
        // fragment instance.
        AndroidSoftphone.mAutoAnswerDebugOption = !AndroidSoftphone.mAutoAnswerDebugOption;
        getArguments().putBoolean(KeyAutoAnswerToggled, true);
      }

      // Shows the current value even when this pass did not flip it.
      tv.setText("Auto answer set to: " + AndroidSoftphone.mAutoAnswerDebugOption);
    } else if (option.compareTo(Option_SaveAccountData) == 0) {
    } else if (option.compareTo(Option_LoadAccountData) == 0) {
    } else if (option.compareTo(OptionDisableDebug) == 0) {
      /* raise event to activity to turn ui back off */
      EventBus.getDefault().post(new ActivityDebugOptionsUIEvent());
    }

    // For the custom audio option this is the second inflated layout, not the one whose views were
    // looked up at the top.
    return debugView;
  }

  /**
   * Linear scan for the first exact match; returns 0 when none is found, so the spinner falls back
   * to its first entry.
   */
  private static int getOrdinalPositionForString(String[] array, String searchStr) {
    for (int i = 0; i < array.length; i++) {
      if (array[i].compareTo(searchStr) == 0) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Appends a button to debugLayout, which onCreateView must set first, and needs an attached
   * activity for the button's context.
   */
  public void addButtonOption(String option) {
    Button button1 = new Button(getActivity());
    button1.setText(option);
    button1.setLayoutParams(mLayoutParams);
    button1.setPadding(10, 10, 10, 0);
    // The tag is the only link between the button and its command; onClick reads it as the option
    // label.
    button1.setTag(option);
    button1.setOnClickListener(this);
    debugLayout.addView(button1);
  }

  @Override
  public void onClick(View v) {
    String tag = (String) v.getTag();
    // Replaces this fragment in its own container with a new instance for the chosen label. It is
    // added to the back stack so Back returns to the menu, which onCreateView rebuilds from
    // scratch.
    getFragmentManager().beginTransaction().replace(getId(), newInstance(tag)).addToBackStack(null).commit();
  }

  /**
   * Reads the device log and keeps only the last N lines, where N is the count given to execute.
   */
  private class LogcatAsyncTask extends AsyncTask<Integer, Void, String> {
    protected String doInBackground(Integer... count) {
      String bReturn = "";

      // A detached fragment gets an empty result, and onPostExecute checks again before touching
      // the view.
      if (getActivity() == null) {
        return bReturn;
      }
      // doInBackground runs off the main thread, so the progress text must be posted to the UI
      // thread.
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          tv.setText("Running logcat...");
        }
      });

      try {
        // The -d flag dumps the current buffer and exits, which lets the read loop below reach end
        // of stream.
        Process process = Runtime.getRuntime().exec("logcat -d");
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder log = new StringBuilder();
        // Sliding window of at most N lines. With a count of 3 and input a, b, c, d, e, adding d
        // makes the size 4, so a is dropped; the result is c, d, e.
        LinkedList<String> ll = new LinkedList<String>();
        String line = "";
        try {
          while ((line = bufferedReader.readLine()) != null) {
            ll.addLast(line);
            if (ll.size() > count[0]) {
              ll.removeFirst();
            }
          }
        } finally {
          // Closes the reader and destroys the process even if reading throws.
          bufferedReader.close();
          process.destroy();
        }

        StringBuilder sb = new StringBuilder();
        for(String s : ll) {
          sb.append(s);
          sb.append("\n");
        }

        // Any IOException skips this assignment, so the result is an empty string that blanks the
        // text view.
        bReturn = sb.toString();
      } catch (IOException e) {
      }

      return bReturn;
    } // doInBackground

    /**
     * Already runs on the UI thread, so runOnUiThread runs the block immediately.
     */
    protected void onPostExecute(final String result) {
      if (getActivity() == null) {
        return;
      }

      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          tv.setText(result);

          // Posting delays the scroll until the new text has been laid out; scrolling at once
          // would use the old content height.
          mScrollView.post(new Runnable() {
            @Override
            public void run() {
              mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
          });
        }
      });
    } // onPostExecute

  } // class LogcatAsyncTask

  /**
   * Each instance gathers its report in its own builder, and every run of this option creates a
   * new task.
   */
  private class CheckConnectionsAsyncTask extends AsyncTask<String, Void, Boolean> {
    StringBuilder sb = new StringBuilder();

    /**
     * Opens a TCP connection with a 5000 ms timeout and returns true only if it succeeds; any
     * IOException gives false.
     */
    public boolean tryAddress(String ip, Integer port) {
      boolean bReturn = false;

      try {
        Socket sock = new Socket();
        SocketAddress socketAddr = new InetSocketAddress(ip, port);
        sock.connect(socketAddr, 5000);
        sock.close();
        bReturn = true;
      } catch (IOException t) {
      }

      return bReturn;
    }

    /**
     * Checks each enabled account's server with a name lookup and a reachability probe, adding one
     * line per account to sb.
     */
    protected Boolean doInBackground(String... log) {
      boolean bReturn = false;

      try {
        List<Account> accountList = DatabaseManager.getInstance().getItems(Account.class);

        // An IOException from any account ends the whole loop. Accounts
        // after that point get no line, and the text gathered so far is still shown.
        for (Account account : accountList) {
          // Disabled accounts are skipped and get no line, so a device with no enabled accounts
          // shows empty text.
          if (account.isAccountEnabled()) {
            try {
              // Each probe may wait up to 5000 ms, so the total wait grows with the number of
              // unreachable enabled accounts.
              bReturn = (InetAddress.getByName(account.getDomainName()).isReachable(5000));
            } catch (UnknownHostException e) {
              e.printStackTrace();
              bReturn = false;
            }

            // Produces, for example, "Server [sip.example.org] for account [Work] is NOT
            // reachable."
            sb.append("Server [" + account.getDomainName() + "] for account [" + account.getAccountLabel() + "] is " + (bReturn ? "" : "NOT ") + "reachable.");
            sb.append("\n");
          }
        }
      } catch (UnknownHostException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // Holds only the outcome for the last enabled account checked; onPostExecute ignores it and
      // shows the report text.
      return bReturn;
    } // doInBackground

    /**
     * Shows whatever sb collected, including partial text if the loop stopped early.
     */
    protected void onPostExecute(Boolean result) {
      if (getActivity() == null) {
        return;
      }

      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          tv.setText(sb.toString());
        }
      });
    } // onPostExecute
  } // class CheckConnectionsAsyncTask

} // class DebugFragment
