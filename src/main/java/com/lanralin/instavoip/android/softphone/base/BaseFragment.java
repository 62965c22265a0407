package com.lanralin.instavoip.android.softphone.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's plain fragments, hosted by the support FragmentManager.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
    }
}
