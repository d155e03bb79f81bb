/*
 * Maps wheel index i to the number minValue + i, so a wheel over it has maxValue - minValue + 1
 * items; e.g. min 1 and max 31 give 31 items, index 0 showing 1 and index 30 showing 31.
 */
package com.android.widgets.wheel.adapters;

import android.content.Context;

/**
 * The numbers min..max, formatted with format (e.g. "%02d") when one is given.
 */
public class NumericWheelAdapter extends AbstractWheelTextAdapter {
    private int minValue, maxValue;
    private String format;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this(context, minValue, maxValue, null);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = minValue + index;
        // With a format such as "%02d", 5 is shown as 05; without one the plain decimal text is
        // used.
        return format != null ? String.format(format, value) : String.valueOf(value);
    }
}
