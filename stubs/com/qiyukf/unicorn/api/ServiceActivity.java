// Stand-in for the Qiyu customer-service SDK's chat screen, built in code (no layout): shows the title,
// the user id set by setUserInfo, the consultation source and, when given, the product card (its picture
// drawn by the app's image loader).
package com.qiyukf.unicorn.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ServiceActivity extends Activity {
    private LinearLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        String title = getIntent().getStringExtra("title");
        setTitle(title);
        TextView titleView = text(title);
        titleView.setTextSize(20);
        // Of the customization, only titleBackgroundResId is applied; buttonTextColor and the
        // notification and power settings are never read here, whereas the Qiyu SDK uses them to
        // style and run its chat screen.
        if (Unicorn.options != null && Unicorn.options.uiCustomization != null && Unicorn.options.uiCustomization.titleBackgroundResId != 0) {
            titleView.setBackgroundResource(Unicorn.options.uiCustomization.titleBackgroundResId);
        }
        if (Unicorn.userInfo != null) text(Unicorn.userInfo.userId);
        ConsultSource source = Unicorn.source;
        if (source != null) {
            text(source.uri);
            text(source.title);
            text(source.custom);
            ProductDetail product = source.productDetail;
            if (product != null) {
                final ImageView picture = new ImageView(this);
                root.addView(picture, new LinearLayout.LayoutParams(200, 200));
                if (Unicorn.imageLoader != null && product.getPicture() != null && !product.getPicture().isEmpty()) {
                    Unicorn.imageLoader.loadImage(product.getPicture(), 200, 200, new ImageLoaderListener() {
                        @Override
                        public void onLoadComplete(Bitmap bitmap) {
                            picture.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadFailed(Throwable e) {
                        }
                    });
                }
                text(product.getTitle());
                text(product.getDesc());
                text(product.getNote());
            }
        }
        setContentView(root);
    }

    private TextView text(String s) {
        TextView view = new TextView(this);
        view.setText(s);
        view.setPadding(24, 12, 24, 12);
        root.addView(view);
        return view;
    }
}
