/*
 * Shows one forum post with its replies in a pull-to-refresh list, and lets the user reply to the
 * post or to a reply, delete their own post or replies, or send a report request. The post's JSON
 * arrives as the "data" intent extra, is drawn as the list header by BbsAdapter, and each change
 * to it is passed back to the caller through setResult. loadDatas pages replies 20 at a time into
 * the inner BbsCommentAdpater; taskRunning, loadMore, haveMore and loadedCount are shared between
 * the list listeners and the request callbacks. doTask sends the other actions behind a progress
 * dialog, choosing the request from a flag and from replyIndex, which the row reply buttons set.
 */
package com.daltarex.activity.kba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.CircleImageView;
import com.android.widgets.DialogAlert;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.BbsAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_bbs_detail)
public class BbsDetailActivity extends BaseActivity {

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.reply_content_et)
    private EditText replyContentEt;

    private ListView mListView;

    private View headerView;

    /**
     * True while a reply page request is in flight; both list listeners check it so that two page
     * loads never overlap.
     */
    private boolean taskRunning;
    /**
     * Set by the listener that starts a load: false for pull-to-refresh, which replaces the list,
     * and true for reaching the last row, which appends.
     */
    private boolean loadMore;
    /**
     * Starts false, so the last-row listener does nothing until a page has loaded and shown that
     * the server holds more replies.
     */
    private boolean haveMore;
    /**
     * Replies of the server's list that the loaded pages hold, less those deleted here: the next page
     * starts after them. A reply posted here is not counted, as the rows shown are.
     */
    private int loadedCount;

    private BbsCommentAdpater mCommentAdapter;

    /**
     * The post being shown. Reply and delete results change its replyCount in place, and it is
     * resent to the caller each time.
     */
    private JSONObject data;

    private BbsAdapter mBbsAdapter;

    private final int FLAG_JUBAO = 10;
    private final int FLAG_ZAN = 11;
    private final int FLAG_COMMENT = 12;
    private final int FLAG_DELETE = 13;
    private final int FLAG_DELETE_COMMENT = 14;

    /**
     * Position in the reply list of the reply being answered, or -1 when the answer goes to the
     * post itself. It decides both the request method and the input hint.
     */
    private int replyIndex = -1;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "详情");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);

        showViewById(R.id.navi_right_layout);
        setTextColor(R.id.navi_right_txt, R.color.white);

        // A post without a creator is read as an empty object, so the type check fails and the
        // right button shows "举报".
        JSONObject creator = data.optJSONObject("creator");
        if (creator == null) {
            creator = new JSONObject();
        }

        // The post can be deleted only when its creator has type 1 and the same id as the
        // signed-in user. Rows use the same rule to show their delete button.
        if (creator.optInt("type") == 1 && creator.optLong("id") == KTaoApplication.INSTANCE.getUserInfo()
                .optLong("id")) {
            addTextViewByIdAndStr(R.id.navi_right_txt, "删除");
        } else {
            addTextViewByIdAndStr(R.id.navi_right_txt, "举报");
        }
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        // The action is chosen by the label set in initNaviHeadView, so the two texts must stay
        // the same in both places.
        if ("删除".equals(tvTxt(R.id.navi_right_txt))) {
            new DialogAlert(this, "确认删除该帖子?", new DialogAlert.AlertListener() {
                @Override
                public void onCancel() {

                }
                @Override
                public void onConfrim() {
                    doTask(FLAG_DELETE);
                }
            }).show();
        } else {
            new DialogAlert(this, "确认举报该帖子?", new DialogAlert.AlertListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onConfrim() {
                    doTask(FLAG_JUBAO);
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // data must be parsed before initNaviHeadView and updateBbsUI, because both read it.
        data = AppUtil.toJsonObject(getIntentString("data"));
        initNaviHeadView();
        updateReplyPlaceHolder();
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {

                // The pull gesture has already started the indicator, so it is stopped here even
                // when no request is made.
                if (taskRunning || !isNetOk()) {
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }

                loadMore = false;
                loadDatas();
            }
        });

        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (!taskRunning && haveMore && isNetOk()) {
                    loadMore = true;
                    loadDatas();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        headerView = inflateView(R.layout.adapter_bbs_list_cell);
        mBbsAdapter = new BbsAdapter(INSTANCE);
        updateBbsUI(data);
        // The header is added before setAdapter; on older platform versions, adding a header after
        // the adapter is set throws.
        mListView.addHeaderView(headerView);
        mCommentAdapter = new BbsCommentAdpater(INSTANCE);
        mListView.setAdapter(mCommentAdapter);
        // Shows the refresh state after a short delay. Replies are only ever loaded by loadDatas,
        // which the refresh listener above runs.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    /**
     * Redraws the header from the given post and stores it as this screen's RESULT_OK data under
     * "freshData", so the caller receives the latest copy whenever the screen closes.
     */
    public void updateBbsUI(JSONObject data) {
        mBbsAdapter.initView(headerView, data, true);
        Intent intent = new Intent();
        intent.putExtra("freshData", data.toString());
        setResult(Activity.RESULT_OK, intent);
    }

    @Event(R.id.reply_send_btn)
    private void sendCommentClick(View view) {
        if (view.getId() == R.id.reply_send_btn) {
            if (etIsNull(replyContentEt)) {
                toast("回复内容不符合要求");
                return;
            }
            hideKb();
            doTask(FLAG_COMMENT);
        }
    }

    private void loadDatas() {
        taskRunning = true;
        int page = 1;
        // Page 1 is used for a refresh, or when the adapter holds no array yet.
        if (loadMore && haveMore) {
            JSONArray existDatas = mCommentAdapter.getDatas();
            if (existDatas != null) {
                // Pages hold 20 replies, so the next page is the loaded count divided by 20, plus
                // one. For example, 40 loaded replies request page 3, and so do 45, because integer
                // division drops the remainder.
                page = loadedCount / 20 + 1;
            }
        }
        // Index in the server's list of this page's first reply: page 3 starts at 40.
        final int from = (page - 1) * 20;
        RequestParams params = HttpUtil.requestParams("queryTopicPartakeReply");
        params.addBodyParameter("id", data.optString("id"));
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();

                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    JSONObject payload = (JSONObject) result.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    // A refresh replaces every row with page 1.
                    if (!loadMore) {
                        mCommentAdapter.fillNewData(datas);
                    } else {
                        // A page can hold replies shown already (after one was deleted or posted
                        // here): only the others are added, so the rows shown keep their places.
                        JSONArray fresh = new JSONArray();
                        for (int i = 0; datas != null && i < datas.length(); i++) {
                            boolean shown = false;
                            for (int j = 0; j < mCommentAdapter.getCount(); j++) {
                                shown |= ((JSONObject) mCommentAdapter.getItem(j)).optLong("id") == datas.optJSONObject(i).optLong("id");
                            }
                            if (!shown) {
                                fresh.put(datas.opt(i));
                            }
                        }
                        mCommentAdapter.addDatas(fresh, false);
                    }
                    int total = payload.optInt("recordsTotal");
                    // The server position after this page: page 3 returning 15 replies gives 40 +
                    // 15 = 55. If recordsTotal is 55, haveMore becomes false.
                    loadedCount = from + (datas == null ? 0 : datas.length());

                    // Paging stops when the loaded replies reach the server's recordsTotal.
                    haveMore = loadedCount < total;
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFinished() {
                // The flag and the indicator are cleared here as well as in each outcome callback,
                // so a load can never leave them set.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    /**
     * args is used only by FLAG_DELETE_COMMENT, whose first element must be the reply's
     * JSONObject. The dialog shown here is closed in each callback.
     */
    private void doTask(final int flag, final Object... args) {
        showDialog();
        String method = "";
        if (flag == FLAG_JUBAO) {
            method = "topicPartakeReport";
        } else if (flag == FLAG_DELETE) {
            method = "topicPartakeDelete";
        } else if (flag == FLAG_COMMENT) {
            // A reply goes to the post when replyIndex is -1, and otherwise to the reply at that
            // position.
            if (replyIndex == -1) {
                method = "topicPartakeReply";
            } else {
                method = "topicPartakeReplyComment";
            }
        } else if (flag == FLAG_DELETE_COMMENT) {
            method = "topicPartakeReplyDelete";
        }
        RequestParams params = HttpUtil.requestParams(method);
        // Comment deletes send the reply id, replies send their target and the input text, and the
        // two remaining flags send the post id.
        if (flag == FLAG_DELETE_COMMENT) {
            if (args != null) {
                params.addBodyParameter("replyId", ((JSONObject) args[0]).optString("id"));
            }
        } else if (flag == FLAG_COMMENT) {
            if (replyIndex == -1) {
                params.addBodyParameter("id", data.optString("id"));
            } else {
                params.addBodyParameter("replyId", ((JSONObject) mCommentAdapter.getItem(replyIndex)).optString("id"));
            }
            params.addBodyParameter("content", etTxt(replyContentEt));
        } else {
            params.addBodyParameter("id", data.optString("id"));
        }

        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {

                closeDialog();

                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    if (flag == FLAG_JUBAO) {
                        toast("举报成功");
                    } else if (flag == FLAG_DELETE) {
                        toast("删除成功");
                        // This code, set after updateBbsUI's RESULT_OK, is the result the caller
                        // receives for a deleted post.
                        setResult(200);
                        goBack();
                    } else if (flag == FLAG_DELETE_COMMENT) {
                        toast("删除成功");
                        if (args != null) {
                            JSONObject deletedData = (JSONObject) args[0];
                            mCommentAdapter.removeData(deletedData);
                            // One fewer reply is held, so the next page starts one place earlier.
                            // The post's replyCount drops to match.
                            loadedCount--;
                            AppUtil.addKeyValue2JsonObject(data, "replyCount", data.optInt("replyCount") - 1);
                            updateBbsUI(data);
                        }
                    } else if (flag == FLAG_COMMENT) {
                        // Only replies to the post change its replyCount; answers to a reply leave
                        // it as it is.
                        if (replyIndex == -1) {
                            AppUtil.addKeyValue2JsonObject(data, "replyCount", data.optInt("replyCount") + 1);
                            updateBbsUI(data);
                        }
                        JSONObject freshData = (JSONObject) result.payload;
                        // The next send goes to the post again unless another reply button is
                        // tapped. The new reply is placed first, which moves each row below it
                        // down one floor label.
                        replyIndex = -1;
                        mCommentAdapter.addFirstData(freshData);
                        replyContentEt.setText("");
                        updateReplyPlaceHolder();
                        toast("回复成功");
                    }
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

    /**
     * The hint names the target the way rows label their position: index 0 gives "回复沙发", index 2
     * gives "回复3楼", and -1 gives "回复楼主".
     */
    private void updateReplyPlaceHolder() {
        if (replyIndex != -1) {
            String postionDesc = "沙发";
            if (replyIndex > 0) {
                postionDesc = (replyIndex + 1) + "楼";
            }
            replyContentEt.setHint("回复" + postionDesc);
        } else {
            replyContentEt.setHint("回复楼主");
        }
    }

    /**
     * Reply list adapter. As the click listener for both row buttons, it reads each row's reply or
     * position from the button tag and calls back into the activity's doTask and replyIndex.
     */
    private class BbsCommentAdpater extends JsonArrayAdapter implements View.OnClickListener {

        private BaseActivity mActivity;

        public BbsCommentAdpater(Activity context) {
            super(context);
            mActivity = (BaseActivity) context;
        }

        /**
         * Keeps every row whose id differs from the given reply, so all rows sharing that id are
         * dropped, then reloads the adapter with what remains.
         */
        public void removeData(final JSONObject data) {
            JSONArray freshDatas = new JSONArray();
            for (int i = 0; i < getCount(); i++) {
                JSONObject each = (JSONObject) getItem(i);
                if (each.optLong("id") != data.optLong("id")) {
                    freshDatas.put(each);
                }
            }

            fillNewData(freshDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are reused, so each view's text and visibility below is set on every call.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_bbs_comment_cell, null);
            }

            CircleImageView avatarImg = ViewHolder.get(convertView, R.id.comment_user_avatar_img);
            TextView nickNameTv = ViewHolder.get(convertView, R.id.comment_user_nickname_tv);
            TextView positionTv = ViewHolder.get(convertView, R.id.comment_position_tv);
            TextView parentContentTv = ViewHolder.get(convertView, R.id.comment_reply_content_tv);
            TextView contentTv = ViewHolder.get(convertView, R.id.comment_content_tv);
            TextView timeTv = ViewHolder.get(convertView, R.id.comment_create_time_tv);
            TextView deleteBtn = ViewHolder.get(convertView, R.id.comment_delete_tv);
            TextView replyBtn = ViewHolder.get(convertView, R.id.comment_reply_tv);

            JSONObject each = (JSONObject) getItem(position);
            JSONObject creator = each.optJSONObject("creator");

            Glide.with(mActivity).load(creator.optString("avatar")).dontAnimate().into(avatarImg);
            nickNameTv.setText(creator.optString("nickname"));
            positionTv.setText(position == 0 ? "沙发" : String.format("%d楼", (position + 1)));
            contentTv.setText(each.optString("content"));
            // Hidden first, so a reused row does not keep the quote of an earlier reply.
            parentContentTv.setVisibility(View.GONE);
            String parentContent = each.optString("parentContent");
            if (StringUtils.isNotBlank(parentContent)) {
                // Text between << and >> is shown highlighted
                parentContentTv.setText(Html.fromHtml(parentContent.replace("<<", "<font color='#28a6ff'>").replace
                        (">>", "</font>")));
                parentContentTv.setVisibility(View.VISIBLE);
            }
            timeTv.setText(DateUtil.showDetailTime(each.optLong("createTs")));
            deleteBtn.setVisibility(creator.optInt("type") == 1 && creator.optLong("id") == KTaoApplication.INSTANCE
                    .getUserInfo().optLong("id") ? View.VISIBLE : View.GONE);
            // The delete button carries the row's JSON for the delete request, and the reply
            // button carries the row position for replyIndex.
            deleteBtn.setTag(each);

            replyBtn.setTag(position);

            deleteBtn.setOnClickListener(this);
            replyBtn.setOnClickListener(this);

            return convertView;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.comment_delete_tv) {
                final JSONObject data = (JSONObject) v.getTag();
                new DialogAlert(mActivity, "确认删除该回复?", new DialogAlert.AlertListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfrim() {
                        doTask(FLAG_DELETE_COMMENT, data);
                    }
                }).show();
            } else if (v.getId() == R.id.comment_reply_tv) {
                // Only the target and the hint change here; nothing is sent until the send button
                // is pressed.
                replyIndex = (Integer) v.getTag();
                updateReplyPlaceHolder();
            }
        }
    }
}
