package com.garnelio.call;

import android.os.Bundle;

import com.lanralin.instavoip.android.softphone.call.IncomingFragmentBase;

public class IncomingFragment extends IncomingFragmentBase {

    private static final String TAG = "IncomingFragment";

    /**
     * @param lineID           SIP Phone LineID
     * @param showSwitchButton whether the switch button is shown
     * @return new IncomingFragment with the given arguments
     */
    public static IncomingFragment newInstance(int lineID, boolean showSwitchButton) {
        IncomingFragment fragment = new IncomingFragment();
        Bundle bundle = new Bundle();
        // Fragments are recreated with the empty constructor, so these values must travel as
        // arguments. setArguments must run before the fragment is added.
        bundle.putInt("IncomingFragment_KeyLineID", lineID);
        // Both fragments store this flag under the same "OutgoingFragment_" key.
        bundle.putBoolean("OutgoingFragment_KeySwitchButton", showSwitchButton);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
