/*
 * Lists the user's mall orders in pages of 20 inside a pull-to-refresh list. Pulling down reloads
 * from page 1 and replaces the adapter data. Reaching the last visible item appends the next page
 * while more records remain. The haveMore and loadMore flags, together with the adapter's current
 * data, decide which page loadDatas requests and whether the response replaces or extends the
 * list. taskRunning blocks overlapping requests. A store change and the start of the activity both
 * trigger a refresh, and a returned order updates its row in place.
 */
package com.daltarex.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.KSOrderAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class KS_OrderListActivity extends BaseActivity {

    /**
     * haveMore means the adapter holds fewer rows than the server's recordsTotal. loadMore says
     * whether the next request appends (true) or replaces (false).
     */
    private boolean haveMore;
    private boolean loadMore;
    private boolean taskRunning;
    private KSOrderAdapter mAdapter;
    private ListView mListView;
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
    }
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.pink_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "商城订单");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull while a request is running, or while offline, only ends the spinner.
                // Otherwise it forces a page-1 reload.
                if (taskRunning || !isNetOk()) {
                    mPullToRefreshListView.onRefreshComplete();
                } else {
                    loadMore = false;
                    loadDatas();
                }
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
                // Nothing happens while a request is running, when no more pages remain, or when
                // offline. The empty branches exist only to skip those cases.
                if (taskRunning || !haveMore) {
                } else if (!isNetOk()) {
                } else {
                    loadMore = true;
                    loadDatas();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new KSOrderAdapter(INSTANCE);
        mAdapter.setPullToRefreshListView(mPullToRefreshListView);
        mListView.setDivider(null);
        mListView.setAdapter(mAdapter);

        // After 300 ms the list enters the refreshing state programmatically, which drives the
        // refresh listener and loads page 1.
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
        // Putting the list into the refreshing state goes through the refresh listener, so a store
        // change reloads from page 1.
        mPullToRefreshListView.setRefreshing(true);
    }

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    /**
     * The page is derived from the rows already loaded, using the page size of 20 sent below. For
     * example, with 40 rows loaded the request is for page 40 / 20 + 1 = 3. A refresh, or a state
     * with no more pages, stays on page 1.
     */
    public void loadDatas() {
        taskRunning = true;
        int page = 1;
        if (loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if (existDatas != null)
                page = (existDatas.length() / 20) + 1;
        }
        RequestParams params = HttpUtil.requestParams("queryMallOrder");
        // Every request sends status 0 and a page size of 20. The 20 must match the divisor used
        // for the page number.
        params.addBodyParameter("status", "0");
        params.addBodyParameter("page",String.valueOf(page));
        params.addBodyParameter("pageSize",String.valueOf(20));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        JSONObject payload = (JSONObject) result.payload;
                        JSONArray datas= payload.optJSONArray("data");
                        // A refresh replaces the adapter's data, while a load-more appends to it.
                        if (loadMore == false) {
                            mAdapter.fillDatas(datas);
                        } else {
                            mAdapter.addDatas(datas);
                        }
                        int total = payload.optInt("recordsTotal");
                        // For example, with recordsTotal 45 and 40 rows held, haveMore stays true.
                        // At 45 rows it becomes false, and further last-item events are ignored.
                        haveMore = (mAdapter.getCount() == total) ? false : true;
                    } else {
                        toast(result.returnMsg);
                    }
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
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 300 with result 200 carries the updated order as a JSON string in the "order"
        // extra. Only that order is refreshed in the adapter, without reloading the list.
        if (300 == requestCode && resultCode == 200) {
            JSONObject order = AppUtil.toJsonObject(data.getStringExtra("order"));
            mAdapter.refreshAdapter(order);
        }
    }
}
