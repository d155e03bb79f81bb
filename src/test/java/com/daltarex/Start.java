/*
 * Opens the main screen under Robolectric with native graphics and waits until the banner pager
 * has at least one page. It then walks the window's decor view to print every visible, non-empty
 * text and draws that same view into a PNG, so the printed texts match the saved picture.
 */
package com.daltarex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltarex.activity.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not a job test): the backend replacement on 127.0.0.1, then the app as Android launches it
 * (KTaoApplication, then MainActivity); prints the texts the main screen shows and saves target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = open(MainActivity.class);
        ViewPager banner = (ViewPager) main.findViewById(R.id.banner_viewpager);
        // The null check runs first, so getCount is never called on a missing adapter; the dump
        // only starts once the banner reports at least one page.
        waitFor(() -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0);
        Thread.sleep(1000);
        waitFor(() -> true);
        View root = main.getWindow().getDecorView();
        System.out.println("Main screen of " + server.port() + ":");
        print(root);
        // The bitmap takes the decor view's laid-out size, and ARGB_8888 keeps alpha; PNG is
        // lossless, so the quality value 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must already exist;
        // try-with-resources closes the stream even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    private static void print(View view) {
        // A hidden or gone view returns here, and its whole subtree is skipped with it, so text
        // inside an invisible container is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth-first in index order, which is the order the lines are
        // printed.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
