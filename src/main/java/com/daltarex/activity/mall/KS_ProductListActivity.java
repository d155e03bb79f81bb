/*
 * Shows a paged list of mall products for either a search keyword or a category passed in the
 * intent. A keyword search starts with a first page supplied in the intent, while a category list
 * loads page 1 through the pull-to-refresh control shortly after opening. Pull-down reloads page 1
 * and reaching the last row appends the next page, both via loadDatas. The flags taskRunning,
 * loadMore and haveMore are shared between the listeners and the request callbacks to stop
 * overlapping requests and decide between replacing and appending rows.
 */
package com.daltarex.activity.mall;

import android.graphics.Color;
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
import com.daltarex.adapter.MallProductAdapter;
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
 * 商品列表展示，并带有搜索功能
 */
@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class KS_ProductListActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    //列表var
    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;

    /**
     * True from the start of loadDatas until any callback of its request; while set, refresh and
     * load-more requests are ignored.
     */
    private boolean taskRunning;
    /**
     * Set by the listener right before loadDatas: false replaces the rows with page 1, true
     * appends the next page.
     */
    private boolean loadMore = false;
    /**
     * Whether more pages remain; guessed from the first page size for keyword searches, then set
     * from recordsTotal after each load.
     */
    private boolean haveMore;

    private MallProductAdapter mAdapter;



    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();

        // Keyword gives "搜索'…'" as the title and category gives the category name; if both are
        // present the category name wins because it is set last.
        naviTopLayout.setBackgroundColor(Color.parseColor("#cb3863"));
        setTextColor(R.id.navi_title_txt,R.color.white);
        if(StringUtils.isNotBlank(this.getIntentString("keyword"))) {
            addTextViewByIdAndStr(R.id.navi_title_txt, String.format("搜索'%s'", this.getIntentString("keyword")));
        }
        if(StringUtils.isNotBlank(this.getIntentString("category"))) {
            JSONObject category = AppUtil.toJsonObject(this.getIntentString("category"));
            addTextViewByIdAndStr(R.id.navi_title_txt, category.optString("name"));
        }
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.initNaviHeadView();

        //下拉刷新
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Even when the refresh is skipped, onRefreshComplete is called so the pull
                // spinner does not stay visible.
                if(!taskRunning && isNetOk()) {
                    loadMore = false;
                    loadDatas();
                }
                else {
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });

        //上拉加载
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Load-more only fires when another page is expected; it has no spinner to reset
                // when skipped.
                if(!taskRunning && haveMore && isNetOk()) {
                    loadMore = true;
                    loadDatas();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();

        mAdapter = new MallProductAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);

        // Keyword searches start from the page in the intent; exactly 20 rows, the page size,
        // suggests another page may exist.
        if(StringUtils.isNotBlank(this.getIntentString("keyword"))) {
            mAdapter.fillNewData(AppUtil.toJsonArray(this.getIntentString("firstPageDatas")));
            haveMore = (mAdapter.getCount() == 20);
        }
        else {
            // Category lists start their first load by switching the list into its refreshing
            // state after 300 ms instead of calling loadDatas directly.
            mPullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.setRefreshing(true);
                }
            }, 300);
        }
    }


    //加载数据
    public void loadDatas() {
        taskRunning = true;
        // Page 1 unless appending; with 40 rows loaded the next page is 40/20+1 = 3.
        int page = 1;
        if(loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if(null != existDatas) {
                page = existDatas.length() / 20 + 1;
            }
        }

        // Category overrides keyword when both are given; with neither, the method name stays
        // empty.
        String method = "";
        if(StringUtils.isNotBlank(this.getIntentString("keyword"))) {
            method = "mallProductSearch";
        }
        if(StringUtils.isNotBlank(this.getIntentString("category"))) {
            method = "mallCategoryProduct";
        }
        RequestParams params =  HttpUtil.requestParams(method);
        if(StringUtils.isNotBlank(this.getIntentString("keyword"))) {
            params.addBodyParameter("keyword", this.getIntentString("keyword"));
        }
        if(StringUtils.isNotBlank(this.getIntentString("category"))) {
            params.addBodyParameter("categoryId",AppUtil.toJsonObject(this.getIntentString("category")).optString("id"));
        }
        // The page size of 20 must match the 20 used for the page number and the first-page guess.
        params.addBodyParameter("page",String.valueOf(page));
        params.addBodyParameter("pageSize",String.valueOf(20));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject result) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();

                HttpResult hr = HttpResult.createWith(result);
                if (hr == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (hr.isSuccess()) {
                    JSONObject payload = (JSONObject)hr.payload;
                    JSONArray datas = payload.optJSONArray("data");
                    if (!loadMore) {
                        mAdapter.fillNewData(datas);
                    } else {
                        mAdapter.addDatas(datas, false);
                    }
                    //分页判断逻辑
                    int total = payload.optInt("recordsTotal");//总数据量

                    // Paging stops once the row count equals recordsTotal, e.g. 20+20+5 rows
                    // against a total of 45; a missing total reads as 0.
                    haveMore = (mAdapter.getCount() != total);
                } else {
                    toast(hr.returnMsg);
                }
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Every failure path clears taskRunning and stops the spinner so later pulls and
                // scrolls can load again.
                HttpUtil.onError(params.getUri(),ex);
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


}
