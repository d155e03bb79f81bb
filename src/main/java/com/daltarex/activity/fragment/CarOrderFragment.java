/*
 * Shows a paged, pull-to-refresh list of parking or driver orders, picked by the "type" argument
 * and filtered by the "status" argument. Rows whose status is 0 can be swiped to reveal a cancel
 * button. onViewCreated makes this fragment the list's listener and starts a first refresh.
 * onRefresh and onLoadMore both lead into loadDatas, and the loadMore flag tells the shared
 * callback whether to replace or append rows and which indicator to stop. taskRunning blocks a
 * second request while one is pending, and haveMore, recomputed from recordsTotal after each
 * success, controls load-more. doCancelOrder swaps the server's returned order into the adapter in
 * place.
 */
package com.daltarex.activity.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.utils.ViewHolder;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.android.widgets.xlistview.XListView;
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

@ContentView(R.layout.fragment_swipe_xlistview)
public class CarOrderFragment extends BaseFragment implements XListView.IXListViewListener {

	@ViewInject(R.id.xlistview)
	private XListView mListView;
	private MyOrderAdapter mAdapter;
	/**
	 * Set while a list request is pending and cleared in every callback; while true, onRefresh and
	 * onLoadMore only stop their indicator.
	 */
	private boolean taskRunning;
	/**
	 * Set before each loadDatas call: false replaces the rows and stops the refresh header, true
	 * appends them and stops the load-more footer.
	 */
	private boolean loadMore;
	/**
	 * False until a successful response shows the adapter holds fewer rows than recordsTotal, so
	 * load-more is refused before that.
	 */
	private boolean haveMore;
	/**
	 * True only for the first load, so the progress dialog appears once; each callback of that
	 * request clears it, and later pulls rely on the list's own indicators.
	 */
	private boolean showDialog;

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView.setPullRefreshEnable(true);
		// Load-more stays off until a response reports more records than are shown.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mAdapter = new MyOrderAdapter(mActivity);
		mListView.setAdapter(mAdapter);
		showDialog = true;
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// With a request already pending or no network, the pull header is just dismissed, so
		// repeated pulls never stack requests.
		if (taskRunning || (!mActivity.isNetOk())) {
			mListView.stopRefresh();
		} else {
			loadMore = false;
			loadDatas();
		}
	}

	@Override
	public void onLoadMore() {
		// Load-more also needs haveMore; otherwise the footer is stopped and nothing is fetched.
		if (taskRunning || (!haveMore) || (!mActivity.isNetOk())) {
			mListView.stopLoadMore();
		} else {
			loadMore = true;
			loadDatas();
		}
	}

	public void loadDatas() {
		if (showDialog)
			mActivity.showDialog();
		taskRunning = true;
		// Pages are 1-based with 20 rows each, derived from the rows already held: 40 rows gives
		// 40 / 20 + 1 = 3, and 45 rows also gives 3 by integer division. A refresh always asks for
		// page 1.
		int page = 1;
		if (loadMore && haveMore) {
			JSONArray existDatas = mAdapter.getDatas();
			if (existDatas != null)
				page = existDatas.length() / 20 + 1;
		}
		// The fragment must be created with arguments holding "type" and "status"; type 1 selects
		// the parking-order query and any other value the driver-order query.
		final RequestParams params = HttpUtil.requestParams(getArguments()
				.getInt("type") == 1 ? "queryParkingOrder"
				: "queryDriverOrder");
		params.addBodyParameter("status",
				String.valueOf(getArguments().getInt("status")));
		params.addBodyParameter("page", String.valueOf(page));
		// Must match the 20 used above to derive the page number.
		params.addBodyParameter("pageSize", String.valueOf(20));
		x.http().get(params, new Callback.CommonCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				taskRunning = false;
				if (showDialog)
					mActivity.closeDialog();
				showDialog = false;
				if (loadMore)
					mListView.stopLoadMore();
				else
					mListView.stopRefresh();
				// A null result counts as an unreadable response: it is only toasted and the rows
				// stay as they were.
				HttpResult result = HttpResult.createWith(jsonObject);
				if (result == null) {
					mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
					return;
				}
				if (result.isSuccess()) {
					JSONObject payload = (JSONObject) result.payload;
					JSONArray datas = payload.optJSONArray("data");
					// A refresh replaces the whole array, while load-more appends the new page to
					// it.
					if (!loadMore)
						mAdapter.fillDatas(datas);
					else
						mAdapter.addDatas(datas);
					int total = payload.optInt("recordsTotal");
					// Any mismatch between the rows held and recordsTotal counts as more to load:
					// with 20 of 45 rows load-more stays on, with 45 of 45 it turns off.
					haveMore = mAdapter.getCount() != total;
					mListView.setPullLoadEnable(haveMore);
				} else
					mActivity.toast(result.returnMsg);
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				taskRunning = false;
				if (showDialog)
					mActivity.closeDialog();
				showDialog = false;
				HttpUtil.onError(params.getUri(), ex);
				mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
				if (loadMore)
					mListView.stopLoadMore();
				else
					mListView.stopRefresh();
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				taskRunning = false;
				if (showDialog)
					mActivity.closeDialog();
				showDialog = false;
				if (loadMore)
					mListView.stopLoadMore();
				else
					mListView.stopRefresh();
			}

			@Override
			public void onFinished() {
				// If another callback ran first, showDialog is already false, so the dialog is
				// closed only once.
				taskRunning = false;
				if (showDialog)
					mActivity.closeDialog();
				showDialog = false;
				if (loadMore)
					mListView.stopLoadMore();
				else
					mListView.stopRefresh();
			}
		});
	}

	/**
	 * Holds orders as a JSONArray of objects; getCount and getItem treat a null array as empty,
	 * and the swipe base class finds each row's swipe container through getSwipeLayoutResourceId.
	 */
	private class MyOrderAdapter extends BaseSwipeAdapter {
		private JSONArray datas;
		private LayoutInflater mInflater;

		public MyOrderAdapter(Activity context) {
			mInflater = LayoutInflater.from(context);
		}

		public JSONArray getDatas() {
			return datas;
		}

		/**
		 * Replaces the array reference itself, so a null "data" from the response empties the
		 * list.
		 */
		public void fillDatas(JSONArray datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		/**
		 * Creates the array if none exists yet, then appends the new rows one by one; a null input
		 * only triggers a redraw.
		 */
		public void addDatas(JSONArray datas) {
			if (this.datas == null)
				this.datas = new JSONArray();
			for (int i = 0; datas != null && i < datas.length(); i++)
				this.datas.put(datas.optJSONObject(i));
			notifyDataSetChanged();
		}

		@Override
		public int getSwipeLayoutResourceId(int position) {
			return R.id.order_list_swipe;
		}

		@Override
		public View generateView(final int position, ViewGroup parent) {
			return mInflater.inflate(R.layout.adapter_car_order_list_cell,
					parent, false);
		}

		@Override
		public void fillValues(final int position, View convertView) {
			// generateView normally supplies the view; inflating here covers a null view.
			if (convertView == null)
				convertView = mInflater.inflate(
						R.layout.adapter_car_order_list_cell, null);
			ImageView orderImg = ViewHolder.get(convertView,
					R.id.order_store_img);
			TextView orderStoreTv = ViewHolder.get(convertView,
					R.id.order_store_name_txt);
			TextView orderCountTv = ViewHolder.get(convertView,
					R.id.order_count_txt);
			TextView orderTimeTv = ViewHolder.get(convertView,
					R.id.order_time_txt);
			TextView orderStatusTv = ViewHolder.get(convertView,
					R.id.order_status_txt);
			JSONObject each = (JSONObject) getItem(position);
			final JSONObject data = (JSONObject) getItem(position);
			final SwipeLayout swipeLayout = convertView
					.findViewById(getSwipeLayoutResourceId(position));
			// Only rows with status 0 can be swiped open to reach the cancel menu, and a missing
			// status reads as 0 through optInt.
			swipeLayout.setSwipeEnabled(data.optInt("status") == 0);
			// The listener captures this row's data and swipe layout, and it is bound again on
			// each fillValues call, so a reused view cancels the order it currently shows.
			convertView.findViewById(R.id.ll_menu).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							swipeLayout.close();
							doCancelOrder(data);
						}
					});
			// Each order is expected to carry a "store" object supplying the image and name.
			JSONObject store = each.optJSONObject("store");
			x.image().bind(
					orderImg,
					mActivity.thumbUrl(store.optString("imgUrl"),
							"?imageView/2/w/70"));
			orderStoreTv.setText(store.optString("name"));
			// The count label uses the parking-space unit for type 1 and the person unit
			// otherwise.
			if (getArguments().getInt("type") == 1)
				orderCountTv.setText(String.format("%d车位",
						each.optInt("count")));
			else
				orderCountTv.setText(String.format("%d人", each.optInt("count")));
			orderTimeTv.setText(each.optString("date"));
			orderStatusTv.setText(each.optString("statusName"));
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.length();
		}

		@Override
		public Object getItem(int position) {
			return datas == null ? null : datas.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Sends the order id to the cancel endpoint for this type. On success the payload is the
	 * updated order, and the list is rebuilt with the row whose id matches replaced by it, keeping
	 * every other row and its position.
	 */
	private void doCancelOrder(final JSONObject data) {
		mActivity.showDialog();
		final RequestParams params = HttpUtil
				.requestParams(getArguments().getInt("type") == 1 ? "parkingOrderCancel"
						: "driverOrderCancel");
		params.addBodyParameter("orderId", data.optString("id"));
		x.http().get(params, new Callback.CommonCallback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				mActivity.closeDialog();
				HttpResult result = HttpResult.createWith(jsonObject);
				if (result == null) {
					mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
					return;
				}
				if (result.isSuccess()) {
					JSONObject payload = (JSONObject) result.payload;
					JSONArray freshDatas = new JSONArray();
					for (int i = 0; i < mAdapter.getCount(); i++) {
						JSONObject each = (JSONObject) mAdapter.getItem(i);
						// Ids are compared as longs through optLong, so a payload without "id"
						// reads as 0.
						if (each.optLong("id") == payload.optLong("id"))
							freshDatas.put(payload);
						else
							freshDatas.put(each);
					}
					mAdapter.fillDatas(freshDatas);
				} else {
					mActivity.toast(result.returnMsg);
				}
			}

			@Override
			public void onError(Throwable ex, boolean isOnCallback) {
				mActivity.closeDialog();
				HttpUtil.onError(params.getUri(), ex);
			}

			@Override
			public void onCancelled(Callback.CancelledException cex) {
				mActivity.closeDialog();
			}

			@Override
			public void onFinished() {
				mActivity.closeDialog();
			}
		});
	}
}
