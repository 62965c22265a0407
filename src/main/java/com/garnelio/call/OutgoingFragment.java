package com.garnelio.call;

import android.os.Bundle;

import com.lanralin.instavoip.android.softphone.call.OutgoingFragmentBase;

public class OutgoingFragment extends OutgoingFragmentBase {

    private static final String TAG = "OutgoingFragment";

    /**
     * @param lineID           SIP Phone LineID
     * @param showSwitchButton whether the switch button is shown
     * @return new OutgoingFragment with the given arguments
     */
    public static OutgoingFragment newInstance(int lineID, boolean showSwitchButton) {
        OutgoingFragment fragment = new OutgoingFragment();
        Bundle bundle = new Bundle();
        // Arguments persist across recreation, unlike constructor fields. setArguments must run
        // before the fragment is added.
        bundle.putInt("OutgoingFragment_KeyLineID", lineID);
        bundle.putBoolean("OutgoingFragment_KeySwitchButton", showSwitchButton);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
