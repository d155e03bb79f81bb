/*
 * Lays out a header above the subclass's view in a vertical LinearLayout. Touch interception takes
 * over a downward drag only while the view cannot scroll further up; onTouchEvent then grows the
 * header to half the drag distance. Releasing at or past the full header height calls
 * setRefreshing, and anything less collapses the header. mRefreshing blocks new pulls and repeated
 * listener calls until onRefreshComplete.
 */
package com.android.widgets.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A refreshable view (made by the subclass) under a header that a pull shows. Pulling down while
 * the view is scrolled to its top, past the header's full height, and letting go starts a refresh:
 * the header stays, saying so, and the OnRefreshListener is called; onRefreshComplete hides it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private final TextView mHeader;
    private final T mRefreshableView;
    private final int mTouchSlop, mHeaderHeight;
    private float mDownY;
    private boolean mPulling, mRefreshing;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // A drag must pass this distance before it counts as a pull.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 50dp in pixels: the size that triggers a refresh and the height the header keeps while
        // refreshing.
        mHeaderHeight = (int) (50 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(0xff999999);
        // Starts at height 0, hidden.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        mRefreshableView = createRefreshableView(context, attrs);
        // Weight 1 lets the view fill the space the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows the refreshing header and calls the listener, unless a refresh is already running.
     */
    public void setRefreshing(boolean doScroll) {
        if (mRefreshing) return;
        mRefreshing = true;
        setHeader(mHeaderHeight, "正在刷新...");
        // The listener is called right away on the UI thread. The header stays until
        // onRefreshComplete is called.
        if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(this);
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        setHeader(0, "");
    }

    private void setHeader(int height, String text) {
        // Changes the existing layout params in place; requestLayout applies the new height.
        mHeader.getLayoutParams().height = height;
        mHeader.setText(text);
        mHeader.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            // Each gesture starts out not pulling.
            mPulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing
                && ev.getY() - mDownY > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
            // Once true, the rest of the gesture goes to onTouchEvent instead of the child.
            mPulling = true;
        }
        // Returns false for a drag upward, a small move, a child not at its top, or a running
        // refresh, so the child keeps those touches.
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches that were not taken over as a pull are left unhandled.
        if (!mPulling) return false;
        // The header grows at half the finger's speed. At density 2 the threshold is 100px, so the
        // finger must travel 200px. An upward drag clamps to 0.
        int height = (int) Math.max(0, (ev.getY() - mDownY) / 2);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The header text switches once the height reaches the threshold.
                setHeader(height, height >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulling = false;
                // Only an up at or past the threshold refreshes. A cancel always collapses the
                // header.
                if (ev.getAction() == MotionEvent.ACTION_UP && height >= mHeaderHeight) setRefreshing(true);
                else setHeader(0, "");
                break;
        }
        return true;
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnLastItemVisibleListener {
        void onLastItemVisible();
    }
}
