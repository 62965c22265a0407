package com.lanralin.snapmobileandroid.utilities.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lanralin.snapmobileandroid.fragments.tabs.CallHistoryFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.VoicemailFragment;

/**
 * Pages of TabFragment's pager. The order is 0 contacts, 1 voicemail, 2 call history, the same
 * order TabFragment adds its tabs and switches the toolbar spinner in.
 */
public class TabFragmentAdapter extends FragmentPagerAdapter {

    private static final int PAGE_COUNT = 3;

    public TabFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Called only when the pager has no fragment for the position yet; the pager keeps the
     * fragment it gets and sets its user-visible hint as pages change.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ContactFragment();
            case 1:
                return new VoicemailFragment();
            case 2:
                return new CallHistoryFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

}
