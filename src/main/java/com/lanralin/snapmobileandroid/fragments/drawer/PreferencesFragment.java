/*
 * Builds the settings screen: six switches, each backed by a boolean in the default
 * SharedPreferences, and a row for choosing the default calling method, which is stored as an int.
 * onCreateView first loads every saved value into the views, each with its own default, and only
 * then attaches the listeners, so opening the screen writes nothing. Each listener then saves its
 * key with apply and sends an analytics event whose action is Enabled or Disabled. The
 * calling-method row is shown only when MainActivityTabbed.mobileNumber is set, and its popup
 * stores the chosen type and updates the label. The tracker is set in onCreate, before any view
 * exists, so the listeners can always use it.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.utilities.AppConstants;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.helpers.LocalizationHelper;

public class PreferencesFragment extends Fragment {

    // Constants
    public static final String TAG = "PreferencesFragment";

    /**
     * Kept as fields because the anonymous click and menu listeners below use them after
     * onCreateView has returned.
     */
    RelativeLayout callingType;
    TextView callingTypeText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Settings");
        mTracker.setScreenName("Settings Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the host activity is not a MainActivityTabbed or has no action bar, the exception is
        // printed and the settings view is still built.
        try {
            ((MainActivityTabbed) getActivity()).checkMobile();
            ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(getActivity().getString(R.string.title_settings));
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = inflater.inflate(R.layout.fragment_preferences, container, false);
        // Read once here to fill in the switches; each listener fetches the preferences again when
        // it runs.
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final SwitchCompat acraBox = (SwitchCompat) view.findViewById(R.id.acra_checkbox);
        SwitchCompat vibrationBox = (SwitchCompat) view.findViewById(R.id.vibration_checkbox);
        SwitchCompat geolocationBox = (SwitchCompat) view.findViewById(R.id.geolocation_checkbox);
        SwitchCompat echoBox = (SwitchCompat) view.findViewById(R.id.echocancellation_checkbox);
        SwitchCompat autodimBox = (SwitchCompat) view.findViewById(R.id.autodim_checkbox);
        SwitchCompat autostartBox = (SwitchCompat) view.findViewById(R.id.autostart_checkbox);
        // Change text for autostart to have app name
        TextView autostartText = (TextView) view.findViewById(R.id.autostart_text);
        Resources res = getResources();
        // The string resource is a format pattern whose placeholder is filled with the app name.
        String autostartFormattedText = String.format(
                res.getString(R.string.pref_enable_autostart), res.getString(R.string.app_name));
        autostartText.setText(autostartFormattedText);
        // The auto-dim row and its divider are made visible only on Lollipop (API 21) and later;
        // on older versions they keep whatever visibility the layout gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.findViewById(R.id.autodim_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.autodim_line).setVisibility(View.VISIBLE);
        }
        // Each switch shows its saved value, or its default when the key has never been written:
        // crash reporting, vibration, auto-dim and autostart default to on, and geolocation and
        // echo cancellation default to off.
        acraBox.setChecked(SP.getBoolean("acra.enable", true));
        vibrationBox.setChecked(SP.getBoolean("vibration.enable", true));
        geolocationBox.setChecked(SP.getBoolean("geolocation.enable", false));
        echoBox.setChecked(SP.getBoolean("echocancellation.enable", false));
        autodimBox.setChecked(SP.getBoolean("autodim.enable", true));
        autostartBox.setChecked(SP.getBoolean("autostart.enable", true));

        // Listeners are attached only after setChecked above, so loading the saved values neither
        // writes preferences nor sends analytics events.
        acraBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // apply writes asynchronously and does not report failure, so the switch state and
                // the stored value are assumed to match.
                SP.edit().putBoolean("acra.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Auto Bug Reporting")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }
        });
        vibrationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SP.edit().putBoolean("vibration.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Vibration")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }
        });
        geolocationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SP.edit().putBoolean("geolocation.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Geolocation Formatting")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
                // After the geolocation flag is saved, the country-code setup runs again so it can
                // take the new value into account.
                LocalizationHelper.setupCountryCode(getActivity());
            }
        });
        autodimBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SP.edit().putBoolean("autodim.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Dim Screen")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }
        });
        echoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SP.edit().putBoolean("echocancellation.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Echo Cancelling")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }
        });
        autostartBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SP.edit().putBoolean("autostart.enable", isChecked).apply();
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Auto Start")
                        .setAction(isChecked ? "Enabled" : "Disabled")
                        .build());
            }
        });

        callingType = (RelativeLayout) view.findViewById(R.id.fragment_preferences_default_calling_method_layout);
        callingTypeText = (TextView) view.findViewById(R.id.fragment_preferences_selected_calling_method);
        // Without a known mobile number the number row, the calling-method row and the
        // selected-method label are all hidden, so the calling type can be changed only when a
        // number exists.
        if (MainActivityTabbed.mobileNumber != null) {
            ((TextView) view.findViewById(R.id.fragment_preferences_mobile_number)).setText(FormatPhoneNumber.format(MainActivityTabbed.mobileNumber));
        } else {
            view.findViewById(R.id.fragment_preferences_mobile_number_layout).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_preferences_mobile_number_line).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_preferences_default_calling_method_layout).setVisibility(View.GONE);
            view.findViewById(R.id.fragment_preferences_selected_calling_method).setVisibility(View.GONE);
        }

        // The calling type defaults to CALL_TYPE_SIP, which is shown under the app's own name; for
        // example, a stored CALL_TYPE_CELL shows the phone label.
        switch (SP.getInt("calltype.enable", AppConstants.CALL_TYPE_SIP)){
            case AppConstants.CALL_TYPE_SIP:
                callingTypeText.setText(getString(R.string.app_name));
                break;
            case AppConstants.CALL_TYPE_CELL:
                callingTypeText.setText(getString(R.string.call_type_phone));
                break;
            case AppConstants.CALL_TYPE_PROMPT:
                callingTypeText.setText(getString(R.string.call_type_ask));
                break;
            // A stored value that matches none of the three types leaves the label as the layout
            // set it.
            default:
                break;
        }

        // Set on click for the RelativeLayout
        callingType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open popup menu on click
                PopupMenu popup = new PopupMenu(getActivity(), callingType);

                popup.getMenuInflater().inflate(R.menu.calling_type_menu, popup.getMenu());
                // Sets each icon's alpha to 222 on the 0–255 scale; this fails if any item in
                // calling_type_menu has no icon.
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    popup.getMenu().getItem(i).getIcon().setAlpha(222);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The choice is found by comparing the item's title with the localized
                        // strings, so the menu titles must use the same string resources.
                        String callType = item.getTitle().toString();
                        if (callType.equals(getString(R.string.call_type_phone))) {
                            SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_CELL).apply();
                            callingTypeText.setText(getString(R.string.call_type_phone));
                        } else if (callType.equals(getString(R.string.call_type_ask))) {
                            SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_PROMPT).apply();
                            callingTypeText.setText(getString(R.string.call_type_ask));
                        } else {
                            // Any title other than the phone or ask strings falls through to SIP,
                            // so an unknown item still stores a valid type.
                            SP.edit().putInt("calltype.enable", AppConstants.CALL_TYPE_SIP).apply();
                            callingTypeText.setText(getString(R.string.app_name));
                        }

                        // Returning true marks the click as handled.
                        return true;
                    }
                });

                // Show the popup with its icons
                MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), callingType);
                // The popup's menu is shown through MenuPopupHelper, anchored to the row, with
                // icons forced on.
                menuHelper.setForceShowIcon(true);
                menuHelper.show();
            }
        });

        // All switches and the calling-method row are wired before the view is returned.
        return view;
    }

    /**
     * [START Analytics Tracker]
     */
    protected Tracker mTracker;
    /**
     * [END Analytics Tracker]
     */
}
