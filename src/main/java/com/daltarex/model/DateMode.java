package com.daltarex.model;

/**
 * One bookable day: its label, its month-day text and its yyyy-MM-dd value.
 */
public class DateMode {
    public String show;
    public String md;
    public String ymd;

    public DateMode(String show, String md, String ymd) {
        this.show = show;
        this.md = md;
        this.ymd = ymd;
    }
}
