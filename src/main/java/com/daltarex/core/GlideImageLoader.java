/*
 * Adapts the customer-service SDK's image-loading callback to Glide. loadImage decodes the uri as
 * a Bitmap into a target sized by the SDK's request and reports either the bitmap or the exception
 * to the SDK's listener. Only one of the two listener calls is made for each load.
 */
package com.daltarex.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

/**
 * The customer-service SDK's image loader, drawing with Glide. A size of 0 or less means the original
 * size.
 */
public class GlideImageLoader implements UnicornImageLoader {
    private Context context;

    public GlideImageLoader(Context context) {
        this.context = context;
    }

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        // The target's size is the decode size Glide uses, so small requested sizes give small
        // bitmaps.
        Glide.with(context).load(uri).asBitmap().into(new SimpleTarget<Bitmap>(size(width), size(height)) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                listener.onLoadComplete(resource);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                listener.onLoadFailed(e);
            }
        });
    }

    private static int size(int px) {
        // A width of 0 and a height of 300 give SIZE_ORIGINAL × 300, so only the height is
        // constrained.
        return px > 0 ? px : Target.SIZE_ORIGINAL;
    }
}
