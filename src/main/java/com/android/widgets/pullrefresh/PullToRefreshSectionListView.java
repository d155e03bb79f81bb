/*
 * Supplies PullToRefreshBase with a PinnedHeaderListView as its refreshable view, so a sectioned
 * list gets the base class's pull-to-refresh behaviour; the list is created with null attributes.
 */
package com.android.widgets.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;

import com.android.widgets.sectionlist.PinnedHeaderListView;

/**
 * Pull-to-refresh around a PinnedHeaderListView.
 */
public class PullToRefreshSectionListView extends PullToRefreshBase<PinnedHeaderListView> {

    public PullToRefreshSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected PinnedHeaderListView createRefreshableView(Context context, AttributeSet attrs) {
        return new PinnedHeaderListView(context, null);
    }
}
