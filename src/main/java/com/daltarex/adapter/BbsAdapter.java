/*
 * List adapter for forum posts held as JSON objects. Each row shows the creator's avatar and
 * nickname, the text, the time, the like and reply counts, and the post's images as thumbnails in
 * rows of three. initView is public so a detail screen can reuse the same binding with detail set,
 * which shows a split line. Tapping the like count toggles the like on the server, edits the post
 * object in place, and then pushes it either to the detail screen or back into this adapter by id,
 * the same replacement that refreshData offers to callers.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.bumptech.glide.Glide;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.kba.BbsDetailActivity;
import com.daltarex.activity.other.ImageViewerActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

public class BbsAdapter extends JsonArrayAdapter {

    private BaseActivity mActivity;

    public BbsAdapter(Activity context) {
        super(context);
        mActivity = (BaseActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and initView then sets each text, icon and listener
        // again for the new post.
        if (convertView == null) convertView = mInflater.inflate(R.layout.adapter_bbs_list_cell, null);

        final JSONObject each = (JSONObject) getItem(position);
        initView(convertView, each, false);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the detail screen with request code 301 and passes the post captured for
                // this position under the "data" key.
                mActivity.open(BbsDetailActivity.class, 301, "data", each);
            }
        });
        return convertView;
    }

    /**
     * detail is false for list rows; when true it only turns the split line on, and it is never
     * hidden here.
     */
    public void initView(View convertView, final JSONObject each, boolean detail) {

        CircleImageView userAvatarImg = ViewHolder.get(convertView, R.id.bbs_publisher_avatar_img);
        TextView userNickNameTv = ViewHolder.get(convertView, R.id.bbs_publisher_nickname_tv);
        TextView contentTv = ViewHolder.get(convertView, R.id.bbs_content_tv);
        TextView createTimeTv = ViewHolder.get(convertView, R.id.bbs_create_time_tv);
        TextView zanCountTv = ViewHolder.get(convertView, R.id.bbs_like_count_tv);
        TextView commentCountTv = ViewHolder.get(convertView, R.id.bbs_comment_count_tv);
        LinearLayout imagesLayout = ViewHolder.get(convertView, R.id.bbs_images_layout);

        if(detail) {
            View splitLine = ViewHolder.get(convertView, R.id.bbs_detail_split_line);
            splitLine.setVisibility(View.VISIBLE);
        }

        JSONObject user = each.optJSONObject("creator");
        JSONArray images = each.optJSONArray("images");
        initImages(imagesLayout, images);

        Glide.with(mActivity).load(user.optString("avatar")).dontAnimate().into(userAvatarImg);
        userNickNameTv.setText(user.optString("nickname"));
        contentTv.setText(each.optString("content"));
        createTimeTv.setText(DateUtil.showDetailTime(each.optLong("createTs")));
        zanCountTv.setText(each.optString("likeCount"));
        commentCountTv.setText(each.optString("replyCount"));

        // The icon follows the current liked flag: bbs_zan_h when liked, and bbs_zan otherwise.
        zanCountTv.setCompoundDrawablesWithIntrinsicBounds(each.optBoolean("liked") ? R.mipmap.bbs_zan_h : R.mipmap.bbs_zan, 0, 0, 0);

        zanCountTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests are sent to login and no request is made; a logged-in user sends the
                // opposite of the current liked flag, so tapping a liked post unlikes it.
                if(!mActivity.isLogin()) mActivity.open(LoginActivity.class);
                else {
                    if(each.optBoolean("liked")) doBbsZan(each, false);
                    else doBbsZan(each, true);
                }
            }
        });
    }

    /**
     * Sends either the like request (zanMode true) or the cancel request for the post's id, with a
     * dialog shown while the request runs.
     */
    private void doBbsZan(final JSONObject data, final boolean zanMode) {
        mActivity.showDialog();
        String method;
        if (zanMode) method = "topicPartakeLike";
        else method = "topicPartakeLikedCancel";
        final RequestParams params = HttpUtil.requestParams(method);
        params.addBodyParameter("id", data.optString("id"));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                // A null result shows the generic error toast and leaves the post unchanged.
                if (result == null) {
                    mActivity.toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (result.isSuccess()) {
                    if(zanMode) {
                        // The post object itself is edited, so every holder of this reference sees
                        // the new liked flag and count.
                        AppUtil.addKeyValue2JsonObject(data, "liked", true);
                        AppUtil.addKeyValue2JsonObject(data, "likeCount", data.optInt("likeCount") + 1);
                    }else{
                        AppUtil.addKeyValue2JsonObject(data, "liked", false);
                        int likedCount = data.optInt("likeCount") - 1;
                        // The count never goes below zero: cancelling on a post that reports 0
                        // likes computes -1 and stores 0.
                        if(likedCount <= 0) likedCount = 0;
                        AppUtil.addKeyValue2JsonObject(data, "likeCount", likedCount);
                    }
                    // On the detail screen, that screen redraws from the edited post; anywhere
                    // else, the adapter's list is rebuilt with the post swapped in by id.
                    if(mActivity instanceof BbsDetailActivity) {
                        ((BbsDetailActivity) mActivity).updateBbsUI(data);
                    }else{
                        JSONArray freshDatas = new JSONArray();
                        for(int i = 0; i < getCount(); i++) {
                            JSONObject each = (JSONObject) getItem(i);
                            // Ids are compared as longs, and every entry with a matching id is
                            // replaced by the edited post.
                            if(each.optLong("id") == data.optLong("id")) freshDatas.put(data);
                            else freshDatas.put(each);
                        }
                        fillNewData(freshDatas);
                    }
                } else mActivity.toast(result.returnMsg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                mActivity.closeDialog();
                // A failed request closes the dialog and passes the request URI and the exception
                // to HttpUtil.onError; the post stays unchanged.
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                // onFinished closes the dialog again, so it is dismissed whichever of the earlier
                // callbacks ran.
                mActivity.closeDialog();
            }
        });
    }

    /**
     * Builds one inflated row of three image cells for each group of three images, filling only
     * the cells that have an image.
     */
    private void initImages(LinearLayout mImagesLayout, JSONArray datas) {
        int count = datas == null ? 0 : datas.length();
        // The row count is the image count divided by three and rounded up: 7 images give 2 + 1 =
        // 3 rows, and a null or empty array gives 0.
        int row = count / 3 + (count % 3 == 0 ? 0 : 1);
        // The layout is cleared first because a recycled row may still hold the previous post's
        // image rows.
        mImagesLayout.removeAllViews();
        for (int i = 0; i < row; i++) {
            View rowView = mInflater.inflate(R.layout.adapter_bbs_image_cell, null);
            ImageView leftImg = ViewHolder.get(rowView, R.id.bbs_img0);
            ImageView centerImg = ViewHolder.get(rowView, R.id.bbs_img1);
            ImageView rightImg = ViewHolder.get(rowView, R.id.bbs_img2);

            int leftIndex = i * 3;
            int centerIndex = i * 3 + 1;
            int rightIndex = i * 3 + 2;

            // Only indices below count are filled: with 7 images the third row shows index 6 in
            // its left cell, while the centre (7) and right (8) cells stay unset.
            if (leftIndex < count) setupEachImg(datas, leftIndex, leftImg);
            if (centerIndex < count) setupEachImg(datas, centerIndex, centerImg);
            if (rightIndex < count) setupEachImg(datas, rightIndex, rightImg);

            mImagesLayout.addView(rowView);
        }
    }

    private void setupEachImg(final JSONArray datas, final int index, ImageView imageView) {
        if (index < datas.length()) {

            // Thumbnails show bbs_default_iv while loading, fade in, and use the memory cache.
            ImageOptions options = new ImageOptions.Builder()
                    .setLoadingDrawableId(R.mipmap.bbs_default_iv)
                    .setFadeIn(true)
                    .setUseMemCache(true)
                    .build();
            // The cell loads a thumbnail built by thumbUrl with the fixed suffix for width 100,
            // while the viewer gets the full URLs.
            final String url = mActivity.thumbUrl(datas.optJSONObject(index).optString("url"), "?imageView/2/w/100");
            x.image().bind(imageView, url, options);

            // Every URL of the post is joined for each cell, so the viewer can page through all of
            // the post's images, starting at the tapped index.
            final StringBuilder imageUrls = new StringBuilder();
            for (int i = 0; datas != null && i < datas.length(); i++) {
                imageUrls.append(datas.optJSONObject(i).optString("url")).append(",");
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ImageViewerActivity.class);
                    // The trailing comma is removed, and the list is sent with the selected index
                    // as the two viewer extras.
                    intent.putExtra("IMAGE_URLS", StringUtils.removeEnd(imageUrls.toString(), ","));
                    intent.putExtra("IMAGES_SELECTED_INDEX", index);
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Rebuilds the list with every entry whose id matches data's id replaced by data, then refills
     * the adapter; entries are matched by id, not by reference.
     */
    public void refreshData(JSONObject data) {
        JSONArray freshDatas = new JSONArray();
        for(int i = 0; i < getCount(); i++) {
            JSONObject each = (JSONObject) getItem(i);
            if(each.optLong("id") == data.optLong("id")) freshDatas.put(data);
            else freshDatas.put(each);
        }
        fillNewData(freshDatas);
    }
}
