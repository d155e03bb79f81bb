// Stand-in for the PhotoView widget under the package name the app uses: it is the same pinch-zoom
// ImageView, served as uk.co.senab.photoview.PhotoView (com.github.chrisbanes.photoview:library 1.2.4).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

public class PhotoView extends uk.co.senab.photoview.PhotoView {
    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
