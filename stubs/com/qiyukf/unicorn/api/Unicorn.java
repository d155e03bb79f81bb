// Stand-in for the Qiyu customer-service SDK. There is no service server here: it keeps its options,
// image loader and user, and openServiceActivity opens ServiceActivity, a plain screen that shows the
// title, the user, the source and the product card of the consultation.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.content.Intent;

public class Unicorn {
    static YSFOptions options;
    static UnicornImageLoader imageLoader;
    static ConsultSource source;
    static YSFUserInfo userInfo;

    public static void init(Context context, String appKey, YSFOptions ysfOptions, UnicornImageLoader loader) {
        options = ysfOptions;
        imageLoader = loader;
    }

    public static void setUserInfo(YSFUserInfo info) {
        userInfo = info;
    }

    public static void logout() {
        userInfo = null;
    }

    public static void openServiceActivity(Context context, String title, ConsultSource consultSource) {
        source = consultSource;
        context.startActivity(new Intent(context, ServiceActivity.class).putExtra("title", title));
    }
}
