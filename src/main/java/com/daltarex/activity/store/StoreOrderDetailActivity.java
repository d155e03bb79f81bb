/*
 * Shows the details of one store room order in a pull-to-refresh list and reports the latest copy
 * of the order back to the caller. onCreate reads the order from the "data" extra and builds the
 * list with a header for status and time and a hidden footer for a cancel reason. It renders the
 * order at once through refreshOrder. A pull calls loadData, which posts the order id to
 * "storeRoomOrderDetail" and feeds a successful payload back into refreshOrder. Each refreshOrder
 * call sets result code 200 with the order JSON under "freshOrder", the shape
 * StoreOrderListActivity.onActivityResult looks for.
 */
package com.daltarex.activity.store;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.adapter.StoreOrderAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class StoreOrderDetailActivity extends StoreRechargeActivity {

    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    private JSONObject order;
    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private StoreOrderAdapter mOrderAdapter;
    private View headerView;
    private View footerView;
    /**
     * Set while a detail request is in flight, so a second pull is ignored; every callback path
     * clears it.
     */
    private boolean taskRunning;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopBgLayout.setBackgroundResource(R.color.store_color);
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "订单详情");

        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        this.order = AppUtil.toJsonObject(getIntentString("data"));

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Skipping still completes the refresh, so the pull indicator does not stay
                // spinning.
                if (taskRunning || !isNetOk()) {
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }

                loadData();
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        this.headerView = inflateView(R.layout.view_product_order_detail_header);
        this.footerView = inflateView(R.layout.view_order_remark_cell);
        // Hidden until updateUI finds a non-blank cancelReason.
        footerView.setVisibility(View.GONE);
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setDivider(null);
        mOrderAdapter = new StoreOrderAdapter(INSTANCE);
        mListView.setAdapter(mOrderAdapter);
        // Renders the order passed in the intent right away, before any network response.
        refreshOrder(order);
        // Turns the refresh indicator on 300 ms after setup; the data loading itself happens in
        // the listener above.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    /**
     * The adapter gets a one-element array holding the order itself, so the list body is built
     * from that single order between the header and footer.
     */
    private void updateUI() {
        addTextViewByIdAndStr(headerView, R.id.order_status_tv, "订单状态:" + order.optString("statusName"));
        addTextViewByIdAndStr(headerView, R.id.order_time_tv, DateUtil.formatDateTime(order.optLong("operateTs")));
        // The footer is only ever made visible here; once shown, it stays visible on later
        // refreshes.
        if (StringUtils.isNotBlank(order.optString("cancelReason"))) {
            footerView.setVisibility(View.VISIBLE);
            addTextViewByIdAndStr(footerView, R.id.order_remark_title_tv, "取消原因");
            addTextViewByIdAndStr(footerView, R.id.order_remark_tv, order.optString("cancelReason"));
        }
        JSONArray datas = new JSONArray();
        datas.put(order);
        this.mOrderAdapter.fillDatas(datas);
    }

    /**
     * Replaces the stored order, redraws it and sets the activity result on every call. The caller
     * therefore receives the last version shown, whether it came from the intent or from a reload.
     */
    public void refreshOrder(JSONObject order) {
        this.order = order;
        updateUI();
        Intent intent = new Intent();
        intent.putExtra("freshOrder", order.toString());
        setResult(200, intent);
    }

    private void loadData() {
        taskRunning = true;
        final RequestParams params = HttpUtil.requestParams("storeRoomOrderDetail");
        // The request uses the order's "id" from the original extra or from the last successful
        // reload.
        params.addBodyParameter("orderId", order.optString("id"));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                // A null HttpResult shows the default HTTP error; a non-success result shows the
                // server's returnMsg and keeps the old order on screen.
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    refreshOrder((JSONObject) result.payload);
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Logs the failure with the request URI, then resets the state and shows the
                // default error.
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
}
