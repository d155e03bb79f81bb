/*
 * Fetches the signed-in user's stored-wine records with a "queryMyStoreWines" POST and shows them
 * in a pull-to-refresh sectioned list. Each section header shows a store name and a date, and its
 * rows show wine names and counts. The refresh listener calls loadDatas, and the taskRunning flag
 * prevents a second request while one is in flight. The response goes through datasHandle, which
 * regroups the flat record array into store sections and replaces showDatas. The inner adapter
 * reads showDatas directly, so it shows nothing until the first load finishes and datasHandle has
 * been called.
 */
package com.daltarex.activity.user;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshSectionListView;
import com.android.widgets.sectionlist.PinnedHeaderListView;
import com.android.widgets.sectionlist.SectionedBaseAdapter;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_signle_pull_to_refresh_section_listview)
public class StoreWineListActivity extends BaseActivity {

    @ViewInject(R.id.pull_to_refresh_section_listview)
    private PullToRefreshSectionListView mPullToRefreshSectionListView;

    private PinnedHeaderListView mListView;

    private StoreWineAdapter mAdapter;

    /**
     * Built by datasHandle as an array of store objects, each with an added "store_date" string
     * and a "wines" array; it stays null until the first successful response.
     */
    private JSONArray showDatas;

    /**
     * Set at the start of loadDatas and cleared in every callback, so a pull made while a request
     * is pending just closes the indicator.
     */
    private boolean taskRunning;

    /**
     * Colors the status bar white each time a layout is set on this screen.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.white));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt, "我的存酒");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化顶部
        initNaviHeadView();

        mPullToRefreshSectionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<PinnedHeaderListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<PinnedHeaderListView> refreshView) {
                // A refresh that cannot start closes the indicator right away, so the list is not
                // left showing a spinner with no request behind it.
                if (!taskRunning && isNetOk()) {
                    loadDatas();
                } else mPullToRefreshSectionListView.onRefreshComplete();
            }
        });
        mListView = mPullToRefreshSectionListView.getRefreshableView();
        // Section headers scroll away with their rows instead of staying pinned at the top.
        mListView.setPinHeaders(false);
        mAdapter = new StoreWineAdapter(INSTANCE);
        mListView.setAdapter(mAdapter);
        mListView.setDivider(null);

        // Within this file, entering the refreshing state after a 300 ms delay is the only step
        // that leads to the first load, because loadDatas is called only from the refresh
        // listener.
        mPullToRefreshSectionListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullToRefreshSectionListView.setRefreshing(true);
            }
        }, 300);
    }

    /**
     * Puts the list back into the refreshing state, the same step onCreate uses, so the records
     * are requested again for the newly given store.
     */
    @Override
    protected void storeChanged(JSONObject gStore) {
        super.storeChanged(gStore);
        mPullToRefreshSectionListView.setRefreshing(true);
    }

    public void loadDatas() {
        taskRunning = true;
        RequestParams params = HttpUtil.requestParams("queryMyStoreWines");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // The flag and indicator are reset before the response is parsed, so a parse or
                // display failure below does not block later refreshes.
                taskRunning = false;
                mPullToRefreshSectionListView.onRefreshComplete();

                HttpResult httpResult = HttpResult.createWith(result);
                // A null from createWith is treated as a malformed response and gets the generic
                // error toast; a server-side failure shows the server's own message.
                if (httpResult == null)
                    toast(AppT.DEFAULT_HTTP_ERROR);
                else if (httpResult.isSuccess()) {
                    datasHandle((JSONArray) httpResult.payload);
                } else toast(httpResult.returnMsg);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                taskRunning = false;
                mPullToRefreshSectionListView.onRefreshComplete();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                taskRunning = false;
                mPullToRefreshSectionListView.onRefreshComplete();
            }

