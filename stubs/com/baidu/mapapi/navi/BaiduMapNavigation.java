// Stand-in for the Baidu map SDK's navigation hand-off: when the Baidu Maps app (com.baidu.BaiduMap) is
// installed, it starts that app with the route (a baidumap: URI); otherwise it throws
// BaiduMapAppNotSupportNaviException.
package com.baidu.mapapi.navi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class BaiduMapNavigation {
    static final String PACKAGE = "com.baidu.BaiduMap";

    public static void openBaiduMapNavi(NaviParaOption para, Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new BaiduMapAppNotSupportNaviException("Baidu Maps app not installed");
        }
        Uri uri = Uri.parse("baidumap://map/direction?mode=driving"
                + "&origin=" + Uri.encode("name:" + para.startName + "|latlng:" + para.startPoint.latitude + "," + para.startPoint.longitude)
                + "&destination=" + Uri.encode("name:" + para.endName + "|latlng:" + para.endPoint.latitude + "," + para.endPoint.longitude));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(PACKAGE));
    }
}
