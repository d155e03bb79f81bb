/*
 * Builds the user's profile screen. A header shows the nickname, gender icon, member level and
 * avatar from the cached user info. Below it, an expandable menu's first group lists order types
 * with a count for each type. Counts are fetched from the server on creation and on every resume,
 * written into the cached user info under "orderCountData", and the menu is rebuilt from that
 * cache, so old counts show until the request returns. The inner adapter reads the shared
 * mMenuDatas list directly: group rows open their activity and toggle expansion, and child rows
 * open their own activity with an optional argument.
 */
package com.daltarex.activity.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.widgets.CircleImageView;
import com.bumptech.glide.Glide;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.cs.CSOrderListActivity;
import com.daltarex.activity.mall.KS_OrderListActivity;
import com.daltarex.activity.other.CarOrderListActivity;
import com.daltarex.activity.other.SetActivity;
import com.daltarex.activity.store.StoreOrderListActivity;
import com.daltarex.activity.user.CouponListActivity;
import com.daltarex.activity.user.InvitedFriendsListActivity;
import com.daltarex.activity.user.KCoinActivity;
import com.daltarex.activity.user.MoneyActivity;
import com.daltarex.activity.user.StoreWineListActivity;
import com.daltarex.activity.user.UserInfoActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.ViewMode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_my)
public class MyFragment extends BaseFragment {

    @ViewInject(R.id.user_expandable_listview)
    private ExpandableListView mListView;
    @ViewInject(R.id.user_avatar_img)
    private CircleImageView mAvatarImg;
    @ViewInject(R.id.user_nickname_txt)
    private TextView nicknameTxt;
    @ViewInject(R.id.user_gender_img)
    private ImageView genderImg;
    @ViewInject(R.id.user_level_txt)
    private TextView levelTxt;

    /**
     * Backing list for the adapter. initMenuDatas clears and refills it in place, so the adapter
     * keeps the same reference.
     */
    public List<ViewMode> mMenuDatas = new ArrayList<ViewMode>();
    private MyAdpater mMenuAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 获取用户基本信息
        initUserInfo();

        // The adapter must exist before the next two calls, because initMenuDatas, called here and
        // from the fetch callback, ends with notifyDataSetChanged.
        mMenuAdapter = new MyAdpater(mActivity);
        mListView.setAdapter(mMenuAdapter);

