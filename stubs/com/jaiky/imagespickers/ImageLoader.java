// Stand-in for the image picker library's image loader hook: the app supplies it (utils.GlideLoader) to
// draw a picked file into an ImageView. Written from the app's calls; nothing leaves this machine.
package com.jaiky.imagespickers;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {
    void displayImage(Context context, String path, ImageView imageView);
}
