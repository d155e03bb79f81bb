package com.daltarex.core;

import android.os.Handler;

/**
 * One app-wide message slot: the screen in front sets handler. Codes: 100 base data or unread count
 * refreshed, 101 friend-apply unread changed, 102 mall cart changed, 103 location obtained.
 */
public class ReceiverHandler {
    public static Handler handler;

    public static void handleMessage(int what) {
        handleMessage(what, null);
    }

    public static void handleMessage(int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
