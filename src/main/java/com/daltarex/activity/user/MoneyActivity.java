/*
 * Shows the balance and a paged money log for the store currently selected through the inherited
 * store picker, with recharge reached from the right-hand navigation button. fetchMoney loads
 * balances for all of the user's stores into myStoresMoney at once, and showMoney reads the entry
 * for the current store, so switching stores needs no new balance request. loadDatas fetches log
 * pages of 20 rows through the pull-to-refresh list, and taskRunning stops a second load from
 * starting while one is running. loadMore decides whether a page replaces or extends the list, and
 * haveMore stops paging once the row count reaches the server's total. Store changes and
 * successful payments both show the balance again and restart the list from page one.
 */
package com.daltarex.activity.user;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.store.StoreRechargeActivity;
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
public class MoneyActivity extends StoreRechargeActivity {

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    @ViewInject(R.id.navi_top_bg_layout)
    private LinearLayout naviLayout;

    private MoneyLogAdapter mAdapter;

    /**
     * True while the pending request is a next-page load, so its result is appended instead of
     * replacing the list; the refresh listener sets it false and the last-item listener sets it
     * true before calling loadDatas.
     */
    private boolean loadMore;
    /**
     * False until a page arrives and whenever the loaded row count equals the server's
     * recordsTotal; while it is false, reaching the last item loads nothing.
     */
    private boolean haveMore;
    /**
     * Set just before a log request is sent and cleared by every callback of that request, so a
     * pull or a scroll to the end cannot start a second overlapping load.
     */
    private boolean taskRunning;

    private View mHeaderView;
    private TextView moneyTv;

