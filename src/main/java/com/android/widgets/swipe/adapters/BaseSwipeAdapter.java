package com.android.widgets.swipe.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.widgets.swipe.SwipeLayout;

/**
 * Adapter of SwipeLayout rows: generateView makes a row, fillValues binds it to a position. A
 * recycled row is closed before it shows another position.
 */
public abstract class BaseSwipeAdapter extends BaseAdapter {

    /**
     * Id of the SwipeLayout inside the row.
     */
    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = generateView(position, parent);
        } else {
            View swipe = convertView.findViewById(getSwipeLayoutResourceId(position));
            if (swipe instanceof SwipeLayout) ((SwipeLayout) swipe).close();
        }
        fillValues(position, convertView);
        return convertView;
    }
}
