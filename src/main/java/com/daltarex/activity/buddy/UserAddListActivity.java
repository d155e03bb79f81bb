/*
 * Shows a list of user records handed over by the caller. For each record the viewer can send a
 * friend request, or send an SMS invitation when the record is a phone contact with no account.
 * onCreate parses the "datas" extra into the adapter. getView renders each row and wires its
 * button through setAddBtn, whose click calls doApplyBuddy. On a confirmed add, doApplyBuddy flags
 * the record as a friend and refills the adapter with a rebuilt array so the row redraws as added.
 * It also sets the application's gBuddys field to null.
 */
package com.daltarex.activity.buddy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_listview)
public class UserAddListActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.listview)
    private ListView mListView;

    /**
     * Holds the rows on screen; doApplyBuddy reads them back by position to rebuild the list after
     * a successful add.
     */
    private UserAdpater mUserAdapter;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The status bar is tinted once the layout is set, matching the store colour that
        // initNaviHeadView gives the header backgrounds.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();

        naviTopBgLayout.setBackgroundResource(R.color.store_color);

        naviTopLayout.setBackgroundResource(R.color.store_color);

        setTextColor(R.id.navi_title_txt, R.color.white);
        // The title comes from the caller's "title" extra, such as the keyword or contacts title
        // built in UserSearchActivity.
        addTextViewByIdAndStr(R.id.navi_title_txt, getIntentString("title"));
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it writes to the injected header views, which must
        // already be set by then.
        initNaviHeadView();

        mUserAdapter = new UserAdpater(INSTANCE);
        mListView.setAdapter(mUserAdapter);
        mListView.setDivider(null);

        // The "datas" extra is parsed back into a JSONArray; each element is one user or contact
        // record that getView renders.
        mUserAdapter.fillNewData(AppUtil.toJsonArray(getIntentString("datas")));
    }

    private void doApplyBuddy(final JSONObject user) {
        // The progress dialog opened here is closed in every callback path below.
        showDialog();
        final RequestParams params = HttpUtil.requestParams("friendApply");
        params.addBodyParameter("userId", user.optString("id"));
        // Every request carries the same fixed remark text rather than one entered by the viewer.
        params.addBodyParameter("remark", "加个好友吧");

        x.http().post(params, new CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();

                HttpResult httpResult = HttpResult.createWith(jsonObject);

                if (httpResult == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (httpResult.isSuccess()) {
                    // The row switches to its added state only when the reply message equals this
                    // exact text; any other successful reply just shows a toast saying the request
                    // was sent.
                    if ("添加好友成功".equals(httpResult.returnMsg)) {
                        AppUtil.addKeyValue2JsonObject(user, "isFriend", true);
                        // The array is rebuilt entry by entry, putting the updated user in place
                        // of the entry whose numeric id matches (optLong gives 0 when id is
                        // absent). fillNewData then redraws the rows so setAddBtn sees the new
                        // isFriend flag.
                        JSONArray freshDatas = new JSONArray();
                        for (int i = 0; i < mUserAdapter.getCount(); i++) {
                            JSONObject each = (JSONObject) mUserAdapter.getItem(i);
                            if (each.optLong("id") == user.optLong("id")) {
                                freshDatas.put(user);
                            } else {
                                freshDatas.put(each);
                            }
                        }
                        mUserAdapter.fillNewData(freshDatas);
                        // Setting gBuddys to null drops the application's stored buddy list now
                        // that the viewer's friends have changed.
                        KTaoApplication.INSTANCE.gBuddys = null;
                    } else {
                        toast("好友申请已经发出");
                    }
                } else {
                    // A failed result shows the server's own message unchanged.
                    toast(httpResult.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // The error is passed with the request URI to HttpUtil.onError before the generic
                // error toast is shown.
                HttpUtil.onError(params.getUri(), ex);
                closeDialog();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

    /**
     * Renders the JSON records held by JsonArrayAdapter. Rows are recycled, so getView resets
     * every view it changes instead of relying on the layout's defaults.
     */
    private class UserAdpater extends JsonArrayAdapter {

        private Activity mActivity;

        public UserAdpater(Activity context) {
            super(context);
            mActivity = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_user_add_cell, null);
            }

            CircleImageView avatarImg = ViewHolder.get(convertView, R.id.user_avatar_img);
            TextView nickNameTv = ViewHolder.get(convertView, R.id.user_nickname_txt);
            TextView mobileTv = ViewHolder.get(convertView, R.id.user_mobile_txt);
            TextView addBtn = ViewHolder.get(convertView, R.id.user_add_btn);

            final JSONObject each = (JSONObject) getItem(position);

            // Visibility is reset to GONE first because a recycled row may still show the mobile
            // line of an earlier contact row.
            mobileTv.setVisibility(View.GONE);
            if (each.optBoolean("contactUser")) {
                mobileTv.setVisibility(View.VISIBLE);
            }

            // Contact rows carry a local photo URI; other records fall back to their avatar URL
            // with a thumbnail query passed through thumbUrl.
            if (StringUtils.isNotBlank(each.optString("photoUri"))) {
                Glide.with(mActivity)
                        .load(Uri.parse(each.optString("photoUri")))
                        .dontAnimate()
                        .placeholder(R.mipmap.default_avatar)
                        .into(avatarImg);
            } else {
                Glide.with(mActivity)
                        .load(thumbUrl(each.optString("avatar"), "?imageView/2/w/65"))
                        .dontAnimate()
                        .placeholder(R.mipmap.default_avatar)
                        .into(avatarImg);
            }
            // A blank nickname falls back to the mobile number.
            nickNameTv.setText(StringUtils.isNotBlank(each.optString("nickname")) ? each.optString("nickname") : each.optString("mobile"));
            // The default background is set on every call because the invite branch below switches
            // a row to a different selector, and that row may be recycled.
            convertView.setBackgroundResource(R.drawable.style_list_cell_default_white_press_gray_selector);

            if (each.optBoolean("contactUser")) {

                mobileTv.setText(each.optString("mobile"));
                JSONObject serverUser = each.optJSONObject("serverUser");

                // A contact matched to an account gets the account's nickname appended, so contact
                // name "Home" with server nickname "cat" shows as "Home(cat)". The button then
                // acts on serverUser rather than the contact record.
                if (!AppUtil.isNull(serverUser)) {
                    nickNameTv.setText(String.format("%s(%s)", nickNameTv.getText().toString(),
                            serverUser.optString("nickname")));
                    setAddBtn(addBtn, serverUser);
                } else {
                    // Contacts without an account get an invite button instead of an add button.
                    convertView.setBackgroundResource(R.drawable.style_list_cell_default_bg_press_light_gray_selector);
                    addBtn.setText("邀请");
                    addBtn.setBackgroundResource(R.drawable.round_corner_shade_gray_style);
                    int topPadding = (int) getResources().getDimension(R.dimen.common_5);
                    int leftPadding = (int) getResources().getDimension(R.dimen.common_8);
                    // Padding is applied after the background because setting a background
                    // resource can replace the view's padding.
                    addBtn.setPadding(leftPadding, topPadding, leftPadding, topPadding);
                    addBtn.setEnabled(true);
                    // The click opens an SMS composer addressed to the contact's number, with a
                    // body that includes the signed-in user's nickname.
                    addBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // "smsto:"为固定写法
                            Uri smsToUri = Uri.parse("smsto:" + each.optString("mobile"));
                            // 创建发送短息的Intent
                            Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                            // 设置短信内容
                            intent.putExtra("sms_body",
                                    String.format("【K淘】你的好友都在玩一款叫K淘的K歌交友软件，%s邀请你赶紧加入，享免费K歌优惠，戳http://tb.cn/1aVtLex", KTaoApplication.INSTANCE.getUserInfo().optString("nickname")));
                            // 开启发送短信。
                            startActivity(intent);
                        }
                    });
                }
            } else {
                setAddBtn(addBtn, each);
            }

            return convertView;
        }

        /**
         * Fully resets the button for both states, since a recycled row may still carry the other
         * state's text, background and listener.
         */
        private void setAddBtn(TextView addBtn, final JSONObject data) {
            if (data.optBoolean("isFriend")) {
                addBtn.setText("已添加");
                addBtn.setBackgroundResource(R.color.transparent);
                // A disabled button does not run its click listener, so a listener left over on a
                // recycled row cannot fire.
                addBtn.setEnabled(false);
            } else {
                addBtn.setText("添加");
                addBtn.setBackgroundResource(R.drawable.round_corner_shade_default_style);
                int topPadding = (int) getResources().getDimension(R.dimen.common_5);
                int leftPadding = (int) getResources().getDimension(R.dimen.common_8);
                addBtn.setPadding(leftPadding, topPadding, leftPadding, topPadding);
                addBtn.setEnabled(true);
                addBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // data is the record whose isFriend flag doApplyBuddy updates; for a
                        // matched contact it is the nested serverUser object.
                        doApplyBuddy(data);
                    }
                });
            }
        }
    }
}
