package com.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Date formats shared by the pickers and the screens. */
public class DateUtil {
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat REFRESH_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /** "yyyy-MM-dd HH:mm" to epoch ms; 0 if it cannot be parsed. */
    public static long tsParseToLong(String text) {
        try {
            return REFRESH_FORMAT.parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static String formatDateTime(long ms) {
        return REFRESH_FORMAT.format(new Date(ms));
    }

    public static String formatDate(long ms) {
        return DATE_FORMAT.format(new Date(ms));
    }

    /** Post and comment time: relative within a day, then the full date and time. */
    public static String showDetailTime(long ms) {
        long minutes = (System.currentTimeMillis() - ms) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return minutes / 60 + "小时前";
        return formatDateTime(ms);
    }
}
