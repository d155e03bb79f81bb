/*
 * Binds one product comment per list row: the commenter's avatar, nickname, comment text and
 * formatted creation time are read from the JSON object at that position. getView inflates the row
 * layout only when no recycled view is given, then hands the view and item to initView.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.utils.DateUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.bumptech.glide.Glide;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import org.json.JSONObject;

/**
 * 商品评论
 */
public class ProductCommentAdapter extends JsonArrayAdapter {

    /**
     * Cast from the constructor's Activity, so callers must pass a BaseActivity; used for Glide
     * and thumbUrl.
     */
    private BaseActivity mActivity;

    public ProductCommentAdapter(Activity context) {
        super(context);
        mActivity = (BaseActivity) context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = mInflater.inflate(R.layout.adapter_mall_product_comment, null);
        }
        JSONObject each = (JSONObject) getItem(position);
        initView(convertView,each);
        return convertView;
    }

    public void initView(View convertView,JSONObject each){
        CircleImageView userAvatarImg = ViewHolder.get(convertView,R.id.comment_user_avatar_img);
        TextView userNickNameTv = ViewHolder.get(convertView,R.id.comment_user_nickname_tv);
        TextView createTimeTv = ViewHolder.get(convertView,R.id.comment_time_txt);
        TextView contentTv = ViewHolder.get(convertView,R.id.comment_content_tv);
        // The nested "user" object holds the avatar and nickname.
        JSONObject user = each.optJSONObject("user");

        // An empty object stands in for a missing user, so optString yields "" instead of a null
        // dereference.
        if(user==null){
            user = new JSONObject();
        }

        Glide.with(mActivity)
                .load(mActivity.thumbUrl(user.optString("avatar"),"?imageView/2/h/60"))
                .animate(R.anim.fade_in).placeholder(R.mipmap.default_avatar).into(userAvatarImg);
        userNickNameTv.setText(user.optString("nickname"));
        contentTv.setText(each.optString("content"));
        // A missing createTs becomes 0 through optLong before formatting.
        createTimeTv.setText(DateUtil.showDetailTime(each.optLong("createTs")));
    }
}
