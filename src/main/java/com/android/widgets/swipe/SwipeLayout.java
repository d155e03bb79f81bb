/*
 * Turns a FrameLayout row into a swipe-to-reveal item: the first child is the menu at the right
 * edge, the last child the surface, moved by translationX between 0 (closed) and minus the menu
 * width (open). onInterceptTouchEvent records the down point and the starting offset, and claims
 * the gesture once it turns horizontal. onTouchEvent then drags the surface and on release
 * animates it open or closed, closes an open row, or forwards a tap to the enclosing AdapterView
 * as an item click. Rows of one list find each other through this layout's view id.
 */
package com.android.widgets.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

/**
 * A list row that slides left to show its menu. The first child is the menu, laid out at the right
 * edge behind the last child, the surface. Dragging the surface left past half the menu's width
 * opens it; opening one row closes the others of the same list. A tap on an open row closes it, a
 * tap on a closed one is the list's item click.
 */
public class SwipeLayout extends FrameLayout {
    private final int mTouchSlop;
    private boolean mSwipeEnabled = true, mDragging;
    /**
     * mStartOffset is the surface's translation at ACTION_DOWN; a negative value means the row was
     * open when the touch began.
     */
    private float mDownX, mDownY, mStartOffset;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View menu() {
        return getChildAt(0);
    }

    private View surface() {
        return getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The menu stays hidden while the row is closed; setOffset shows it only for negative
        // offsets.
        if (getChildCount() > 1) menu().setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After the normal layout the menu is placed again as a box flush with the right edge, as
        // wide as its measured width and as tall as the row, so moving the surface left uncovers
        // it.
        if (getChildCount() > 1) menu().layout(getWidth() - menu().getMeasuredWidth(), 0, getWidth(), getHeight());
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void close() {
        if (getChildCount() > 1) slideTo(0);
    }

    private void open() {
        AdapterView<?> list = adapterView();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Other rows are matched by this layout's own id, so only rows whose SwipeLayout
            // carries the same id get closed.
            View other = list.getChildAt(i).findViewById(getId());
            if (other instanceof SwipeLayout && other != this) ((SwipeLayout) other).close();
        }
        slideTo(-menu().getWidth());
    }

    private void setOffset(float x) {
        surface().setTranslationX(x);
        menu().setVisibility(x < 0 ? VISIBLE : INVISIBLE);
    }

    private void slideTo(float x) {
        // No animator is started when the surface is already at x, e.g. close() on a closed row.
        if (surface().getTranslationX() == x) return;
        ValueAnimator animator = ValueAnimator.ofFloat(surface().getTranslationX(), x).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private AdapterView<?> adapterView() {
        ViewParent parent = getParent();
        while (parent instanceof ViewGroup && !(parent instanceof AdapterView)) parent = parent.getParent();
        return parent instanceof AdapterView ? (AdapterView<?>) parent : null;
    }

    private boolean startsDrag(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // A drag begins only once horizontal travel exceeds the touch slop and also exceeds
        // vertical travel, so vertical scrolls stay with the list; from then on the parent is
        // asked not to intercept.
        if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            // A touch that starts on the menu area of an open row is not intercepted, so the
            // menu's own children receive it.
            mStartOffset = surface().getTranslationX();
            mDragging = false;
            // A touch on the surface of an open row only closes it.
            return mStartOffset < 0 && ev.getX() < getWidth() + mStartOffset;
        }
        return ev.getAction() == MotionEvent.ACTION_MOVE && startsDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled || getChildCount() < 2) return super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev)) {
                    // The offset is the starting offset plus the finger's travel, kept within
                    // [-menu width, 0]; e.g. with a 120px menu on a closed row, a 50px move left
                    // gives -50 and a 200px move gives -120.
                    setOffset(Math.max(-menu().getWidth(), Math.min(0, mStartOffset + ev.getX() - mDownX)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // Released past half the menu width the row opens, otherwise it closes; with a
                    // 120px menu, -70 opens and -50 closes.
                    if (surface().getTranslationX() < -menu().getWidth() / 2f) open();
                    else close();
                } else if (mStartOffset < 0) {
                    // A touch that began on an open row without dragging only closes it.
                    close();
                } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                    AdapterView<?> list = adapterView();
                    // A tap on a closed row becomes the list's item click at this layout's
                    // position; ACTION_CANCEL never clicks.
                    int position = list == null ? AdapterView.INVALID_POSITION : list.getPositionForView(this);
                    if (position != AdapterView.INVALID_POSITION) {
                        list.performItemClick(this, position, list.getItemIdAtPosition(position));
                    }
                }
                mDragging = false;
                break;
        }
        // The event is consumed even without a drag, so this view keeps receiving the gesture and
        // the release can still decide.
        return true;
    }
}
