/*
 * Lists the user's coupons for the "status" argument in a pull-to-refresh list, reloading the
 * whole list on each refresh rather than paging. onViewCreated attaches the refresh listener and,
 * 300 ms later, starts refreshing programmatically, so the first load goes through the same
 * listener and its taskRunning and network checks. loadDatas checks login first; a logged-out user
 * is sent to the login screen and every tracked activity except the main one is closed.
 * taskRunning keeps a second request from starting while one is pending.
 */
package com.daltarex.activity.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.MainActivity;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.adapter.CouponAdapter;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 优惠券列表
 */
@ContentView(R.layout.fragment_signle_pull_to_refresh_listview)
public class CouponFragment extends BaseFragment {

	@ViewInject(R.id.pull_to_refresh_listview)
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private CouponAdapter mAdapter;
	private boolean taskRunning;

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// A pending request or no network just closes the header instead of
						// issuing another request.
						if (taskRunning || (!mActivity.isNetOk()))
							mPullToRefreshListView.onRefreshComplete();
						else
							loadDatas();
					}
				});
		// The inner ListView carries the adapter; the wrapper only manages the pull header.
		mListView = mPullToRefreshListView.getRefreshableView();
		mAdapter = new CouponAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mPullToRefreshListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mPullToRefreshListView.setRefreshing(true);
					}
				}, 300);
	}

	public void loadDatas() {
		if (!mActivity.isLogin()) {
			// The header must be closed here, since no request will complete it.
			mPullToRefreshListView.onRefreshComplete();
			mActivity.toast("登录失效，请重新登录");
			mActivity.open(LoginActivity.class);
			mActivity.mTaskManager.closeAllActivityExceptOne(MainActivity.class
					.getSimpleName());
		} else {
			taskRunning = true;
			final RequestParams params = HttpUtil.requestParams("queryCoupons");
			params.addBodyParameter("status",
					String.valueOf(getArguments().getInt("status")));
			x.http().get(params, new Callback.CommonCallback<JSONObject>() {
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
						// Here the payload is the array itself, and fillNewData replaces the rows
						// with it.
						JSONArray datas = (JSONArray) result.payload;
						mAdapter.fillNewData(datas);
					} else
						mActivity.toast(result.returnMsg);
				}

				@Override
				public void onError(Throwable ex, boolean isOnCallback) {
					// Failures clear taskRunning and close the header so the next pull can retry.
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
	}

}
