package com.daltarex.listener;

import org.json.JSONObject;

/**
 * A tap on a list row, given the row's data.
 */
public interface OnItemClickListener {
    void onItemClick(JSONObject data);
}
