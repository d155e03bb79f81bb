package com.daltarex.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paging state of one list: the rows loaded so far (null until the first load), whether more pages
 * exist, and whether the next load appends a page.
 */
public class PageMode {
    public JSONArray datas;
    public boolean haveMore;
    public boolean loadMore;

    public void fillDatas(JSONArray newDatas) {
        datas = newDatas == null ? new JSONArray() : newDatas;
    }

    /**
     * Appends a page and ends the load-more, so the next refresh replaces the rows again.
     */
    public void addDatas(JSONArray newDatas) {
        if (datas == null) {
            datas = new JSONArray();
        }
        for (int i = 0; newDatas != null && i < newDatas.length(); i++) {
            datas.put(newDatas.opt(i));
        }
        loadMore = false;
    }

    public int count() {
        return datas == null ? 0 : datas.length();
    }

    /**
     * A new array, so a list adapter holding the old one does not get the row twice.
     */
    public void insertFirst(JSONObject data) {
        JSONArray fresh = new JSONArray().put(data);
        for (int i = 0; i < count(); i++) {
            fresh.put(datas.opt(i));
        }
        datas = fresh;
    }
}
