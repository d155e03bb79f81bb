/*
 * Adds a stretchable header and a load-more footer to a ListView and drives both from
 * onTouchEvent. While the first row is visible, downward moves grow the header by finger travel
 * divided by 1.8 instead of scrolling; on release the header either holds at mThreshold and starts
 * onRefresh, or collapses to zero. Upward travel past the last row adds up in mPullUp and, beyond
 * the threshold, starts onLoadMore, as a footer tap does. mRefreshing and mLoading block repeated
 * starts until stopRefresh or stopLoadMore clear them.
 */
package com.android.widgets.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-to-refresh and load-more. Its own header row (list position 0) grows as the
 * list is pulled down at its top; released past 60dp it stays, and IXListViewListener.onRefresh
 * runs until stopRefresh. Its footer row, shown while pull-load is enabled, runs onLoadMore when
 * tapped or when the list is pulled up past its end, until stopLoadMore.
 */
public class XListView extends ListView {
    /**
     * Both text views sit inside wrapper LinearLayouts; the header's size is driven through its
     * layout params' height.
     */
    private final TextView mHeader, mFooter;
    private final int mThreshold;
    private boolean mPullRefresh = true, mPullLoad, mRefreshing, mLoading;
    private IXListViewListener mListener;
    /**
     * mLastY of -1 marks that no gesture is being tracked; mPullUp is the upward travel while the
     * last row is visible, summed over the current gesture.
     */
    private float mLastY = -1, mPullUp;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The threshold is 60dp in px; e.g. at density 2 it is 120px, and the footer's minimum
        // height two thirds of it, 80px.
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setTextColor(0xff999999);
        LinearLayout header = new LinearLayout(context);
        // Height 0 keeps the header row collapsed until a pull sets it, while the wrapper stays in
        // the list as position 0; it is added as not selectable.
        header.addView(mHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(header, null, false);

        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setTextColor(0xff999999);
        mFooter.setMinHeight(mThreshold * 2 / 3);
        mFooter.setText("查看更多");
        mFooter.setVisibility(GONE);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        LinearLayout footer = new LinearLayout(context);
        footer.addView(mFooter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The footer row is added as not selectable; its taps reach only mFooter's own click
        // listener.
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        // startLoadMore also checks mPullLoad, so disabling it stops both the footer tap and the
        // pull-up from loading.
        mFooter.setVisibility(enable ? VISIBLE : GONE);
    }

    public void stopRefresh() {
        mRefreshing = false;
        setHeader(0, "");
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooter.setText("查看更多");
    }

    private int headerHeight() {
        return mHeader.getLayoutParams().height;
    }

    private void setHeader(int height, String text) {
        mHeader.getLayoutParams().height = height;
        mHeader.setText(text);
        mHeader.requestLayout();
    }

    private void startLoadMore() {
        // Repeated taps or pulls while a load is running do nothing until stopLoadMore clears
        // mLoading.
        if (!mPullLoad || mLoading) return;
        mLoading = true;
        mFooter.setText("正在加载...");
        if (mListener != null) mListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The list may see a gesture first at a MOVE (when it takes it over from a row).
        if (mLastY == -1) {
            mLastY = ev.getRawY();
            mPullUp = 0;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes the move only at the list's top and either when it is already
                // open or when the finger goes down, so moving up first shrinks an open header
                // before the list scrolls.
                if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && (headerHeight() > 0 || dy > 0)) {
                    // e.g. header 0 and a 90px downward move give 50px; once the height reaches
                    // the threshold the label switches to its release text.
                    int height = (int) Math.max(0, headerHeight() + dy / 1.8f);
                    setHeader(height, height >= mThreshold ? "松开刷新" : "下拉刷新");
                    // The list is held at its top while the header grows, and returning true skips
                    // ListView's own scrolling for this move.
                    setSelection(0);
                    return true;
                }
                if (getLastVisiblePosition() == getCount() - 1 && dy < 0) mPullUp -= dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // e.g. at density 2, a header released at 130px holds at 120px and refreshes; one
                // released at 90px collapses to 0.
                if (!mRefreshing && headerHeight() > 0) {
                    if (headerHeight() >= mThreshold) {
                        mRefreshing = true;
                        setHeader(mThreshold, "正在刷新...");
                        if (mListener != null) mListener.onRefresh();
                    } else {
                        setHeader(0, "");
                    }
                }
                if (mPullUp > mThreshold) startLoadMore();
                break;
        }
        // Every event, including the moves handled above for the footer pull, still reaches
        // ListView for scrolling and clicks, except the header-growing moves that returned early.
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
