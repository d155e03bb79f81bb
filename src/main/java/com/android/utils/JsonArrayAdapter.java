/*
 * Stores a JSONArray and tells the list to redraw after each change. A null array reads as an
 * empty list.
 */
package com.android.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/** A list adapter over a JSONArray of JSONObjects; subclasses draw the rows in getView. */
public abstract class JsonArrayAdapter extends BaseAdapter {
    protected LayoutInflater mInflater;
    private JSONArray datas;

    public JsonArrayAdapter(Activity activity) {
        mInflater = LayoutInflater.from(activity);
    }

    public JSONArray getDatas() {
        return datas;
    }

    public void fillNewData(JSONArray newDatas) {
        // Keeps the caller's array itself, so later addDatas calls put into that same object.
        datas = newDatas;
        notifyDataSetChanged();
    }

    public void addDatas(JSONArray more, boolean unused) {
        if (datas == null) datas = new JSONArray();
        // Appends in order. A null batch only triggers a redraw.
        for (int i = 0; more != null && i < more.length(); i++) datas.put(more.opt(i));
        notifyDataSetChanged();
    }

    public void addFirstData(JSONObject data) {
        // Builds a new array with the new item first. For example, [a, b] plus c gives [c, a, b].
        JSONArray list = new JSONArray().put(data);
        for (int i = 0; datas != null && i < datas.length(); i++) list.put(datas.opt(i));
        datas = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.length();
    }

    @Override
    public Object getItem(int position) {
        // Gives null for an entry that is not a JSONObject or is out of range.
        return datas.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
