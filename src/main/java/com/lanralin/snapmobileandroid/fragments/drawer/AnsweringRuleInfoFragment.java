package com.lanralin.snapmobileandroid.fragments.drawer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lanralin.instavoip.android.softphone.AndroidSoftphone;
import com.lanralin.instavoip.android.softphone.MainActivityTabbed;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;

import java.text.DateFormatSymbols;

/**
 * Shows one answering rule's details as AnsweringRule holds them: its status, what it does to a
 * call (one row per icon with the forward targets), the weekly times and the specific dates. The
 * rule is the "AnsweringRule Position" entry of AnsweringRule.myAnsweringRules. Read-only.
 */
public class AnsweringRuleInfoFragment extends Fragment {
    public static final String TAG = "AnsweringRuleInfoFragment";

    protected Tracker mTracker;

    private AnsweringRule answeringRule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int position = getArguments().getInt("AnsweringRule Position", -1);
        // The list may have been reloaded since the row was tapped; a missing rule leaves the
        // screen empty.
        if (position >= 0 && position < AnsweringRule.myAnsweringRules.size()) {
            answeringRule = AnsweringRule.myAnsweringRules.get(position);
        }

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();
        Log.i(TAG, "Setting screen name: Answering Rule Info");
        mTracker.setScreenName("Answering Rule Info Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_answering_rule_info, container, false);
        if (answeringRule == null) {
            return view;
        }

        ((MainActivityTabbed) getActivity()).getSupportActionBar().setTitle(answeringRule.getName());

        // Active takes precedence over disabled, as in the rule list.
        ImageView status = (ImageView) view.findViewById(R.id.answering_rule_info_status_image);
        if (answeringRule.isActive) {
            status.setImageResource(R.drawable.ic_ns_rule_active_16dp);
            status.setVisibility(View.VISIBLE);
        } else if (answeringRule.isDisabled) {
            status.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }

        // One row per icon. parameters is indexed by icon slot and holds the forward target (or
        // the sim-ring devices); the sim-ring devices with a delay are kept apart in delayParams.
        LinearLayout actions = (LinearLayout) view.findViewById(R.id.answering_rule_info_actions);
        for (int i = 0; i < answeringRule.numOfIcons; i++) {
            String text = answeringRule.parameters[i] != null ? answeringRule.parameters[i] : "";
            if (answeringRule.icons[i] == R.drawable.ic_ns_rule_simring) {
                text += answeringRule.delayParams;
            }
            actions.addView(makeRow(inflater, actions, answeringRule.icons[i], null, text));
        }

        TextView timeDescription = (TextView) view.findViewById(R.id.answering_rule_info_time_description);
        LinearLayout times = (LinearLayout) view.findViewById(R.id.answering_rule_info_times);
        // timeFrames[0..6] are the server's days 0..6, Sunday first; the names come from the
        // locale (getWeekdays()[1] is Sunday).
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        boolean hasTimeFrames = false;
        for (int day = 0; day < answeringRule.timeFrames.length; day++) {
            String tf = answeringRule.timeFrames[day];
            if (tf != null && !tf.contentEquals("")) {
                hasTimeFrames = true;
                times.addView(makeRow(inflater, times, 0, weekdays[day + 1], tf));
            }
        }
        for (String dates : answeringRule.specificDates) {
            times.addView(makeRow(inflater, times, 0, null, dates));
        }

        // Same wording as the rule list.
        if (answeringRule.specificDates.isEmpty() && !hasTimeFrames) {
            timeDescription.setText(R.string.answering_rules_always);
        } else if (answeringRule.specificDates.isEmpty()) {
            timeDescription.setText(R.string.answering_rules_days_and_times);
        } else if (!hasTimeFrames) {
            timeDescription.setText(R.string.answering_rules_specific_dates);
        } else {
            timeDescription.setText(R.string.answering_rules_days_and_specific_dates);
        }

        return view;
    }

    /**
     * One detail row; a zero icon or a null title hides that view.
     */
    private View makeRow(LayoutInflater inflater, ViewGroup parent, int iconResId, String title, String text) {
        View row = inflater.inflate(R.layout.item_answering_rule_info, parent, false);
        ImageView icon = (ImageView) row.findViewById(R.id.answering_rule_info_item_icon);
        TextView titleView = (TextView) row.findViewById(R.id.answering_rule_info_item_title);
        TextView textView = (TextView) row.findViewById(R.id.answering_rule_info_item_text);
        if (iconResId != 0) {
            icon.setImageResource(iconResId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        textView.setText(text);
        return row;
    }
}