    /**
     * Balance text per store id from the last queryMyStoreMoney reply; a store with no entry is
     * shown as 0.
     */
    private Map<Long, String> myStoresMoney = new HashMap<>();

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the status bar with the same light gray that initNaviHeadView gives the navigation
        // bar, each time this override sets a layout.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.light_gray));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        // The title comes from the store-aware helper of the parent class, with a down triangle
        // beside it, and the right-hand text leads to onNaviRightClick.
        initNaviTitleWithStore();
        naviLayout.setBackgroundColor(getResources().getColor(R.color.light_gray));
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back_black);
        showViewById(R.id.navi_right_layout);
        setImageResByResId(R.id.navi_title_img, R.mipmap.down_triangle);
        setTextColor(R.id.navi_title_txt, R.color.black);
        setTextColor(R.id.navi_right_txt, R.color.black);
        addTextViewByIdAndStr(R.id.navi_right_txt, "充值");
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        // Starts the inherited recharge flow.
        tryPay();
    }

    @Override
    public JSONArray getRechargeDatas() {
        // Reads the recharge options of the selected store and falls back to an empty array, so
        // callers never receive null when the store has none.
        JSONArray rechargeDatas = getCurrentStore().optJSONArray("rechargeDatas");
        return rechargeDatas == null ? new JSONArray() : rechargeDatas;
    }

    @Override
    public void paySuccess() {
        super.paySuccess();

        // After a recharge the balances are fetched again and the log is reloaded through the
        // refresh listener, so the new balance and entry both show.
        fetchMoney();
        mPullToRefreshListView.setRefreshing(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initNaviHeadView();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull while a request is running or with no network ends the spinner at once
                // instead of queuing a load.
                if (taskRunning || !isNetOk()) {
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                // A pull always restarts from page one and replaces the list.
                loadMore = false;
                loadDatas();
            }
        });

        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Paging only starts when no request is running, an earlier reply reported more
                // rows and the network is up.
                if (taskRunning || !haveMore || !isNetOk()) return;
                loadMore = true;
                loadDatas();
            }
        });
        // The balance header sits above the log rows and shows 0 until fetchMoney returns.
        mHeaderView = inflateView(R.layout.view_money_header);
        moneyTv = mHeaderView.findViewById(R.id.value_txt);
        ((TextView) mHeaderView.findViewById(R.id.unit_txt)).setText("元");
        moneyTv.setText("0");

        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.addHeaderView(mHeaderView);
        mAdapter = new MoneyLogAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        // Starts the first log load 300 ms after creation by putting the list into its refreshing
        // state; the refresh listener set above then performs the load.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
        // Balances load alongside the log; neither request waits for the other.
        fetchMoney();
    }

    @Override
    protected void storeChanged(JSONObject store) {
        super.storeChanged(store);
        // Clears the recharge data kept for the previous store, then shows the new store's cached
        // balance and reloads its log from page one.
        rechargeData = null;
        showMoney();
        mPullToRefreshListView.setRefreshing(true);
    }

    private void showMoney() {
        // Looks up the cached balance for the current store id; a missing or blank value shows as
        // 0, for example before fetchMoney has answered.
        String money = myStoresMoney.get(getStoreId());
        moneyTv.setText(StringUtils.isNotBlank(money) ? money : "0");
    }

    private void fetchMoney() {
        // One request returns every store of the user with its balance; each entry's store.id
        // becomes the map key and its blanceYuan text the value, overwriting any older value for
        // the same store.
        RequestParams params = HttpUtil.requestParams("queryMyStoreMoney");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult rs = HttpResult.createWith(jsonObject);
                if (rs == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (rs.isSuccess()) {
                    JSONArray datas = (JSONArray) rs.payload;
                    for (int i = 0; datas != null && i < datas.length(); ++i) {
                        JSONObject each = datas.optJSONObject(i);
                        long storeId = each.optJSONObject("store").optLong("id");
                        myStoresMoney.put(storeId, each.optString("blanceYuan"));
                    }
                    // Updates only the current store's label; the other stores' values wait in the
                    // map until storeChanged calls showMoney.
                    showMoney();
                } else {
                    toast(rs.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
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
     * 加载列表数据
     */
    public void loadDatas() {
        // Store id 0 means no store is selected, so the spinner is stopped and nothing is
        // requested.
        if (getStoreId() == 0) {
            mPullToRefreshListView.onRefreshComplete();
            return;
        }
        // Page numbers start at 1 and follow from the rows already loaded at 20 per page: 40 rows
        // give 40 / 20 + 1 = 3, and 45 rows also give 3 because of integer division.
        int page = 1;
        if (loadMore && haveMore) {
            JSONArray datas = mAdapter.getDatas();
            if (datas != null) page = datas.length() / 20 + 1;
        }

        // Set before sending so the listeners ignore further triggers until a callback clears it.
        taskRunning = true;
        RequestParams params = HttpUtil.requestParams("queryMyStoreMoneyRecord");
        params.addBodyParameter("id", String.valueOf(getStoreId()));
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                HttpResult rs = HttpResult.createWith(jsonObject);
                if (rs == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (rs.isSuccess()) {
                    JSONObject payload = (JSONObject) rs.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    // A refresh replaces all rows with page one; a next-page load appends its
                    // rows.
                    if (!loadMore) {
                        mAdapter.fillNewData(datas);
                    } else {
                        mAdapter.addDatas(datas, false);
                    }
                    int total = payload.optInt("recordsTotal");
                    // More pages remain while the adapter count differs from recordsTotal; with a
                    // total of 45, the third page brings the count to 45 and paging stops.
                    haveMore = mAdapter.getCount() != total;
                } else {
                    toast(rs.returnMsg);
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

    /**
     * Draws one log row per JSON record, using its remark as the title, its createTs formatted as
     * date and time, and its moneyYuan amount.
     */
    public class MoneyLogAdapter extends JsonArrayAdapter {

        public MoneyLogAdapter(Activity context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated once and then reused; ViewHolder.get finds the child views in
                // the recycled row.
                convertView = mInflater.inflate(R.layout.adapter_money_log_cell, null);
            }
            TextView titleTv = ViewHolder.get(convertView, R.id.title_txt);
            TextView remarkTv = ViewHolder.get(convertView, R.id.remark_txt);
            TextView moneyTv = ViewHolder.get(convertView, R.id.money_txt);

            JSONObject each = (JSONObject) getItem(position);
            titleTv.setText(each.optString("remark"));
            remarkTv.setText(DateUtil.formatDateTime(each.optLong("createTs")));

            String moneyYuan=each.optString("moneyYuan");
            moneyTv.setText(moneyYuan);
            // Amounts whose text begins with a minus sign, such as -12.50, are colored red; all
            // others, including 30.00 and blank text, get the fixed color below.
            if(StringUtils.isNotBlank(moneyYuan)&&moneyYuan.substring(0,1).equals("-")){
                moneyTv.setTextColor(AppUtil.getColorStateList(R.color.red));
            }else{
                moneyTv.setTextColor(Color.parseColor("#319500"));
            }
            return convertView;
        }
    }
}
