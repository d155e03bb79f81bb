package com.android.widgets.sectionlist;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Section list whose current section header floats at the top while its rows scroll under it.
 */
public class FlowHeaderListView extends PinnedHeaderListView {

    public FlowHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
