/*
 * Displays one promotion passed in as JSON text. go() serialises the object into the "data" extra
 * and starts this screen. onCreate parses it back into the data field, and init() binds the image,
 * title, dates and content into the layout. Tapping the image opens the store listing screen with
 * the store and redirect id, but only when the entry has a nonzero redirectId.
 */
package com.daltarex.activity.other;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.cs.CSListActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_activity_detail)
public class ActivityDetailActivity extends BaseActivity {
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviLayout;
    @ViewInject(R.id.activity_img)
    private ImageView mImageView;

    /**
     * Set in onCreate before init runs, and read again later by imageClick.
     */
    private JSONObject data;

    /**
     * The object travels as a string because an Intent extra cannot hold a JSONObject directly.
     * openTransition is called only after startActivity has been issued.
     */
    public static void go(BaseActivity activity, JSONObject data) {
        Intent intent = new Intent();
        intent.setClass(activity, ActivityDetailActivity.class);
        intent.putExtra("data", data.toString());
        activity.startActivity(intent);
        activity.openTransition();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#EAC01B"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviLayout.setBackgroundColor(Color.parseColor("#EAC01B"));
        addTextViewByIdAndStr(R.id.navi_title_txt, "活动详情");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
        setTextColor(R.id.navi_title_txt, R.color.white);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // Must run before init, which reads every field it shows from data.
        data = AppUtil.toJsonObject(getIntentString("data"));
        init();
    }

    private void init() {
        x.image().bind(mImageView, thumbUrl(data.optString("imgUrl"), "?imageView/2/w/480"));
        addTextViewByIdAndStr(R.id.activity_title_tv, data.optString("title"));
        addTextViewByIdAndStr(R.id.activity_start_date_tv, data.optString("startTime"));
        addTextViewByIdAndStr(R.id.activity_end_date_tv, data.optString("endTime"));
        addTextViewByIdAndStr(R.id.activity_content_tv, data.optString("content"));
    }

    @Event(R.id.activity_img)
    private void imageClick(View view) {
        // optInt gives 0 when redirectId is absent or not a number, so tapping an entry without a
        // redirect does nothing.
        if (view.getId() == R.id.activity_img && data.optInt("redirectId") != 0) {
            Map<String, Object> args = new HashMap<>();
            args.put("store", data.optJSONObject("store"));
            args.put("redirectId", data.optInt("redirectId"));
            open(CSListActivity.class, args);
        }
    }
}
