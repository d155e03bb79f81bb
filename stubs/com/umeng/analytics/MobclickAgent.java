// Stand-in for the Umeng analytics SDK: page counting has no visible effect and no server here, so it
// does nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
