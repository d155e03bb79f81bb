/*
 * Lists orders in pages of 20 inside a pull-to-refresh list. Pulling the list, a store change, or
 * a matching activity result reloads from page one, and reaching the last row appends the next
 * page. The loadMore, haveMore and taskRunning flags are shared between the listeners and
 * loadDatas. The listeners set loadMore before calling loadDatas, loadDatas picks the page from
 * how many rows the adapter already holds, and the reply either replaces or appends rows and then
 * recomputes haveMore from the server's total.
 */
package com.daltarex.activity.cs;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.AppT;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.store.StoreRechargeActivity;
import com.daltarex.adapter.CSOrderAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 类描述：超市订单列表
 */
@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class CSOrderListActivity extends StoreRechargeActivity {

    /**
     * Chooses whether the next reply replaces the list (false) or is appended to it (true); each
     * listener sets it just before calling loadDatas.
     */
    private boolean loadMore;
    /**
     * True while the adapter holds fewer rows than the server's total. It starts false, so paging
     * only begins after a first successful load.
     */
    private boolean haveMore;

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;

    private CSOrderAdapter mAdapter;
    /**
     * Blocks a second load while one is in flight; cleared in every request callback.
     */
    private boolean taskRunning;

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#cb3863"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundColor(Color.parseColor("#cb3863"));
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "超市订单");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (!taskRunning && isNetOk()) {
                    // A pull always starts over from page one.
                    loadMore = false;
                    loadDatas();
                } else {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging needs an idle request slot and known remaining rows; with no network
                // nothing happens and no message is shown.
                if (!taskRunning && haveMore) {
                    if (isNetOk()) {
                        loadMore = true;
                        loadDatas();
                    }
                }
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new CSOrderAdapter(INSTANCE);
        mAdapter.setPullToRefreshListView(mPullToRefreshListView);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    @Override
    protected void storeChanged(JSONObject store) {
        super.storeChanged(store);
        // A store change reloads the list through the refresh listener, which resets it to page
        // one.
        mPullToRefreshListView.setRefreshing(true);
    }

    /**
     * 加载订单
     */
    public void loadDatas() {
        taskRunning = true;
        int page = 1;
        // The page is computed only when appending; every other load asks for page 1.
        if (loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if (existDatas != null) {
                // Pages hold 20 rows, matching the pageSize sent below; for example 40 loaded rows
                // give 40 / 20 + 1 = page 3.
                page = existDatas.length() / 20 + 1;
            }
        }
        final RequestParams params = HttpUtil.requestParams("queryCSOrder");
        params.addBodyParameter("status", "0");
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
                    // 分页数据
                    JSONArray datas = payload.optJSONArray("data");
                    // A fresh load replaces the adapter's rows, while a paging load appends the
                    // new page after them.
                    if (!loadMore) {
                        mAdapter.fillDatas(datas);
                    } else {
                        mAdapter.addDatas(datas);
                    }
                    int total = payload.optInt("recordsTotal");
                    // With a total of 45, the list keeps paging after 20 and after 40 rows, and
                    // stops once the count reaches 45.
                    haveMore = mAdapter.getCount() != total;
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), throwable);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFinished() {
                // Called after any outcome, so the flag and spinner are reset even when the reply
                // was a failure.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result for request code 300 carrying result code 200 reloads the list from page
        // one.
        if (300 == requestCode && resultCode == 200) {
            mPullToRefreshListView.setRefreshing(true);
        }
    }

}
