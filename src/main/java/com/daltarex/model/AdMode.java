package com.daltarex.model;

import com.android.widgets.CirclePageIndicator;
import com.android.widgets.MyViewPager;
import com.daltarex.adapter.BannerAdapter;

/**
 * State of one auto-rotating banner: its pager, optional indicator, adapter, page count and the page
 * the next tick shows.
 */
public class AdMode {
    public MyViewPager viewPager;
    public CirclePageIndicator indicator;
    public BannerAdapter adAdapter;
    public int count;
    public int currentPage;

    public AdMode(MyViewPager viewPager, CirclePageIndicator indicator) {
        this.viewPager = viewPager;
        this.indicator = indicator;
    }
}
