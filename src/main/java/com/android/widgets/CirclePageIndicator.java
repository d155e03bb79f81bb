/*
 * Draws one translucent dot per adapter page and a white dot on top. Scroll events from the
 * attached pager move the white dot.
 */
package com.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a ViewPager, one per page; the white dot follows the pager as it scrolls.
 */
public class CirclePageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3dp in pixels.
     */
    private final float mRadius;
    private ViewPager mViewPager;
    private int mPage;
    private float mOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 3 * getResources().getDisplayMetrics().density;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The page index is the page at the left, and the offset is how far (0..1) the
                // scroll has moved toward the next page.
                mPage = position;
                mOffset = positionOffset;
                invalidate();
            }
        });
        // Sets the start position before any scroll event arrives.
        mPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is one diameter plus vertical padding, plus one pixel so the edges of the dot are
        // not cut.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (mRadius * 2) + getPaddingTop() + getPaddingBottom() + 1, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // No pager or no adapter draws nothing.
        int count = mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
        if (count == 0) return;
        // Dots are 3 radii apart, centered in the view.
        float step = mRadius * 3;
        // Centers the row. With 3 dots, radius 3 and width 100, step is 9 and left is 50 - 9 = 41,
        // so the dots sit at 41, 50 and 59.
        float left = getWidth() / 2f - step * (count - 1) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        mPaint.setColor(0x88ffffff);
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, mPaint);
        }
        mPaint.setColor(0xffffffff);
        // Page 0 at offset 0.5 puts the white dot halfway between the first two dots.
        canvas.drawCircle(left + (mPage + mOffset) * step, cy, mRadius, mPaint);
    }
}
