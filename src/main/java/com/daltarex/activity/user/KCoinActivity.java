/*
 * Shows the user's K coin balance in a list header, with a paged history of K coin changes below
 * it loaded from queryMyKCoinRecord, 20 rows per page. Pulling to refresh reloads page 1 and
 * replaces the rows, and reaching the last row appends the next page while more remain. The
 * listeners and loadDatas share taskRunning, loadMore and haveMore to stop overlapping requests,
 * choose between replacing and appending, and stop paging at recordsTotal. The header starts from
 * the balance cached in the application's user info, and each successful response that carries
 * user info in its extra field updates both that cache and the header.
 */
package com.daltarex.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.JsonArrayAdapter;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class KCoinActivity extends BaseActivity {
    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private KCoinLogAdapter mAdapter;
    /**
     * The header that holds the balance; it is created in onCreate and added to the list before
     * the adapter.
     */
    private View mHeaderView;
    /**
     * The balance text inside the header, rewritten whenever a response brings fresh user info.
     */
    private TextView kCoinTv;

    /**
     * Set while a request is pending; both listeners return early while it is true.
     */
    private boolean taskRunning;
    /**
     * false replaces the history rows on success, and true appends them and selects a later page.
     */
    private boolean loadMore;
    /**
     * Starts false, so paging waits for a successful load that reports fewer rows held than
     * recordsTotal.
     */
    private boolean haveMore;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.light_gray));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt, "我的K币");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Do work to refresh the list here.
                if (taskRunning || !isNetOk()) {
                    // Ends the pull indicator when no request will be sent; otherwise it would
                    // keep showing.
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
                // Paging needs no pending request, more rows on the server and a working network.
                if (taskRunning || !haveMore || !isNetOk()) return;
                loadMore = true;
                loadDatas();
            }
        });
        mHeaderView = inflateView(R.layout.view_money_header);
        kCoinTv = mHeaderView.findViewById(R.id.value_txt);
        TextView unitTv = mHeaderView.findViewById(R.id.unit_txt);
        unitTv.setText("K币");
        // Shows the cached balance at once, so the header is filled before the first response
        // arrives.
        kCoinTv.setText(KTaoApplication.INSTANCE.getUserInfo().optString("kCoin"));
        mListView = mPullToRefreshListView.getRefreshableView();
        // The header is added before setAdapter because older platform versions refuse a header
        // added after an adapter is set. The adapter's positions count only its own rows, not the
        // header.
        mListView.addHeaderView(mHeaderView);
        mAdapter = new KCoinLogAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);

        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calls the refresh listener after a 300 ms delay, which starts the first page
                // load.
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    public void loadDatas() {
        // The next page comes from the rows held: 20 rows give 20 / 20 + 1 = 2. A refresh always
        // asks for page 1.
        int page = 1;
        if (loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if (existDatas != null) {
                page = existDatas.length() / 20 + 1;
            }
        }

        taskRunning = true;
        RequestParams params = HttpUtil.requestParams("queryMyKCoinRecord");
        params.addBodyParameter("page", String.valueOf(page));
        // Must agree with the 20 used as the divisor above.
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The state is reset on every outcome, here and in onFinished, which xUtils runs
                // after success, error or cancel.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                HttpResult httpResult = HttpResult.createWith(jsonObject);
                if (httpResult == null) {
                    toast(DEFAULT_HTTP_ERROR);
                } else if (httpResult.isSuccess()) {
                    JSONObject payload = (JSONObject) httpResult.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    if (!loadMore) {
                        mAdapter.fillNewData(datas);
                    } else {
                        mAdapter.addDatas(datas, false);
                    }
                    int total = payload.optInt("recordsTotal");
                    // Paging stays on until the adapter holds exactly the server total; for
                    // example, 20 held of 35 keeps it on.
                    haveMore = mAdapter.getCount() != total;

                    // The extra field carries the refreshed user info
                    JSONObject user = (JSONObject) httpResult.extra;
                    // When AppUtil.isNull does not flag the object, it replaces the cached user
                    // info and the header balance; otherwise the header keeps its previous value.
                    if (!AppUtil.isNull(user)) {
                        KTaoApplication.INSTANCE.setUserInfo(user);
                        kCoinTv.setText(user.optString("kCoin"));
                    }
                } else {
                    toast(httpResult.returnMsg);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Logs the failure with the request URI, then clears the state and shows the
                // generic error.
                HttpUtil.onError(params.getUri(), throwable);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                toast(DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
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
     * Shows each history record as a row with its remark, creation time and signed K coin change.
     */
    public class KCoinLogAdapter extends JsonArrayAdapter {

        public KCoinLogAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.adapter_money_log_cell, null);
            }
            TextView titleTv = ViewHolder.get(convertView, R.id.title_txt);
            TextView remarkTv = ViewHolder.get(convertView, R.id.remark_txt);
            TextView moneyTv = ViewHolder.get(convertView, R.id.money_txt);
            JSONObject jsonObject = (JSONObject) getItem(position);
            // The record's remark goes into the title view, and its formatted createTs timestamp
            // goes into the remark view.
            titleTv.setText(jsonObject.optString("remark"));
            remarkTv.setText(DateUtil.formatDateTime(jsonObject.optLong("createTs")));

            // A missing increaseKCoin reads as 0 and shows in green; for example, -5 shows in red
            // and 10 shows in green.
            int change = jsonObject.optInt("increaseKCoin");
            moneyTv.setText(String.valueOf(change));
            if (change < 0) {
                moneyTv.setTextColor(AppUtil.getColorStateList(R.color.red));
            } else {
                moneyTv.setTextColor(AppUtil.getColorStateList(R.color.green));
            }
            return convertView;
        }
    }
}
