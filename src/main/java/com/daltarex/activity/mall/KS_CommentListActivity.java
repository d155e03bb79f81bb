/*
 * Lists product reviews for the intent's productId in a pull-to-refresh list, 20 per page. A pull
 * reloads page 1 and replaces the adapter data; reaching the last visible row requests the next
 * page and appends it. Three flags coordinate this: taskRunning blocks overlapping requests,
 * loadMore chooses replace or append, and haveMore, derived from recordsTotal, allows further page
 * loads. No direct first load is made; creation only shows the refreshing state after a short
 * delay and relies on the refresh listener.
 */
package com.daltarex.activity.mall;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.AppT;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.ProductCommentAdapter;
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
public class KS_CommentListActivity extends BaseActivity {
    /**
     * Set in loadDatas and cleared in every callback, so a new request can start only after the
     * previous one ends.
     */
    private boolean taskRunning;
    /**
     * Starts false, so scrolling to the end loads nothing until a first response sets it.
     */
    private boolean haveMore;
    /**
     * Chooses between replacing and appending in onSuccess and whether loadDatas computes a later
     * page.
     */
    private boolean loadMore;

    private ListView mListView;
    private ProductCommentAdapter mAdapter;

    @ViewInject(R.id.pull_to_refresh_listview)
    private PullToRefreshListView mPullToRefreshListView;
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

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
        addTextViewByIdAndStr(R.id.navi_title_txt, "商品评价");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if(taskRunning || !isNetOk()) {
                    // Ends the refresh state at once when a load is already running or the network
                    // is down, since no callback would end it.
                    mPullToRefreshListView.onRefreshComplete();
                    return;
                }
                // a pull-to-refresh always reloads from the first page
                loadMore = false;
                loadDatas();
            }
        });
        mPullToRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Requires an idle state, more records on the server and a working network before
                // paging.
                if(!taskRunning && haveMore && isNetOk()){
                    loadMore = true;
                    loadDatas();
                }
            }
        });
        mListView = mPullToRefreshListView.getRefreshableView();
        mAdapter = new ProductCommentAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);
        // Shows the refreshing state 300 ms after creation instead of calling loadDatas directly.
        mPullToRefreshListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshListView.setRefreshing(true);
            }
        }, 300);
    }

    public void loadDatas(){
        taskRunning = true;
        int page = 1;
        // Without loadMore and haveMore the page stays 1; otherwise it follows from the rows
        // already loaded, e.g. 40 rows give 40 / 20 + 1 = 3.
        if(loadMore && haveMore) {
            JSONArray existDatas = mAdapter.getDatas();
            if(existDatas!=null){
                page = (existDatas.length() / 20) + 1;
            }
        }
        RequestParams params = HttpUtil.requestParams("queryMallProductReply");
        params.addBodyParameter("productId", getIntentString("productId"));
        params.addBodyParameter("page", String.valueOf(page));
        params.addBodyParameter("pageSize", String.valueOf(20));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
                HttpResult result = HttpResult.createWith(jsonObject);
                if(result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }else{
                    if(result.isSuccess()){
                        JSONObject payload = (JSONObject) result.payload;
                        JSONArray datas = payload.optJSONArray("data");
                        // A refresh replaces the adapter data while a page load appends, matching
                        // the page computed in loadDatas.
                        if(!loadMore){
                            mAdapter.fillNewData(datas);
                        }else{
                            mAdapter.addDatas(datas, false);
                        }
                        int total = payload.optInt("recordsTotal");
                        // More pages remain until the adapter count equals recordsTotal: 20 of 45
                        // gives true, 45 of 45 gives false.
                        haveMore = mAdapter.getCount()!=total;
                    }else{
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Errors are logged with the request uri, and the list leaves its refreshing state
                // so the user can pull again.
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
                // Clears the flag and the refresh state again here because this runs after every
                // outcome.
                taskRunning = false;
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }
}
