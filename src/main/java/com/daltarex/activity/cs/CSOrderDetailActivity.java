/*
 * Shows one order that arrives as JSON in the "data" intent extra, then reloads it from the server
 * by its id. onCreate builds a pull-to-refresh list with three parts: a header for status and
 * time, a single adapter row holding the order, and a footer for the remark with one inflated row
 * per item. It draws the passed order at once and starts a refresh 300 ms later. Each refresh
 * posts the order id, and a successful reply replaces the shared order field through refreshOrder,
 * which redraws all three parts. The taskRunning flag keeps two requests from running at once.
 */
package com.daltarex.activity.cs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.store.StoreRechargeActivity;
import com.daltarex.adapter.CSOrderAdapter;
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

/**
 * 类描述：订单详情
 */
@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class CSOrderDetailActivity extends StoreRechargeActivity {

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    /**
     * Set true when loadData starts a request and cleared again in every callback, so pulls made
     * while a request is in flight are ignored.
     */
    private boolean taskRunning;

    /**
     * 用于填充头部的数据
     */
    private View headerView;
    /**
     * Footer cell that holds the remark text and the container for item rows.
     */
    private View footerView;
    private LinearLayout itemsLayout;
    /**
     * Current order JSON, first parsed from the intent and later replaced by each successful
     * reply; updateUI reads every field from here.
     */
    private JSONObject order;
    private CSOrderAdapter mOrderAdapter;

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviTopBgLayout;

    /**
     * Colours the status bar right after the layout is set, so it matches the navigation bar
     * colour used below.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#cb3863"));
    }

    @Override
    protected void initNaviHeadView() {
        // The parent sets up the navigation views first; the colours, title and back icon set here
        // then override its defaults.
        super.initNaviHeadView();
        naviTopBgLayout.setBackgroundColor(Color.parseColor("#cb3863"));
        naviTopLayout.setBackgroundColor(Color.parseColor("#cb3863"));
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "订单详情");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();

        // The order id sent by loadData comes from this parsed object.
        order = AppUtil.toJsonObject(getIntentString("data"));

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When a request is already running or there is no network, the spinner is stopped
                // at once instead of being left spinning.
                if (!taskRunning && isNetOk()) {
                    loadData();
                } else {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();

        headerView = inflateView(R.layout.view_product_order_detail_header);
        headerView.setBackgroundColor(Color.parseColor("#cb3863"));

        footerView = inflateView(R.layout.view_order_remark_cell);
        // Item rows are added to this layout inside the footer rather than as list rows, so the
        // adapter only ever holds the order itself.
        itemsLayout = footerView.findViewById(R.id.order_items_layout);

        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setDivider(null);

        mOrderAdapter = new CSOrderAdapter(INSTANCE);
        mListView.setAdapter(mOrderAdapter);
        // Draws the order passed in the intent straight away, so the screen is filled before the
        // server reply arrives.
        refreshOrder(order);

        // After a 300 ms delay the widget is put into its refreshing state, which runs the refresh
        // listener above and so loads fresh data.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    private void updateUI() {
        addTextViewByIdAndStr(headerView, R.id.order_status_tv, "订单状态:" + order.optString("statusName"));
        addTextViewByIdAndStr(headerView, R.id.order_time_tv, DateUtil.formatDateTime(order.optLong("operateTs")));

        addTextViewByIdAndStr(footerView, R.id.order_remark_title_tv, "订单备注");
        addTextViewByIdAndStr(footerView, R.id.order_remark_tv,
                (StringUtils.isBlank(order.optString("remark")) ? "无" : order.optString("remark")));

        // The adapter is given a one-element array holding just this order, so the list shows
        // exactly one row between header and footer.
        JSONArray datas = new JSONArray();
        datas.put(order);
        mOrderAdapter.fillDatas(datas);

        // Old item rows are cleared first; without this every refresh would add the items again
        // below the earlier ones.
        itemsLayout.removeAllViews();

        JSONArray items = order.optJSONArray("items");
        // A missing "items" array leaves the footer with no item rows.
        for (int i = 0; items != null && i < items.length(); i++) {
            View view = inflateView(R.layout.adapter_shop_checkout_product_cell);
            TextView nameTv = ViewHolder.get(view, R.id.product_name_txt);
            TextView amountTv = ViewHolder.get(view, R.id.product_amount_txt);
            TextView priceTv = ViewHolder.get(view, R.id.product_price_txt);

            JSONObject each = items.optJSONObject(i);
            JSONObject product = each.optJSONObject("product");

            nameTv.setText(product.optString("name"));
            int amount = each.optInt("amount"), eachPrice = product.optInt("price");
            amountTv.setText("X" + amount);
            // The line total is price times amount in integer arithmetic; for example price 5 and
            // amount 3 show "￥15".
            priceTv.setText(String.format("￥%d", eachPrice * amount));
            itemsLayout.addView(view);
        }
    }

    /**
     * Swaps in the given order object and redraws every part of the screen from it.
     */
    public void refreshOrder(JSONObject order) {
        this.order = order;
        updateUI();
    }

    private void loadData() {
        taskRunning = true;
        final RequestParams params = HttpUtil.requestParams("CSOrderDetail");
        params.addBodyParameter("orderId", order.optString("id"));

        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                // A null result is treated like a network failure and shows the default error
                // text.
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    // The payload is taken to be the full order object and replaces the current
                    // one.
                    refreshOrder((JSONObject) result.payload);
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
                // Runs after success, error or cancel, so the flag and spinner are reset whichever
                // way the request ended.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }
}
