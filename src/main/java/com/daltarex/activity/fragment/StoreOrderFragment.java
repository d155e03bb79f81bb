/*
 * Shows a paged list of store room orders for the "status" argument, twenty per page, fetched with
 * the "queryStoreRoomOrder" GET request. A pull refresh loads page 1 and replaces the adapter's
 * rows. Reaching the last visible item loads the next page and appends it. loadMore tells the
 * shared loadDatas which of the two happened, haveMore is recomputed from recordsTotal after each
 * success, and taskRunning keeps a second request from starting while one runs.
 */
package com.daltarex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.StoreOrderAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_signle_pull_to_refresh_listview)
public class StoreOrderFragment extends BaseFragment {

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private StoreOrderAdapter mAdapter;

    private boolean taskRunning;
    /**
     * Set by the caller just before loadDatas; onSuccess reads it to choose between replacing and
     * appending rows.
     */
    private boolean loadMore;
    /**
     * Starts false, so paging stays off until the first successful response sets it.
     */
    private boolean haveMore;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (taskRunning || !mActivity.isNetOk()) {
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
                // Appending is blocked while any request runs, including a pull refresh, so a page
                // is never added on top of a reload in progress.
                if (taskRunning)
                    return;

                if (haveMore && mActivity.isNetOk()) {
                    loadMore = true;
                    loadDatas();
                }
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new StoreOrderAdapter(mActivity);
        mAdapter.setPullToRefreshListView(mPullToRefreshListView);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);

        // Always refreshes on creation, since there is no cached order list to show first.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    /**
     * 加载订单列表（刷新或加载更多）
     */
    public void loadDatas() {
        taskRunning = true;

        // A refresh always asks for page 1. When appending, the page comes from the rows already
        // held: with 40 rows, 40 / 20 + 1 = 3.
        int page = 1;
        if (loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if (existDatas != null)
                page = existDatas.length() / 20 + 1;
        }

        RequestParams params = HttpUtil.requestParams("queryStoreRoomOrder");
        // Needs arguments to be set; if "status" is absent, getInt gives 0 and "0" is sent.
        params.addBodyParameter("status", String.valueOf(getArguments().getInt("status")));
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();

                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                    return;
                }

                if (result.isSuccess()) {
                    // The payload must be an object carrying a "data" array and a "recordsTotal"
                    // count.
                    JSONObject payload = (JSONObject) result.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    if (!loadMore)
                        mAdapter.fillDatas(datas);
                    else
                        mAdapter.addDatas(datas);
                    int total = payload.optInt("recordsTotal");
                    // With recordsTotal 45, paging stops once the adapter holds 45 rows. If the
                    // count is missing, optInt gives 0, so haveMore stays true while any rows are
                    // shown.
                    haveMore = mAdapter.getCount() == total ? false : true;
                }
                else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // A cancelled request only resets the flag and the indicator; the rows already
                // shown stay as they were.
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

    public void refreshOrder(JSONObject freshOrder) {
        // A tab never shown has no adapter yet; it loads the fresh rows when it is first shown.
        if (mAdapter != null)
            mAdapter.refreshAdapter(freshOrder);
    }

}
