/*
 * Shows a swipeable full-screen gallery of images whose URLs arrive as one comma-separated intent
 * string. The string is split into an array that the pager adapter reads for both page count and
 * image URL. A page-change listener keeps the current index and the "n/total" label in step as the
 * user swipes. The screen closes from the back key, the back button or a tap on any image.
 */
package com.daltarex.activity.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.utils.DeviceInfo;
import com.android.utils.ViewHolder;
import com.android.widgets.HackyViewPager;
import com.github.chrisbanes.photoview.PhotoView;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xutils.common.Callback;
import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.Event;
import org.xutils.x;

public class ImageViewerActivity extends BaseActivity {
    public final static String IMAGES_SELECTED_INDEX = "IMAGES_SELECTED_INDEX";
    public final static String IMAGES_URLS = "IMAGE_URLS";
    private HackyViewPager pager;
    private MyPageAdapter adapter;
    private int currentIndex;
    private String[] datas;
    /**
     * Only page selection matters here: it records the new index and refreshes the page label.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            initPageTxt();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    /**
     * URLs are joined into one comma-separated string; onCreate splits it back under the same
     * IMAGE_URLS key.
     */
    public static void go(BaseActivity activity, String imgUrls, int position) {
        Map<String, Object> args = new HashMap<>();
        args.put(IMAGES_URLS, imgUrls);
        args.put(IMAGES_SELECTED_INDEX, position);
        activity.open(ImageViewerActivity.class, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hacky_view_pager);
        // No ContentView annotation here, so views and the @Event handler are bound by this
        // explicit inject after the layout is set.
        x.view().inject(this);

        String data = getIntent().getStringExtra(IMAGES_URLS);
        if (StringUtils.isNotBlank(data)) {
            // Commons Lang's split treats runs of commas as one separator, so "a,,b" gives two
            // URLs. A blank string leaves datas null and the gallery empty.
            datas = StringUtils.split(data, ",");
        }

        pager = (HackyViewPager) findViewById(R.id.hacky_view_pager);
        pager.setOnPageChangeListener(pageChangeListener);
        adapter = new MyPageAdapter(INSTANCE);
        pager.setAdapter(adapter);

        currentIndex = getIntentInt(IMAGES_SELECTED_INDEX);
        // The pager is moved to the start index by hand; the label is then set directly rather
        // than waiting for a page-selected callback.
        pager.setCurrentItem(currentIndex);

        initPageTxt();
    }

    @Event(value = R.id.btn_back)
    private void btnClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    private void initPageTxt() {
        // With no URLs there is no label; otherwise a zero-based index of 2 in a list of 5 shows
        // "3/5".
        if (datas != null) {
            addTextViewByIdAndStr(R.id.photo_page_txt, String.format("%d/%d", currentIndex + 1, datas
                    .length));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back closes the viewer at once and reports the key as handled; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private class MyPageAdapter extends PagerAdapter {

        private Context cx;
        private LayoutInflater mInflater;
        private ImageOptions options;
        private int screenWidth;

        public MyPageAdapter(Context context) {
            cx = context;
            mInflater = LayoutInflater.from(cx);
            screenWidth = DeviceInfo.getScreenWidth(INSTANCE);

            options = (new ImageOptions.Builder())
                    .setFadeIn(true)
                    .setUseMemCache(true)
                    .build();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Each page is inflated fresh with no recycling; destroyItem removes it again when the
            // pager drops it.
            View view = mInflater.inflate(R.layout.adapter_photo_view, null);
            final PhotoView mImageView = ViewHolder.get(view, R.id.photo_view);

            x.image().bind(mImageView, datas[position], options, new Callback.CommonCallback<Drawable>() {

                @Override
                public void onSuccess(Drawable result) {
                    // Scales the image to the screen width: a 540x800 image on a 1080-pixel screen
                    // gives a ratio of 2.0 and a minimum height of 1600.
                    float ratio = (screenWidth) / (result.getIntrinsicWidth() * 1.0f);

                    int height = (int) (result.getIntrinsicHeight() * ratio);
                    mImageView.setMinimumWidth(screenWidth);
                    mImageView.setMinimumHeight(height);
                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {

                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }
            });

            // Tapping anywhere on a page closes the whole viewer.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            container.addView(view, 0);
            return view;

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a plain identity check
            // matches page to key.
            return view == object;
        }

        @Override
        public int getCount() {
            return datas == null ? 0 : datas.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marking every page as POSITION_NONE makes the pager rebuild all pages whenever the
            // adapter reports a data change.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(View container) {

        }
    }

}
