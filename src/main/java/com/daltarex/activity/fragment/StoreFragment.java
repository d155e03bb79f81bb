/*
 * Shows a searchable pull-to-refresh list of stores. The list first fills from the "stores" entry
 * of the activity's base data and can be reloaded with the "queryStores" request. In pick mode the
 * screen gets a title and back button, and a tapped store goes to StoreListActivity's
 * dataPickCallBack instead of opening StoreDetailActivity. The datas field holds the last full
 * list: a successful reload replaces it and writes it back into the application's base data, and
 * typing in the search box filters it locally.
 */
package com.daltarex.activity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.android.widgets.ClearableEditText;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.store.StoreDetailActivity;
import com.daltarex.activity.store.StoreListActivity;
import com.daltarex.adapter.StoreAdapter;
import com.daltarex.core.AppService;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.listener.OnItemClickListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_store)
public class StoreFragment extends BaseFragment implements TextWatcher, OnItemClickListener {
    /**
     * Argument keys: both are read when the view is created, and pick mode is read again on each
     * item tap.
     */
    public final String INTENT_NAME_TYPE = "type";
    public final String INTENT_NAME_PICK_MODE = "PICK_MODE";

    @ViewInject(R.id.navi_top_content_layout)
    private FrameLayout naviLayout;
    @ViewInject(R.id.navi_left_img)
    private ImageView naviBackBtn;
    @ViewInject(R.id.navi_title_txt)
    private TextView naviTitleTv;

    @ViewInject(R.id.store_search_layout)
    private FrameLayout searchLayout;
    @ViewInject(R.id.store_search_et)
    private ClearableEditText searchEt;

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private StoreAdapter mStoreAdapter;

    /**
     * Unfiltered store list that search filters from and a successful reload replaces; the filter
     * loop also tolerates it being null.
     */
    private JSONArray datas;
    /**
     * True from loadDatas until a callback returns; the refresh listener checks it so pulls don't
     * stack requests.
     */
    private boolean taskRunning;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {

            // 选择模式
            boolean pickMode = getArguments().getBoolean(INTENT_NAME_PICK_MODE);
            if (pickMode) {
                naviTitleTv.setText("门店");

                naviBackBtn.setVisibility(View.VISIBLE);
                naviBackBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.goBack();
                    }
                });
            }

            // 类型 101 使用专属配色
            int accessType = getArguments().getInt(INTENT_NAME_TYPE);
            // Only a type argument of exactly 101 changes the colours; the title and search bars
            // share the same colour.
            if (accessType == 101) {
                naviLayout.setBackgroundColor(Color.parseColor("#cb3863"));
                searchLayout.setBackgroundColor(Color.parseColor("#cb3863"));
            }
        }
        searchEt.addTextChangedListener(this);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A skipped refresh still calls onRefreshComplete, otherwise the pull indicator
                // would stay showing with no request behind it.
                if (taskRunning || !mActivity.isNetOk()) {
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                loadDatas();
            }
        });

        mListView = mPullToRefreshListView.getRefreshableView();
        mStoreAdapter = new StoreAdapter(mActivity, this);
        // Cached stores are shown at once, before any network call.
        datas = mActivity.getDatasFromBaseData("stores");
        mStoreAdapter.fillNewData(AppService.sortStores(datas));
        mListView.setAdapter(mStoreAdapter);

        // Only an empty cached list starts a refresh by itself, posted 300 ms after the view is
        // created.
        if (mStoreAdapter.getCount() == 0) {
            mPullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.setRefreshing(true);
                }
            }, 300);
        }
    }

    /**
     * 加载门店列表
     */
    public void loadDatas() {
        // Set before the request is sent, so a pull arriving meanwhile is rejected.
        taskRunning = true;
        RequestParams params = HttpUtil.requestParams("queryStores");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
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
                    // The payload is cast to a JSONArray, so a success response must carry the
                    // store list as an array.
                    datas = (JSONArray) result.payload;

                    // 修改BaseData
                    JSONObject baseData = KTaoApplication.INSTANCE.getBaseData();
                    // Stores the new list under "stores", the same key onViewCreated reads, and
                    // sets the base data back on the application.
                    AppUtil.addKeyValue2JsonObject(baseData, "stores", datas);
                    KTaoApplication.INSTANCE.setBaseData(baseData);

                    mStoreAdapter.fillNewData(AppService.sortStores(datas));
                }
                else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Logs the failure with the request URI before resetting the flag and the refresh
                // indicator.
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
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
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke filters the full datas list, not the rows on screen, so deleting
        // characters widens the results again. With an empty keyword every store matches, because
        // contains("") is true, and the rows appear in datas order without going through
        // sortStores.
        JSONArray array = new JSONArray();
        String keyword = mActivity.etTxt(searchEt);
        JSONObject each;
        for (int i = 0; datas != null && i < datas.length(); i++) {
            each = datas.optJSONObject(i);
            if (each.optString("name").contains(keyword)
                    || each.optString("address").contains(keyword)) {
                array.put(each);
            }
        }
        mStoreAdapter.fillNewData(array);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(JSONObject data) {
        // In pick mode the tapped store goes back only when the host is a StoreListActivity; under
        // any other host the tap does nothing.
        if (getArguments() != null && getArguments().getBoolean(INTENT_NAME_PICK_MODE)) {
            if (mActivity instanceof StoreListActivity) {
                ((StoreListActivity) mActivity).dataPickCallBack(data);
            }
        }
        else {
            // Outside pick mode the store is passed to the detail screen as a JSON string under
            // "store".
            mActivity.open(StoreDetailActivity.class, "store", data.toString());
        }
    }
}
