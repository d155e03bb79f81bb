/*
 * Draws a sticky section header over a ListView backed by a SectionedBaseAdapter. After the rows
 * are drawn, the adapter names the section of the first visible position. That section's header
 * view is fetched, measured at full width and painted at the top, shifted up as the next header
 * row arrives. mHeader and mHeaderType carry the view between frames.
 */
package com.android.widgets.sectionlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView for a SectionedBaseAdapter. With pinned headers on (the default), the header of the
 * section at the top stays drawn over the top of the list, and the next section's header pushes it
 * up as it arrives.
 */
public class PinnedHeaderListView extends ListView {
    private boolean mPinHeaders = true;
    private View mHeader;
    private int mHeaderType = -1;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinHeaders(boolean pinHeaders) {
        mPinHeaders = pinHeaders;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mPinHeaders || !(getAdapter() instanceof SectionedBaseAdapter) || getChildCount() == 0) return;
        SectionedBaseAdapter<?> adapter = (SectionedBaseAdapter<?>) getAdapter();
        int first = getFirstVisiblePosition();
        if (first >= adapter.getCount()) return;
        int section = adapter.locate(first)[0];
        int type = adapter.getSectionHeaderViewType(section);
        // The previous header view is offered for reuse only when the new section's header type
        // matches the one it was made for.
        mHeader = adapter.getSectionHeaderView(section, type == mHeaderType ? mHeader : null, this);
        mHeaderType = type;
        mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = mHeader.getMeasuredHeight();
        mHeader.layout(0, 0, getWidth(), height);
        int top = 0;
        for (int i = 1; i < getChildCount() && first + i < adapter.getCount(); i++) {
            if (adapter.locate(first + i)[1] < 0) {
                // The first header row below the top decides the shift: once its top is less than
                // one header height from the list top, the pinned header moves up by the
                // difference; e.g. height 40 with the next header at 25 gives -15, at 60 gives 0.
                top = Math.min(0, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        canvas.translate(0, top);
        mHeader.draw(canvas);
        canvas.restore();
    }
}
