package com.android.widgets.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.android.widgets.wheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker wheel: VISIBLE_ITEMS rows of the adapter around the current item, which sits
 * in the middle between two lines. Drag or fling to turn it; each item that reaches the middle
 * becomes current and is reported to the changing listeners. A tap reports the tapped item to the
 * clicking listeners.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private AbstractWheelTextAdapter mAdapter;
    private boolean mCyclic;
    private int mCurrent;
    /**
     * Vertical shift in px of the drawn items from their rest position (positive = down).
     */
    private float mOffset;
    private int mItemHeight;
    private final View[] mCache = new View[VISIBLE_ITEMS + 2];
    private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<>();
    private final List<OnWheelClickedListener> mClickingListeners = new ArrayList<>();
    private final Paint mLinePaint = new Paint();
    private final Scroller mScroller;
    private final int mTouchSlop, mMinFling;
    private VelocityTracker mVelocity;
    private float mDownY, mLastY;
    private int mScrollerY;
    private boolean mDragging, mFling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mLinePaint.setColor(0xffdddddd);
        mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        mItemHeight = 0;
        java.util.Arrays.fill(mCache, null);
        // A shorter adapter (fewer days in a month) keeps the current item in range.
        int count = getCount();
        if (mCurrent >= count) mCurrent = Math.max(0, count - 1);
        requestLayout();
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public int getCurrentItem() {
        return mCurrent;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes index current and reports it; an unchanged or (on a non-cyclic wheel) invalid index
     * does nothing. Animated, the wheel visibly turns from the old item to the new one.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getCount();
        if (count == 0) return;
        if (mCyclic) index = (index % count + count) % count;
        else if (index < 0 || index >= count) return;
        if (index == mCurrent) return;
        int old = mCurrent;
        mScroller.forceFinished(true);
        mFling = false;
        mOffset = 0;
        if (animated && getItemHeight() > 0) {
            // Start drawn where the old item was, at most a screenful away, and slide to rest.
            int steps = Math.max(-VISIBLE_ITEMS, Math.min(VISIBLE_ITEMS, index - old));
            mOffset = steps * mItemHeight;
            mScrollerY = 0;
            mScroller.startScroll(0, 0, 0, -Math.round(mOffset), 400);
            animateScroll();
        }
        change(index);
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mChangingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    private int getCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private void change(int index) {
        int old = mCurrent;
        mCurrent = index;
        invalidate();
        if (old != index) {
            for (OnWheelChangedListener l : new ArrayList<>(mChangingListeners)) {
                l.onChanged(this, old, index);
            }
        }
    }

    /**
     * Height of one row: the first item's natural height plus 16dp of spacing.
     */
    private int getItemHeight() {
        if (mItemHeight == 0 && getCount() > 0) {
            View v = mAdapter.getItem(0, null, null);
            v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = v.getMeasuredHeight() + (int) (16 * getResources().getDisplayMetrics().density);
        }
        return mItemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
    }

    /**
     * Index of the item rel rows below the current one, or -1 where there is none.
     */
    private int indexAt(int rel) {
        int count = getCount();
        int index = mCurrent + rel;
        if (mCyclic && count > 0) return (index % count + count) % count;
        return index >= 0 && index < count ? index : -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getItemHeight();
        if (h == 0) return;
        float center = getHeight() / 2f;
        int half = VISIBLE_ITEMS / 2 + 1;
        for (int rel = -half; rel <= half; rel++) {
            int index = indexAt(rel);
            if (index < 0) continue;
            int slot = rel + half;
            View v = mAdapter.getItem(index, mCache[slot], null);
            mCache[slot] = v;
            v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            v.layout(0, 0, getWidth(), h);
            canvas.save();
            canvas.translate(0, center - h / 2f + rel * h + mOffset);
            v.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, center - h / 2f, getWidth(), center - h / 2f, mLinePaint);
        canvas.drawLine(0, center + h / 2f, getWidth(), center + h / 2f, mLinePaint);
    }

    /**
     * Moves the items by dy px; every whole row passed makes the next item current.
     */
    private void scrollBy(float dy) {
        int count = getCount();
        int h = getItemHeight();
        if (count == 0 || h == 0) return;
        mOffset += dy;
        int steps = Math.round(mOffset / h);
        int target = mCurrent - steps;
        if (mCyclic) {
            target = (target % count + count) % count;
            mOffset -= steps * h;
        } else {
            target = Math.max(0, Math.min(count - 1, target));
            mOffset -= (mCurrent - target) * h;
            if ((target == 0 && mOffset > 0) || (target == count - 1 && mOffset < 0)) mOffset = 0;
        }
        change(target);
        invalidate();
    }

    /**
     * One frame of a fling (which turns the wheel) or of a slide (which only moves the drawing).
     */
    private final Runnable mAnimate = new Runnable() {
        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                if (mFling) scrollBy(y - mScrollerY);
                else mOffset += y - mScrollerY;
                mScrollerY = y;
                if (mScroller.isFinished() && !mFling) mOffset = 0;
                invalidate();
                postOnAnimation(this);
            } else if (mFling) {
                mFling = false;
                justify();
            }
        }
    };

    private void animateScroll() {
        removeCallbacks(mAnimate);
        postOnAnimation(mAnimate);
    }

    /**
     * Slides the current item back to the middle.
     */
    private void justify() {
        mScrollerY = 0;
        mScroller.startScroll(0, 0, 0, -Math.round(mOffset), 200);
        animateScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getCount() == 0) return true;
        if (mVelocity == null) mVelocity = VelocityTracker.obtain();
        mVelocity.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mFling = false;
                mDownY = mLastY = event.getY();
                mDragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) mDragging = true;
                if (mDragging) scrollBy(event.getY() - mLastY);
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocity.computeCurrentVelocity(1000);
                    int vy = (int) mVelocity.getYVelocity();
                    if (Math.abs(vy) > mMinFling) {
                        mFling = true;
                        mScrollerY = 0;
                        mScroller.fling(0, 0, 0, vy, 0, 0, -1000000, 1000000);
                        animateScroll();
                    } else {
                        justify();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    justify();
                    int rel = (int) Math.floor((event.getY() - getHeight() / 2f + getItemHeight() / 2f - mOffset) / getItemHeight());
                    int index = indexAt(rel);
                    if (index >= 0) {
                        for (OnWheelClickedListener l : new ArrayList<>(mClickingListeners)) {
                            l.onItemClicked(this, index);
                        }
                    }
                }
                mVelocity.recycle();
                mVelocity = null;
                break;
        }
        return true;
    }
}
