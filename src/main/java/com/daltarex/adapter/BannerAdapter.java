/*
 * Pager adapter that shows a JSON array of image entries as full-size banner pages, loading each
 * picture with Glide from a thumbnail URL that carries the screen width. Every page's ImageView
 * stores its position as a tag and uses this adapter as its click listener. A tap either opens the
 * image viewer on all the URLs, when the host is a product detail screen, or hands the tapped
 * entry to the host's ad tap handler.
 */
package com.daltarex.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.utils.AppUtil;
import com.android.utils.BasePagerAdapter;
import com.android.utils.DeviceInfo;
import com.bumptech.glide.Glide;
import com.daltarex.activity.mall.KS_ProductDetailActivity;
import com.daltarex.activity.other.AdsActivity;
import com.daltarex.activity.other.ImageViewerActivity;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BannerAdapter extends BasePagerAdapter implements View.OnClickListener {

    private JSONArray datas;
    private AdsActivity mActivity;
    private int width;

    public BannerAdapter(AdsActivity mActivity, JSONArray datas) {
        super(mActivity);
        this.mActivity = mActivity;
        this.datas = datas;
        // The width is read once here and reused in every page's thumbnail suffix.
        width = DeviceInfo.getScreenWidth(mActivity);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView mImageView = new ImageView(mContext);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        JSONObject each = datas.optJSONObject(position);
        if (!AppUtil.isNull(each)) Glide.with(mContext).load(mActivity.thumbUrl(each.optString("url"), "?imageView/2/w/" + width)).into(mImageView);

        // The tag lets the one shared onClick recover which entry was tapped.
        mImageView.setTag(position);
        mImageView.setOnClickListener(this);

        ((ViewPager) container).addView(mImageView, 0);
        return mImageView;
    }

    @Override
    public int getCount() {
        // A null array gives zero pages instead of a failure.
        return datas == null ? 0 : datas.length();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if(this.mActivity instanceof KS_ProductDetailActivity) {
            StringBuilder urls = new StringBuilder();
            for (int i = 0; i < getCount(); i++) {
                // Each URL gets a trailing comma, so entries a, b and c build "a,b,c,".
                urls.append(this.datas.optJSONObject(i).optString("url")).append(",");
            }
            // removeEnd strips only the final comma, so the viewer gets "a,b,c" and opens at the
            // tapped position.
            ImageViewerActivity.go(mActivity, StringUtils.removeEnd(urls.toString(), ","), position);
        } else this.mActivity.adTapHandler(this.datas.optJSONObject(position));
    }
}
