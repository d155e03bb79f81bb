package com.android.widgets.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a WheelView, shown by default as centered one-line texts.
 */
public abstract class AbstractWheelTextAdapter {
    protected Context context;
    private int textSize = 24;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    /**
     * Text size in sp.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The view of item index; cachedView, when given, is a view this method returned before.
     */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        TextView tv = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setSingleLine(true);
        tv.setTextColor(0xff333333);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setText(getItemText(index));
        return tv;
    }
}
