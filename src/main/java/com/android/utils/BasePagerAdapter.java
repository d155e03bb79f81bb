/*
 * Base for pagers whose page keys are the page views themselves.
 */
package com.android.utils;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/** PagerAdapter whose pages are the views that subclasses add in instantiateItem. */
public abstract class BasePagerAdapter extends PagerAdapter {
    protected Context mContext;

    public BasePagerAdapter(Context context) {
        mContext = context;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Requires instantiateItem to return the view it added as the key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned as its key.
        container.removeView((View) object);
    }
}
