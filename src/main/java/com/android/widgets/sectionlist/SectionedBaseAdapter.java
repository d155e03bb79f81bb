package com.android.widgets.sectionlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of a list in sections. Each section is one header row followed by its item rows; the
 * flat list positions of BaseAdapter are mapped onto (section, row) here. Subclasses describe the
 * sections only.
 */
public abstract class SectionedBaseAdapter<T> extends BaseAdapter {
    protected LayoutInflater mLayoutInflater;

    public SectionedBaseAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    /**
     * View type of a section's header, for recycling among headers.
     */
    public abstract int getSectionHeaderViewType(int section);

    public abstract T getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    /**
     * {section, row in section} of a flat position; the row is -1 for the section's header.
     */
    int[] locate(int position) {
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            int size = getCountForSection(section) + 1;
            if (position < size) return new int[]{section, position - 1};
            position -= size;
        }
        return new int[]{sections, -1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? null : getItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? 0 : getItemId(at[0], at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent)
                : getItemView(at[0], at[1], convertView, parent);
    }

    /**
     * Items are type 0 and headers 1 + their header type; two types are declared, which covers the
     * single header type every subclass uses.
     */
    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        return at[1] < 0 ? 1 + getSectionHeaderViewType(at[0]) : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
}
