/*
 * Builds the three-tab screen by inflating a TabLayout and a paging CustomViewPager, wiring them
 * to each other and adding one icon tab per page. Swiping fires onPageSelected, which reloads the
 * toolbar spinner for that page and selects the matching tab. Tapping a tab sets the pager's
 * current item, which runs the same page callback. The pager, tab layout and menu are static, so
 * the listeners reach them through the class rather than the instance. setupToolbarSpinner needs
 * the host activity to contain R.id.toolbar and R.id.nav_spinner.
 */
package com.lanralin.snapmobileandroid.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.utilities.adapters.TabFragmentAdapter;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomViewPager;

public class TabFragment extends Fragment {
    private static final String TAG = "TabFragment";

    private int[] imageResId = {
            R.drawable.tab_contact,
            R.drawable.tab_call_history,
            R.drawable.tab_voicemail
    };

    /**
     * Static and reassigned in every onCreateView, so it holds the pager from the latest created
     * view.
     */
    public static CustomViewPager viewPager;
    public static TabLayout tabLayout;

    /**
     * Not assigned in this class; each use here checks it for null first.
     */
    public static Menu menu;

    Spinner actions;

    public enum State {
        START,
        LOADING,
        DATA
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's XML layout params are not resolved against a
        // container.
        View x = inflater.inflate(R.layout.tab_layout, null);
        tabLayout = (TabLayout) x.findViewById(R.id.tabs);
        viewPager = (CustomViewPager) x.findViewById(R.id.viewpager);

        // The selected-tab indicator is black when SNAPApplication.UseBlackWithColor accepts it
        // for the primary color, and white otherwise.
        int color = getActivity().getResources().getColor(R.color.primary);
        if(SNAPApplication.UseBlackWithColor(color)){
            tabLayout.setSelectedTabIndicatorColor(Color.BLACK);
        }else{
            tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        }

        /**
         *Set an adapter for the View Pager
         */
        viewPager.setOffscreenPageLimit(3);
        // The pages are fragments nested in this one, hence the child fragment manager; with the
        // offscreen limit of 3 and only three pages, each page stays alive once created.
        viewPager.setAdapter(new TabFragmentAdapter(getChildFragmentManager()));
        // Clearing first leaves this listener as the only one on the pager.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Paging is switched back on whenever a page is selected, undoing any earlier
                // setPagingEnabled(false).
                viewPager.setPagingEnabled(true);
                Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

                // Positions follow the tab order contact, voicemail, call history, so position 1
                // loads the voicemail entries; any other position keeps the current spinner.
                switch (position) {
                    case 0:
                        setupToolbarSpinner(toolbar, R.array.contact_array);
                        break;
                    case 1:
                        setupToolbarSpinner(toolbar, R.array.voicemail_array);
                        break;
                    case 2:
                        setupToolbarSpinner(toolbar, R.array.call_history_array);
                        break;
                    default:
                        break;
                }

                //Get the tabLayout and sync it to the position
                TabFragment.tabLayout.getTabAt(position).select();

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The indicator follows the drag fraction; position 0 with offset 0.5 puts it
                // halfway between the first and second tabs.
                tabLayout.setScrollPosition(position, positionOffset, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });


        /**
         * Add Tabs to the TabLayout
         */
        tabLayout.removeAllTabs();
        // Tabs are added in the same order as the pager pages so that a tab's index equals its
        // page index; icons come from theme attributes so they follow the active theme.
        tabLayout.addTab(tabLayout.newTab().setIcon(SNAPApplication.getDrawableForThemedAttribute(R.attr.tab_contact, getActivity())));
        tabLayout.addTab(tabLayout.newTab().setIcon(SNAPApplication.getDrawableForThemedAttribute(R.attr.tab_voicemail, getActivity())));
        tabLayout.addTab(tabLayout.newTab().setIcon(SNAPApplication.getDrawableForThemedAttribute(R.attr.tab_call_history, getActivity())));

        /**
         * Set a Listener for TabSelection
         */
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Setting the pager item here fires onPageSelected, whose own select() then lands on
            // the already selected tab and reaches the empty onTabReselected.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (TabFragment.menu != null && TabFragment.menu.findItem(R.id.action_bar_search) != null) {
                    TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
                }

                //On tab selected show the matching page
                viewPager.setCurrentItem(tab.getPosition());

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        // The first page is contacts, so the spinner starts with the contact entries before any
        // page callback has fired.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        setupToolbarSpinner(toolbar, R.array.contact_array);

        return x;
    }

    /**
     * Collapses any open search action view, then replaces the spinner's adapter with one built
     * from the given string array.
     */
    public void setupToolbarSpinner(Toolbar toolbar, int arrayResId){

        if (TabFragment.menu != null && TabFragment.menu.findItem(R.id.action_bar_search) != null) {
            TabFragment.menu.findItem(R.id.action_bar_search).collapseActionView();
        }

        /** settings for spinner toolbar within Tab */
        actions = (Spinner)getActivity().findViewById(R.id.nav_spinner);

        //Create adapter for the spinner; the last array entry is hidden and shown as the title of the first item
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_toolbar, getResources().getStringArray(arrayResId)) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // getItem(getCount()) still works because the base adapter's list keeps the hidden
                // last entry.
                View v = super.getView(position, convertView, parent);
                if (position == 0) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText(getItem(getCount()));
                }
                return v;
            }

            // With a four-entry array this returns 3, so the list shows indices 0 to 2 and the
            // closed spinner shows index 3 as its label; an empty array stays at 0.
            @Override
            public int getCount() {
                int count = super.getCount();
                return count != 0 ? count - 1 : count;
            }

        };

        // getDropDownView is not overridden, so the open list shows the real text of entry 0
        // rather than the title.
        dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        actions.setAdapter(dataAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the item for the activity or other fragments to handle.
        return false;
    }

}
