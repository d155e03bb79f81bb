/*
 * Supplies PullToRefreshBase with a plain ListView and adds a last-row signal. The scroll listener
 * records on each onScroll whether the last adapter row is on screen. When scrolling later comes
 * to rest (SCROLL_STATE_IDLE) with that flag set, the registered OnLastItemVisibleListener is
 * called. The flag is the state shared by the two callbacks, so the call reflects the last
 * position seen before the list stopped.
 */
package com.android.widgets.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-to-refresh around a ListView. When a scroll comes to rest with the last row on screen, the
 * OnLastItemVisibleListener is told (to load the next page).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private boolean mLastItemVisible;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
                    mOnLastItemVisibleListener.onLastItemVisible();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list never counts as showing its last row; e.g. first 7, visible 3 and
                // total 10 give 10 >= 10, so true.
                mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
            }
        });
        return listView;
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }
}
