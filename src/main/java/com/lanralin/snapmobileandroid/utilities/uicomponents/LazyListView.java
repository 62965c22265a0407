/*
 * ListView that asks an EndlessListener for more rows when the user scrolls to the end. Each
 * constructor registers the view as its own scroll listener. onScroll sets the static isLoading
 * flag and calls loadData once the last visible row reaches the item count. notifyDataSetChanged
 * clears that flag so a later scroll to the end can load again. The footer from setLoadingView is
 * the loading indicator, and removeLoadingView detaches it.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class LazyListView extends ListView implements AbsListView.OnScrollListener {

    private boolean atBottom = false;
    private boolean atSecondToBottom = false;
    private boolean isHiding = false;
    private int totalSize = 0;
    private BaseAdapter adapter;
    private EndlessListener listener;
    /**
     * Static, so it is shared by every LazyListView: while one list is loading, no other list
     * starts a load.
     */
    public static boolean isLoading;
    public View footer;
    /**
     * Once dontFetchData clears this, no method here sets it back to true, so loads stay off for
     * this view.
     */
    private boolean fetchData = true;

    public LazyListView(Context context) {
        super(context);
        this.setOnScrollListener(this);
    }

    public LazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnScrollListener(this);
    }

    public LazyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnScrollListener(this);
    }

    public void dontFetchData() {
        fetchData = false;
    }

    /**
     * Perform inflation to make footer i.e. loading view
     * @param layoutRes layout resource of the loading view
     */
    public void setLoadingView(int layoutRes) {
        LayoutInflater inflater = (LayoutInflater) super.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        footer = inflater.inflate(layoutRes, null);
        this.addFooterView(footer);
    }

    /**
     * Remove the loading view i.e. footer when loading is done
     */
    public void removeLoadingView() {
        Log.e("LazyListView", "Removing Loading View. ");
        if (this.getAdapter() != null)
            Log.e("LazyListView", "Non-null adapter! Number of items: " + this.getAdapter().getCount());
        else
            Log.e("LazyListView", "null adapter!");
        this.removeFooterView(footer);
        Log.e("LazyListView", "removed footer view!");
    }

    /**
     * Keeps the adapter so notifyDataSetChanged can forward to it; this overload must be used
     * before that method is called.
     */
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;

    }

    public void setListener(EndlessListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (this.getAdapter() == null)
            return;

        if (this.getAdapter().getCount() == 0)
            return;
        // Example: first visible row 10 and 5 rows shown give lastItem 15; with totalItemCount 15
        // the list is at its end. totalItemCount also counts a footer added by setLoadingView.
        final int lastItem = firstVisibleItem + visibleItemCount; // updating last item

        //at the bottom which means total item count is equal to last item
        atBottom = (totalItemCount == lastItem);
        //atSecondToBottom means that exactly one item is left below the visible ones
        atSecondToBottom = (((totalItemCount - 1) == lastItem));

        totalSize = totalItemCount;


        // setListener must have been called before the list can reach its end while fetching is
        // on.
        if (lastItem >= totalItemCount && !isLoading)
        {
            if (fetchData) {
                //load more content
                isLoading = true;
                listener.loadData();
            }
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        view.clearAnimation();

        // isHiding is true while any scroll or fling is in progress and false once scrolling is
        // idle.
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (isHiding) {
                    isHiding = false;
                }
                break;
            default:
                if (!isHiding) {
                    isHiding = true;
                }
                break;
        }
    }


    /**
     * Clears the flag before refreshing, so the scroll callback that follows the refresh can start
     * the next load if the list is still at its end.
     */
    public void notifyDataSetChanged() {
        isLoading = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Endlesslistener to load data when user at last item of listview
     *
     */
    public interface EndlessListener {
        void loadData();
    }

}