        // The menu is built right away from the cached counts; the fetch refreshes them
        // asynchronously and rebuilds the menu again when it succeeds.
        fetchOrderData();
        initMenuDatas();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching again on every resume picks up counts that changed while another screen was in
        // front.
        fetchOrderData();
    }

    @Event({ R.id.navi_set_btn, R.id.user_info_layout })
    private void myBtnClick(View view) {
        if (view.getId() == R.id.navi_set_btn) {
            // 设置
            mActivity.open(SetActivity.class);
        } else if (view.getId() == R.id.user_info_layout) {
            // 编辑个人资料
            mActivity.open(UserInfoActivity.class, 102);
        }
    }

    /**
     * 显示当前用户信息
     */
    public void initUserInfo() {
        JSONObject user = KTaoApplication.INSTANCE.getUserInfo();
        nicknameTxt.setText(user.optString("nickname"));
        int gender = user.optInt("gender");
        // Gender 0 shows the female icon and any other value shows the male icon. A missing key
        // reads as 0 and so also shows female.
        genderImg.setImageResource(gender == 0 ? R.mipmap.gender_female : R.mipmap.gender_male);
        levelTxt.setText( String.format("会员等级:%s", user.optString("level")));
        // thumbUrl combines the avatar path with an image-resize query suffix, and dontAnimate
        // turns off Glide's load animation.
        Glide.with(mActivity).load(mActivity.thumbUrl(user.optString("avatar"), "?imageView/2/h/148"))
                .dontAnimate().into(mAvatarImg);
    }

    private void initMenuDatas() {

        mMenuDatas.clear();
        ViewMode data;

        // 全部订单
        data = new ViewMode(R.mipmap.c0, "全 部 订 单", "#97408A");
        // 读取缓存的订单数量
        JSONObject user = KTaoApplication.INSTANCE.getUserInfo();
        // A missing user or a missing counts object falls back to an empty JSONObject, so every
        // optInt below yields 0.
        JSONObject orderCountData = AppUtil.isNull(user) ? null : user.optJSONObject("orderCountData");
        if(orderCountData==null) orderCountData= new JSONObject();
        data.childs.add(new ViewMode("包厢订单", StoreOrderListActivity.class, null,  orderCountData.optInt("roomOrderCount")));
        data.childs.add(new ViewMode("超市订单", CSOrderListActivity.class, null, orderCountData.optInt("supermarketOrderCount")));
        // Parking and driver orders share CarOrderListActivity and differ only by the arg 1 or 2,
        // which is passed as the "arg" extra when the row is tapped.
        data.childs.add(new ViewMode("泊车订单", CarOrderListActivity.class, 1, orderCountData.optInt("parkingOrderCount")));
        data.childs.add(new ViewMode("代驾订单", CarOrderListActivity.class, 2, orderCountData.optInt("driverOrderCount")));
        data.childs.add(new ViewMode("K商城订单", KS_OrderListActivity.class, null, orderCountData.optInt("mallOrderCount")));
        mMenuDatas.add(data);

        // 我的存酒
        mMenuDatas.add(new ViewMode(R.mipmap.c1, // 图标
                "我 的 存 酒", "#E04F77", // 标题 + 颜色

                StoreWineListActivity.class));

        // 余额
        mMenuDatas.add(new ViewMode(R.mipmap.c2, "余 额", "#F0C840", MoneyActivity.class));

        // K币
        mMenuDatas.add(new ViewMode(R.mipmap.c3, "K 币", "#50A040", KCoinActivity.class));

        // 我的优惠券
        mMenuDatas.add(new ViewMode(R.mipmap.c1, "我 的 优 惠 券", "#4BB7BC",
                CouponListActivity.class));

        // 我的K友（邀请好友）
        mMenuDatas.add(new ViewMode(R.mipmap.c1, "我 邀 请 的 K 友", "#422210",
                InvitedFriendsListActivity.class));

        mMenuAdapter.notifyDataSetChanged();
    }

    public void fetchOrderData() {
        RequestParams params = HttpUtil.requestParams("queryMyOrderData");
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result != null && result.isSuccess()) {
                    try {
                        JSONObject gUser = KTaoApplication.INSTANCE.getUserInfo();
                        // The payload replaces the previous counts object. The updated user is
                        // written back, and then the menu is rebuilt from it.
                        gUser.put("orderCountData", (JSONObject) result.payload);
                        KTaoApplication.INSTANCE.setUserInfo(gUser);
                        initMenuDatas();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A failure is only logged, and the menu keeps the last cached counts.
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    // viewHolder
    class ViewHolder {
        // Group
        @ViewInject(R.id.item_layout)
        private LinearLayout itemLayout;
        @ViewInject(R.id.icon_img)
        private ImageView iconIv;
        @ViewInject(R.id.title_txt)
        private TextView titleTv;
        @ViewInject(R.id.right_arrow_img)
        private ImageView arrowIv;
    }

    private class MyAdpater extends BaseExpandableListAdapter {

        private LayoutInflater mInflater;

        public MyAdpater(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mMenuDatas.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mMenuDatas.get(groupPosition).childs.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mMenuDatas.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mMenuDatas.get(groupPosition).childs.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Every group and child reports id 0; because hasStableIds returns false, the list
            // does not depend on these ids.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            ViewHolder holder;
            // On first inflation the annotated ViewHolder fields are injected and the holder is
            // cached in the view's tag; recycled views reuse it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_my_group, null);
                holder = new ViewHolder();
                x.view().inject(holder, convertView);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            final ViewMode each = (ViewMode) getGroup(groupPosition);

            // each.color is parsed on every bind and must be a hex string such as "#97408A", or
            // parseColor throws.
            holder.itemLayout.setBackgroundColor(Color.parseColor(each.color)); // 颜色
            holder.iconIv.setImageResource(each.iconId); // 图标
            holder.titleTv.setText(each.title); // 标题
            // 箭头
            holder.arrowIv.setImageResource(isExpanded ? R.mipmap.down_arrow : R.mipmap.right_arrow);

            // The listener is replaced on each bind so that it captures the current position and
            // item of a recycled view.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击事件
                    if (each.activity != null) {
                        if (each.arg != null) {
                            mActivity.open(each.activity, "arg", each.arg);
                        } else {
                            mActivity.open(each.activity);
                        }
                    }

                    // A group with children toggles open or closed after any activity launch; the
                    // second argument of expandGroup animates the expansion.
                    if (getChildrenCount(groupPosition) > 0) {
                        if (mListView.isGroupExpanded(groupPosition)) {
                            mListView.collapseGroup(groupPosition);
                        } else {
                            mListView.expandGroup(groupPosition, true);
                        }
                    }
                }
            });

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mInflater.inflate(R.layout.adapter_my_child, null);

            TextView titleTv = com.android.utils.ViewHolder.get(convertView, R.id.title_txt);
            TextView valueTv = com.android.utils.ViewHolder.get(convertView, R.id.value_txt);

            final ViewMode each = (ViewMode) getChild(groupPosition, childPosition);
            titleTv.setText(each.title);
            // A blank value shows "0" instead of an empty cell.
            valueTv.setText(StringUtils.isNotBlank(each.value) ? each.value : "0");

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (each.activity != null) {
                        if (each.arg != null) {
                            mActivity.open(each.activity, "arg", each.arg);
                        } else {
                            mActivity.open(each.activity);
                        }
                    }
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves child clicks to the row's own listener set above.
            return false;
        }

    }
}
