// Stand-in for the image picker library: opens the stand-in picker screen for a result with the
// configured request code.
package com.jaiky.imagespickers;

import android.app.Activity;
import android.content.Intent;

public class ImageSelector {
    public static void open(Activity activity, ImageConfig config) {
        activity.startActivityForResult(new Intent(activity, ImageSelectorActivity.class).putExtra("config", config), config.requestCode);
    }
}
