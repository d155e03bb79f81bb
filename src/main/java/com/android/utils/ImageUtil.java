package com.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.AppCc;

import java.io.File;

/** Local image files and decoding. */
public class ImageUtil {
    private static final int MAX_SIZE = 1280;

    /** A directory of the app's files, created if missing. */
    public static File getDir(String name) {
        File dir = new File(AppCc.app.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Decodes the file down-sampled so that no side is much larger than MAX_SIZE. */
    public static Bitmap getMaxSizeBitmap(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        int sample = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIZE) sample *= 2;
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
    }

    /** Null when the file cannot be decoded. */
    public static Bitmap loadImageFromLocal(String path) {
        return getMaxSizeBitmap(new File(path));
    }
}
