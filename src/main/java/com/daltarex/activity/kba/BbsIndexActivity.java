/*
 * Shows a topic board: a row of topic tabs built from base data, above a pull-to-refresh list of
 * posts fetched twenty rows at a time. Each topic id keeps its own PageMode in allDatas, so
 * switching tabs reuses rows already loaded and fetches only a topic with no rows yet. Pulling
 * down reloads the first page, and reaching the last row asks for the next page while haveMore is
 * set. Results under request codes 300 and 301 come back through onActivityResult, which puts a
 * new post first locally, reloads the list or replaces one row.
 */
package com.daltarex.activity.kba;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.android.widgets.pullrefresh.PullToRefreshBase.OnRefreshListener;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.adapter.BbsAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.model.PageMode;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.Callback.CommonCallback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 版内容瀑布流
 */
@ContentView(R.layout.activity_bbs_index)
public class BbsIndexActivity extends BaseActivity {
	@ViewInject(R.id.bbs_category_layout)
	private LinearLayout categoryLayout;
	
	@ViewInject(R.id.pull_to_refresh_listview)
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private BbsAdapter mAdapter;
	/**
	 * Id of the chosen topic tab. It is set to the first topic when blank, and serves both as the
	 * key into allDatas and as the topicId sent to the server.
	 */
	private String currentCategoryId;
	/**
	 * Rows and paging state per topic id. getCurrentMode adds entries on demand, and onDestroy
	 * drops them.
	 */
	private HashMap<String,PageMode> allDatas =new HashMap<String,PageMode>();
	
	
	@Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }
	
	@Override
	public void onNaviRightClick(View v) {
		super.onNaviRightClick(v);
		if(!isLogin()){
			open(LoginActivity.class);
		}else{
			// Request code 300 is the one onActivityResult checks before putting the new post at
			// the top.
			open(BbsAddActivity.class, 300,"categoryId",currentCategoryId);
		}
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPullToRefreshListView
		.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if(isNetOk()){
					loadDatas();
				}else{
					// Without a network the spinner is stopped at once, so the list does not stay
					// in the refreshing state.
					mPullToRefreshListView.onRefreshComplete();
				}
				
			}
		});
		mPullToRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (getCurrentMode().haveMore&& isNetOk()) {
					// loadMore tells loadDatas to ask for the next page and append it instead of
					// replacing the rows.
					getCurrentMode().loadMore = true;
					loadDatas();
				}
			}

		});
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter=new BbsAdapter(INSTANCE);
		mListView.setAdapter(mAdapter);
		
		// Tabs are built last because this may fill mAdapter or start a refresh on the views set
		// up above.
		initCategoryUI();
	}

	/**
	 * Creates an empty PageMode the first time a topic id is seen, so callers never get null.
	 * While currentCategoryId is still null, the entry sits under a null key, which HashMap
	 * allows.
	 */
	private PageMode getCurrentMode(){
		if(!allDatas.containsKey(currentCategoryId)){
			allDatas.put(currentCategoryId, new PageMode());
		}
		return allDatas.get(currentCategoryId);
	}
	public void loadDatas() {
		// The topic the request is for: its answer goes to it, even when another tab is chosen
		// before the answer comes.
		final PageMode mode = getCurrentMode();
		// The page number follows from the rows held: with 40 rows the next page is 40/20+1 = 3.
		// Any other case, including a plain refresh, asks for page 1.
		int page = 1;
		if (getCurrentMode().haveMore && getCurrentMode().loadMore) {
			JSONArray existDatas=getCurrentMode().datas;
			if (existDatas != null) {
				page = existDatas.length() / 20 + 1;
			}
		}
		// Offset of the page's first row in the whole list; for example, page 3 starts at 40.
		final int from = (page - 1) * 20;
		final RequestParams params = HttpUtil.requestParams("queryTopicNewestPartakes");
		params.addBodyParameter("topicId", currentCategoryId);
		params.addBodyParameter("page", String.valueOf(page));
		params.addBodyParameter("pageSize", String.valueOf(20));
		
		x.http().post(params,new CommonCallback<JSONObject>() {

			@Override
			public void onCancelled(CancelledException cex) {
				mPullToRefreshListView.onRefreshComplete();
				
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				HttpUtil.onError(params.getUri(),ex);
				mPullToRefreshListView.onRefreshComplete();
				toast(AppT.DEFAULT_HTTP_ERROR);
			}

			@Override
			public void onFinished() {
				mPullToRefreshListView.onRefreshComplete();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				mPullToRefreshListView.onRefreshComplete();
				HttpResult resultObj=HttpResult.createWith(jsonObject);
				if(resultObj==null){
					toast(AppT.DEFAULT_HTTP_ERROR);
					return ;
				}
				if(resultObj.isSuccess()){
					JSONObject  result=(JSONObject) resultObj.payload;
			    	JSONArray datas = result.optJSONArray("data");
			    	if (mode.loadMore) {
			    		// The page's first rows are held already when a post of one's own was put first
			    		// (it moved the server's rows down): only the rows after them are added.
			    		JSONArray fresh = new JSONArray();
			    		// With 43 rows held (three own posts put first) and from at 40, the loop
			    		// starts at index 3 of the returned rows. A null data array adds nothing.
			    		for (int i = mode.count() - from; datas != null && i < datas.length(); i++) {
			    			fresh.put(datas.opt(i));
			    		}
			    		mode.addDatas(fresh);
					}else{
						// A refresh replaces the topic's rows with the first page.
						mode.fillDatas(datas);
					}
			    	int total=result.optInt("recordsTotal");
			    	// More pages remain until the held count equals recordsTotal; for example, 40
			    	// of 45 keeps haveMore true.
			    	mode.haveMore= mode.count()!= total;
			    	// The adapter is refilled when the first returned row belongs to the topic
			    	// shown now, or with the topic's rows when the page is empty.
			    	if(AppUtil.isNull(datas)||datas.optJSONObject(0).optString("categoryId").equals(currentCategoryId)){
			    		mAdapter.fillNewData(getCurrentMode().datas);
			    	}
				}else{
					toast(resultObj.returnMsg);
				}        
				
			
			}
		});
	}
	private void initCategoryUI(){
		// Rebuilds every tab so that the selected colour moves to the chosen one.
		categoryLayout.removeAllViews();
		int height=(int) getResources().getDimension(R.dimen.navi_top_layout_height);
		int padding=(int) getResources().getDimension(R.dimen.common_8);
		
		ColorStateList selectedColor=AppUtil.getColorStateList(R.color.white);
		ColorStateList defaultColor=AppUtil.getColorStateList(R.color.bg_color);
		JSONArray  currentCategorys=getDatasFromBaseData("topics");
		for (int i = 0; currentCategorys!=null&&i<currentCategorys.length(); i++) {
			 JSONObject each=currentCategorys.optJSONObject(i);
			final String id=each.optString("id");
			// The first topic becomes the default only when no tab has been chosen yet.
			if(StringUtils.isBlank(currentCategoryId)&&i==0){
				currentCategoryId=id;
			}
			TextView btn=new TextView(this);
			btn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,height));
			btn.setPadding(padding, 0, padding, 0);
			btn.setText(each.optString("title"));
			btn.setGravity(Gravity.CENTER);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btn.setTextColor(id.equals(currentCategoryId)?selectedColor:defaultColor);;
			btn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Clicking the chosen tab again does nothing. Another tab switches the topic
					// and rebuilds, which shows its held rows or starts a load.
					if(!id.equals(currentCategoryId)){
						currentCategoryId=id;
						initCategoryUI();
					}
				}
			});
			categoryLayout.addView(btn);
		}
		
		// A topic with no rows yet puts the list into its refreshing state after 200 ms. A topic
		// already loaded is shown at once from its held rows.
		if(getCurrentMode().datas==null){
			mPullToRefreshListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mPullToRefreshListView.setRefreshing(true);
				}
			}, 200);
		}else{
			mAdapter.fillNewData(getCurrentMode().datas);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		allDatas.clear();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode==300&&resultCode==200){
        	// Result 200 under request 300 carries the new post as JSON text. It goes first in
        	// both the topic's rows and the adapter, which shifts the server's rows down for the
        	// next page.
        	JSONObject putData=AppUtil.toJsonObject(data.getStringExtra("data"));
			getCurrentMode().insertFirst(putData);
			mAdapter.addFirstData(putData);
        }
		if(requestCode==301&&resultCode==200){
        	// Result 200 under request 301 reloads the list through its refreshing state.
        	mPullToRefreshListView.setRefreshing(true);
		}
		// The returned item replaces its row in the adapter.
		if(requestCode==301&&resultCode==RESULT_OK){
			JSONObject freshData=AppUtil.toJsonObject(data.getStringExtra("freshData"));
        	mAdapter.refreshData(freshData);
		}
	}
	
}