            @Override
            public void onFinished() {
                // xUtils calls onFinished after success, error or cancellation, so the flag and
                // indicator are reset whichever way the request ended.
                taskRunning = false;
                mPullToRefreshSectionListView.onRefreshComplete();
            }
        });
    }

    /**
     * Groups consecutive records into sections. A new section starts when either the store id or
     * the createTs string differs from the previous record. For example, records (store 5, ts A),
     * (5, A), (5, B), (7, B) give three sections: store 5 at A with two wines, store 5 at B with
     * one, and store 7 at B with one. Matching records that are not adjacent form separate
     * sections.
     */
    private void datasHandle(JSONArray result) {
        JSONArray temp = new JSONArray();

        JSONObject currentStore = null;
        JSONArray currentStoreWines = null;
        String lastCreateTs = "";
        int currentStoreId = 0;
        // A null result still reaches the assignment below, so the list is cleared rather than
        // keeping the old data.
        for (int i = 0; result != null && i < result.length(); i++) {
            JSONObject each = result.optJSONObject(i);
            int storeId = each.optJSONObject("store").optInt("id");
            // On the first record currentStore is still null, so the zero starting id never causes
            // a false match.
            if(currentStore != null && (currentStoreId != storeId || !each.optString("createTs").equals(lastCreateTs)))
                currentStore = null;
            if (currentStore == null) {
                currentStoreId = storeId;
                currentStore = each.optJSONObject("store");
                String date = DateUtil.formatDateTime(each.optLong("createTs"));
                // The section header reads this formatted date, which comes from the first record
                // of the section; createTs is parsed as a long here but compared as a string
                // above.
                AppUtil.addKeyValue2JsonObject(currentStore, "store_date", date);
                currentStoreWines = new JSONArray();
                AppUtil.addKeyValue2JsonObject(currentStore, "wines", currentStoreWines);
                temp.put(currentStore);
            }
            lastCreateTs = each.optString("createTs");
            // Each record keeps only its own wine fields once its store object has been used as
            // the section header.
            each.remove("store");
            currentStoreWines.put(each);
        }

        // The previous sections are replaced as a whole before the adapter is told to redraw.
        showDatas = temp;
        mAdapter.notifyDataSetChanged();
    }


    /**
     * Adapts showDatas to the sectioned list: sections are store objects and the items are the
     * entries in their "wines" arrays.
     */
    private class StoreWineAdapter extends SectionedBaseAdapter<JSONObject> {

        public StoreWineAdapter(Activity context) {
            super(context);
        }

        @Override
        public ViewGroup getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mLayoutInflater.inflate(
                        R.layout.adapter_store_wine_group, null);
            final ImageView startImg = ViewHolder.get(convertView, R.id.store_wine_start_img);
            final TextView storeNameTv = ViewHolder.get(convertView, R.id.store_name_txt);
            final TextView wineTimeTv = ViewHolder.get(convertView, R.id.store_wine_time_txt);

            // Unlike the item methods, there is no null check on showDatas here; headers are only
            // requested when getSectionCount reports at least one section.
            JSONObject each = showDatas.optJSONObject(section);
            storeNameTv.setText(each.optString("name"));
            wineTimeTv.setText(each.optString("store_date"));
            return (ViewGroup) convertView;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.adapter_store_wine_child, null);

            JSONObject each = getItem(section, position);

            TextView wineNameTv = ViewHolder.get(convertView, R.id.store_wine_name_txt);
            TextView wineCountTv = ViewHolder.get(convertView, R.id.store_wine_count_txt);

            wineNameTv.setText(each.optString("name"));
            wineCountTv.setText(each.optString("count"));
            return convertView;
        }

        /**
         * Every section header uses the single adapter_store_wine_group layout.
         */
        @Override
        public int getSectionHeaderViewType(int section) {
            return 0;
        }

        @Override
        public JSONObject getItem(int section, int position) {
            // Returns null when nothing is loaded or the section has no wines array; otherwise it
            // returns the wine record that datasHandle stored at that position.
            JSONObject object = null;
            if(showDatas != null) {
                JSONArray wines = showDatas.optJSONObject(section).optJSONArray("wines");
                if(!AppUtil.isNull(wines)) {
                    object = wines.optJSONObject(position);
                }
            }
            return object;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            // The section count is zero before the first load, which keeps the list empty instead
            // of reading a null array.
            return AppUtil.isNull(showDatas) ? 0 : showDatas.length();
        }

        @Override
        public int getCountForSection(int section) {
            int count = 0;
            if(showDatas != null) {
                JSONArray wines = showDatas.optJSONObject(section).optJSONArray("wines");
                if(!AppUtil.isNull(wines)) {
                    count = wines.length();
                }
            }
            return count;
        }
    }
}
