/*
 * Lists promotions for the current store in a pull-to-refresh list and lets the user buy one item
 * or open its detail screen. A refresh is requested 300 ms after onCreate and again whenever the
 * store changes. The refresh listener calls loadDatas, which posts queryActivity, hands the rows
 * to the adapter and then passes the comma-joined csProductId values to fetchProducts.
 * fetchProducts keeps the returned products in productDatas, which the buy button searches by id
 * to build a one-item checkout order. The taskRunning flag keeps a second list request from
 * starting while one is in flight.
 */
package com.daltarex.activity.other;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.cs.CSCheckOutActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_pull_to_refresh_listview_with_store)
public class ActivityListActivity extends BaseActivity {
    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviLayout;

    /**
     * The ListView inside the pull-to-refresh wrapper; the adapter is attached to this inner view,
     * not to the wrapper.
     */
    private ListView mListView;

    private ActivityAdapter mAdapter;

    /**
     * Set true when a list request starts and cleared in every callback; onRefresh checks it so a
     * duplicate pull ends at once instead of sending a second request.
     */
    private boolean taskRunning;

    /**
     * Products for the listed promotions, filled only by a successful fetchProducts. While it is
     * null, the buy button's lookup finds nothing and shows a data error.
     */
    private JSONArray productDatas;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#EAC01B"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        initNaviTitleWithStore();
        naviLayout.setBackgroundColor(Color.parseColor("#EAC01B"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When a request is already running or the network is down, the pull is closed
                // right away so the refresh indicator does not stay on screen.
                if (!taskRunning && isNetOk()) {
                    loadDatas();
                } else {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();

        mAdapter = new ActivityAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        // onCreate never calls loadDatas itself; the first load starts from this programmatic
        // refresh, delayed by 300 ms.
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
        // The refresh reloads promotions, and loadDatas reads getStoreId afresh, so the list
        // follows the newly chosen store.
        mPullToRefreshListView.setRefreshing(true);
    }

    public void loadDatas() {
        taskRunning = true;
        final RequestParams params = HttpUtil.requestParams("queryActivity");
        params.addBodyParameter("storeId", String.valueOf(getStoreId()));

        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // taskRunning and the refresh indicator are reset in onSuccess, onError,
                // onCancelled and onFinished alike, so the flag is cleared whichever way the
                // request ends.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                // A null result from createWith is treated as an unreadable response and shown as
                // the default HTTP error.
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    JSONArray datas = (JSONArray) result.payload;
                    mAdapter.fillNewData(datas);
                    // Builds the id list from the rows now in the adapter, skipping rows whose
                    // csProductId is missing or 0. For example, ids 12, 0 and 7 give "12,7,", and
                    // removeEnd then trims the trailing comma to "12,7".
                    StringBuilder productIds = new StringBuilder();
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        JSONObject each = (JSONObject) mAdapter.getItem(i);
                        if (each.optLong("csProductId") != 0) {
                            productIds.append(each.optString("csProductId")).append(",");
                        }
                    }
                    // If no row has a product the string is empty, and fetchProducts returns
                    // without sending anything.
                    fetchProducts(StringUtils.removeEnd(productIds.toString(), ","));
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                toast(DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException cex) {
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

    public void fetchProducts(final String ids) {
        // Blank ids mean there is nothing to look up: no dialog is shown, no request is made and
        // productDatas keeps its previous value.
        if (StringUtils.isBlank(ids)) {
            return;
        }
        // The dialog is closed from every callback, including onFinished after onSuccess, so
        // closeDialog can run twice for one request.
        showDialog();
        final RequestParams params = HttpUtil.requestParams("queryProductsByIds");
        params.addBodyParameter("ids", ids);

        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    // Replaces the whole product set in one step; the buy handler looks products
                    // up here by id.
                    productDatas = (JSONArray) result.payload;
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
                toast(DEFAULT_HTTP_ERROR);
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
     * Binds one promotion row per JSON object and handles clicks on the buy button, the detail
     * toggle and the image. Each clickable view carries its row's JSON object as its tag, so
     * onClick knows which row was hit.
     */
    private class ActivityAdapter extends JsonArrayAdapter implements View.OnClickListener {

        public ActivityAdapter(Activity context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused as they are, so every field below is set on each call
            // to keep no value from the row the view showed before.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_activity_list, null);
            }

            ImageView activityImg = ViewHolder.get(convertView, R.id.activity_img);
            TextView titleTv = ViewHolder.get(convertView, R.id.activity_title_tv);
            TextView priceTv = ViewHolder.get(convertView, R.id.activity_price_tv);
            TextView descTv = ViewHolder.get(convertView, R.id.activity_desc_tv);
            TextView rawPriceTv = ViewHolder.get(convertView, R.id.activity_raw_price_tv);
            TextView buyBtn = ViewHolder.get(convertView, R.id.activity_buy_btn);
            TextView detailBtn = ViewHolder.get(convertView, R.id.activity_detail_btn);

            JSONObject each = (JSONObject) getItem(position);
            x.image().bind(activityImg, each.optString("imgUrl"));
            titleTv.setText(each.optString("title"));
            // Cleared first so a recycled row without a price shows nothing instead of the
            // previous row's price.
            priceTv.setText("");
            if (StringUtils.isNotBlank(each.optString("price"))) {
                priceTv.setText(String.format("￥%s", each.optString("price")));
            }
            // Cleared for the same reason as the price, before an optional raw price is written.
            rawPriceTv.setText("");
            if (StringUtils.isNotBlank(each.optString("rawPrice"))) {
                rawPriceTv.setText(String.format("￥%s", each.optString("rawPrice")));
                // Strike-through is added to the paint's other flags.
                rawPriceTv.getPaint().setFlags(rawPriceTv.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            descTv.setText(each.optString("content"));
            // optBoolean gives false when showDetail is absent, so descriptions start hidden until
            // the detail button sets the flag on this row's JSON.
            boolean showDetail = each.optBoolean("showDetail");
            descTv.setVisibility(showDetail ? View.VISIBLE : View.GONE);
            detailBtn.setText(showDetail ? "关闭详情" : "显示详情");
            buyBtn.setTag(each);
            detailBtn.setTag(each);
            activityImg.setTag(each);

            buyBtn.setOnClickListener(this);
            detailBtn.setOnClickListener(this);
            activityImg.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The row's JSON object, set as the tag in getView.
            JSONObject data = (JSONObject) v.getTag();
            if (v.getId() == R.id.activity_buy_btn) {
                JSONObject product = null;
                // Searches in order for the product whose id equals the row's csProductId. The
                // null check on productDatas covers the case where product data has not arrived.
                for (int i = 0; productDatas != null && i < productDatas.length(); i++) {
                    JSONObject each = productDatas.optJSONObject(i);
                    if (each.optLong("id") == data.optLong("csProductId")) {
                        product = each;
                        break;
                    }
                }
                // With no matching product, an error showing the product id appears and no
                // checkout opens.
                if (product == null) {
                    toast("数据错误:productId->" + data.optLong("csProductId"));
                    return;
                }
                // The checkout gets a single line item with amount 1, holding the product, its id
                // and the row's store id. The store object and a fromActivity marker are passed
                // alongside it.
                JSONArray items = new JSONArray();
                JSONObject item = new JSONObject();
                AppUtil.addKeyValue2JsonObject(item, "product", product);
                AppUtil.addKeyValue2JsonObject(item, "id", product.optLong("id"));
                AppUtil.addKeyValue2JsonObject(item, "storeId", data.optJSONObject("store").optLong("id"));
                AppUtil.addKeyValue2JsonObject(item, "amount", 1);
                items.put(item);

                Map<String, Object> args = new HashMap<>();
                args.put("items", items);
                args.put("fromActivity", true);
                args.put("store", data.optJSONObject("store"));
                open(CSCheckOutActivity.class, args);
            } else if (v.getId() == R.id.activity_detail_btn) {
                // Flips showDetail on the tagged object, then rebuilds the full row array and
                // refills the adapter so the row redraws with its description shown or hidden.
                AppUtil.addKeyValue2JsonObject(data, "showDetail", data.optBoolean("showDetail") ? false : true);
                JSONArray freshDatas = new JSONArray();
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    JSONObject each = (JSONObject) mAdapter.getItem(i);
                    // Rows are matched by id, and the toggled object takes the place of the row
                    // with the same id.
                    if (each.optLong("id") == data.optLong("id")) {
                        freshDatas.put(data);
                    } else {
                        freshDatas.put(each);
                    }
                }
                mAdapter.fillNewData(freshDatas);
            } else if (v.getId() == R.id.activity_img) {
                // Tapping the image opens the detail screen with this row's JSON.
                ActivityDetailActivity.go(ActivityListActivity.this, data);
            }
        }
    }
}
