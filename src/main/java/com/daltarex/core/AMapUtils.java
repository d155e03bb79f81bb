package com.daltarex.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.daltarex.KTaoApplication;

import org.apache.commons.lang.StringUtils;

/**
 * Hands navigation off to the AMap (Gaode) app.
 */
public class AMapUtils {

    /**
     * Asks the package manager for the package; a NameNotFoundException means the package is not
     * installed.
     */
    public static boolean isInstallByRead(String packageName) {
        try {
            KTaoApplication.INSTANCE.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void goToNaviActivity(Context context, String sourceApplication, String poiname, String lat, String lon, String dev, String style) {
        // Values are concatenated as given. A null poiname becomes empty, while other nulls appear
        // as the text "null".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=" + sourceApplication
                + "&poiname=" + StringUtils.defaultString(poiname) + "&lat=" + lat + "&lon=" + lon + "&dev=" + dev + "&style=" + style));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The intent is bound to this package, so startActivity finds no handler when AMap is
        // absent.
        intent.setPackage("com.autonavi.minimap");
        context.startActivity(intent);
    }
}
