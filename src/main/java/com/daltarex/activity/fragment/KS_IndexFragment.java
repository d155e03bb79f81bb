/*
 * Drives the mall home screen: a pull-to-refresh product list with a banner header and a search
 * field. Pulling down reloads page one, and reaching the last row appends the next page. Both go
 * through loadDatas, gated by the shared flags taskRunning, loadMore and haveMore, so only one
 * request runs at a time and appending stops once every record is loaded. Banners come from the
 * activity's base data and are handed to KS_IndexActivity to build. Releasing Enter or Back in the
 * search field posts a keyword search and, when products are found, opens the product list screen
 * with the first page and the keyword.
 */
package com.daltarex.activity.fragment;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.widgets.MyViewPager;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.daltarex.R;
import com.daltarex.activity.mall.KS_IndexActivity;
import com.daltarex.activity.mall.KS_ProductListActivity;
import com.daltarex.adapter.MallProductAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.AdMode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_mall_index)
public class KS_IndexFragment extends BaseFragment implements View.OnKeyListener {

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    @ViewInject(R.id.shop_search_et)
    private EditText searchEt;

    private View header;
    private MyViewPager bannerViewPager;
    private MallProductAdapter mAdapter;
    private ListView mListView;
    /**
     * taskRunning blocks overlapping requests, and loadMore chooses whether the next response
     * appends or replaces. haveMore starts false, so no append happens before the first successful
     * load.
     */
    private boolean loadMore, haveMore, taskRunning;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEt.setOnKeyListener(this);

        header = mActivity.inflateView(R.layout.view_mall_banner_header);
        bannerViewPager = header.findViewById(R.id.banner_viewpager);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // When a request is already in flight or the network is down, the spinner is
                // closed at once instead of being left spinning.
                if (taskRunning || !mActivity.isNetOk()) {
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
                if (!taskRunning && haveMore && mActivity.isNetOk()) {
                    loadMore = true;
                    loadDatas();
                }
            }
        });

        updateBannerUI();

        mListView = mPullToRefreshListView.getRefreshableView();
        // The banner header is added before setAdapter, which is the order older ListView versions
        // require for header views.
        mListView.addHeaderView(header);
        mAdapter = new MallProductAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);

        // After a 300 ms delay the list is put into its refreshing state. The fragment makes no
        // direct loadDatas call when it is created.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    public void updateBannerUI() {
        JSONArray banners = mActivity.getDatasFromBaseData("mallBanner");
        // When banners exist, the host is cast to KS_IndexActivity, so this fragment must live in
        // that activity. When there are none, the pager is hidden.
        if (!AppUtil.isNull(banners)) {
            AdMode ad = new AdMode(bannerViewPager, null);
            ((KS_IndexActivity) mActivity).initAdUI(ad, banners);
            bannerViewPager.setVisibility(View.VISIBLE);
        } else {
            bannerViewPager.setVisibility(View.GONE);
        }
    }

    public void loadDatas() {
        taskRunning = true;
        int page = 1;
        // The page number is derived from the rows already held, at 20 per page. For example, 40
        // rows give 40 / 20 + 1 = 3, and 45 rows also give 3 through integer division. A refresh
        // always asks for page 1.
        if (loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if (existDatas != null) {
                page = existDatas.length() / 20 + 1;
            }
        }
        RequestParams params = HttpUtil.requestParams("queryIndexMallProduct");
        params.addBodyParameter("page", String.valueOf(page));
        // pageSize must stay equal to the divisor above, or the page arithmetic will skip or
        // repeat rows.
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();

                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    JSONObject payload = (JSONObject) result.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    if (!loadMore) {
                        mAdapter.fillNewData(datas);
                    } else {
                        mAdapter.addDatas(datas, false);
                    }
                    int total = payload.optInt("recordsTotal");
                    // More pages are assumed while the loaded count differs from recordsTotal.
                    // With 40 of 57 loaded, haveMore stays true; with 57 of 57 it becomes false.
                    haveMore = mAdapter.getCount() != total;
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                mActivity.toast(AppT.DEFAULT_HTTP_ERROR);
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

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Releasing Back as well as Enter starts a search when the field has text. Returns false, so the key
        // is not consumed and default handling still runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) && event.getAction() == KeyEvent.ACTION_UP) {
            if (!mActivity.etIsNull(searchEt)) {
                doSearch();
            }
        }
        return false;
    }

    private void doSearch() {
        mActivity.showDialog();
        RequestParams params = HttpUtil.requestParams("mallProductSearch");
        params.addBodyParameter("keyword", mActivity.etTxt(searchEt));
        params.addBodyParameter("page", "1");
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    JSONObject payload = (JSONObject) result.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    // An empty or missing result only shows a toast and stays on this screen.
                    if (AppUtil.isNull(datas)) {
                        mActivity.toast("找不到相关商品");
                    } else {
                        Map<String, Object> args = new HashMap<>();
                        args.put("firstPageDatas", datas);
                        // The keyword is read from the field again at response time, so any edit
                        // made while the request ran is what gets passed on.
                        args.put("keyword", mActivity.etTxt(searchEt));
                        mActivity.open(KS_ProductListActivity.class, args);
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                mActivity.closeDialog();
            }

            @Override
            public void onFinished() {
                mActivity.closeDialog();
            }
        });
    }
}
