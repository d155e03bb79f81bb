package com.daltarex.model;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the "my" menu: a group (icon, title, colour, optional activity, children) or a child
 * (title, activity, optional "arg" extra, count shown as value).
 */
public class ViewMode {
    public int iconId;
    public String title;
    public String color;
    public Class<? extends Activity> activity;
    public Integer arg;
    public String value;
    public List<ViewMode> childs = new ArrayList<>();

    public ViewMode(int iconId, String title, String color) {
        this.iconId = iconId;
        this.title = title;
        this.color = color;
    }

    public ViewMode(int iconId, String title, String color, Class<? extends Activity> activity) {
        this(iconId, title, color);
        this.activity = activity;
    }

    public ViewMode(String title, Class<? extends Activity> activity, Integer arg, int count) {
        this.title = title;
        this.activity = activity;
        this.arg = arg;
        this.value = String.valueOf(count);
    }
}
