// Stand-in for the Hyphenate EaseUI kit: its init has nothing to set up, as the stand-in IM client
// needs no connection.
package com.hyphenate.easeui.controller;

import android.content.Context;

import com.hyphenate.chat.EMOptions;

public class EaseUI {
    private static final EaseUI INSTANCE = new EaseUI();

    public static EaseUI getInstance() {
        return INSTANCE;
    }

    public void init(Context context, EMOptions options) {
    }
}
