// Stand-in for the Baidu map SDK's helper that offers the Baidu Maps app: asks Android to open its
// download page (ACTION_VIEW of the URL); nothing is fetched by the stand-in itself.
package com.baidu.mapapi.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenClientUtil {
    public static void getLatestBaiduMapApp(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://map.baidu.com/zt/client/index/")));
    }
}
