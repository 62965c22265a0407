/*
 * Shows the app version and the voice SDK version, and links to bug reporting and to the
 * open-source notices. onCreate reports a screen view to the analytics tracker. onCreateView fills
 * in both version labels and wires the two clickable rows. The host activity must be a
 * MainActivityTabbed for the bug-report row to work.
 */
package com.lanralin.snapmobileandroid.fragments.drawer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.instavoip.android.softphone.settings.AboutOpenSource;
import com.lanralin.snapmobileandroid.R;
import com.minovex.instavoip.InstaVoIP;

public class AboutFragment extends Fragment {
    public static final String TAG = "AboutFragment";

    protected Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The tracker comes from the static softphone instance, which has to exist before this
        // fragment is created.
        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: About");
        mTracker.setScreenName("About Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        TextView textVersion = (TextView) view.findViewById(R.id.fragment_about_version);
        TextView textVoiceVersion = (TextView) view.findViewById(R.id.fragment_about_voice_version);
        String version = null;
        String voiceSDKVersion = null;

        try {
            // If this lookup throws, the SDK version call below is skipped too, so both labels
            // keep their layout text.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            voiceSDKVersion = InstaVoIP.instance().version();

            // A trailing "_beta" marker is cut off; for example, "2.1_beta" becomes "2.1".
            if(voiceSDKVersion.endsWith("_beta")) {
                voiceSDKVersion = voiceSDKVersion.substring(0, voiceSDKVersion.length() - "_beta".length());
            }

        } catch (PackageManager.NameNotFoundException nnfe) {
            nnfe.printStackTrace();
        }

        // Each label reads "<localized prefix>: <value>" and is set only when its value was found.
        if(version != null){
            String versionNumberString = getString(R.string.version) + ": " + version;
            textVersion.setText(versionNumberString);
        }

        if(voiceSDKVersion != null){
            String voiceVersionText = getString(R.string.voice_version) + ": " + voiceSDKVersion;
            textVoiceVersion.setText(voiceVersionText);
        }

        RelativeLayout submitLayout = (RelativeLayout) view.findViewById(R.id.fragment_about_submit_layout);

        // The click casts the host to MainActivityTabbed; any other host activity would throw
        // ClassCastException here.
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityTabbed) getActivity()).showBugReport();// we want to show the crash/bug report dialog
            }
        });

        view.findViewById(R.id.fragment_about_open_source_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notices open as a separate activity, not as a fragment in this container.
                startActivity(new Intent(getActivity(), AboutOpenSource.class));
            }
        });

        return view;
    }
}
