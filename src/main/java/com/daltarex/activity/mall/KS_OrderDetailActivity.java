/*
 * Shows one mall order. It renders the order at once from the JSON string passed in the "data"
 * extra, then reloads it from the server. updateUI fills a header with status, time and shipping
 * details, and feeds the order as a single row to KSOrderAdapter. It also rebuilds a footer of
 * optional logistics, refund and remark rows. loadData posts the order id, and a successful
 * payload replaces the order through refreshOrder. The taskRunning flag keeps pull-to-refresh from
 * starting a second request. A returned result with request code 300 and result code 200 updates
 * the row and passes the order back to the caller.
 */
package com.daltarex.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.pullrefresh.PullToRefreshBase;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.adapter.KSOrderAdapter;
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

@ContentView(R.layout.activity_signle_pull_to_refresh_listview)
public class KS_OrderDetailActivity extends BaseActivity{
	/**
	 * Current order being shown. It is first parsed from the intent, then replaced by each
	 * successful server response. The header, adapter row and footer are all drawn from it.
	 */
	private JSONObject order;

	private KSOrderAdapter mOrderAdapter;

	private ListView mListView;

    private View headerView;

    private LinearLayout footerView;

	/**
	 * True from the start of loadData until any of its callbacks runs. The refresh listener checks
	 * it so requests never overlap.
	 */
	private boolean taskRunning;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
	}

	@Override
	protected void initNaviHeadView() {
		super.initNaviHeadView();
		naviTopBgLayout.setBackgroundResource(R.color.pink_color);
		naviTopLayout.setBackgroundResource(R.color.pink_color);
		setTextColor(R.id.navi_title_txt, R.color.white);
		addTextViewByIdAndStr(R.id.navi_title_txt, "订单详情");
		setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNaviHeadView();

		order = AppUtil.toJsonObject(getIntentString("data"));
		
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while a request is running, or while offline, only ends the spinner.
				if (taskRunning || !isNetOk()) {
					mPullToRefreshListView.onRefreshComplete();
				} else {
					loadData();
				}
			}
		});

		mListView = mPullToRefreshListView.getRefreshableView();
        // The header holds the status, time and address fields. The footer holds the rows added by
        // addItem and is rebuilt on every updateUI.
        headerView=inflateView(R.layout.view_mall_order_detail_header);
        headerView.setBackgroundResource(R.color.pink_color);
        footerView = (LinearLayout) inflateView(R.layout.view_mall_order_footer);
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);
        mListView.setDivider(null);
        mOrderAdapter = new KSOrderAdapter(INSTANCE);
        mListView.setAdapter(mOrderAdapter);


		// Drawing from the intent data first gives the screen content before the network answer
		// arrives.
		refreshOrder(order);

		// After 300 ms the list is put into the refreshing state programmatically, which drives
		// the refresh listener and so the first loadData.
		mPullToRefreshListView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPullToRefreshListView.setRefreshing(true);
			}
		}, 300);
	}

	/**
	 * Does nothing when order is null. The adapter gets a one-element array so the order row uses
	 * the same cell as the order list. The footer is emptied before rows are added, so repeated
	 * refreshes do not stack duplicates. The remark row is always added, falling back to "无" when
	 * blank.
	 */
	private void updateUI() {
		if (this.order != null) {
		    JSONObject order = this.order;


		    addTextViewByIdAndStr(headerView,R.id.order_status_tv,"订单状态:"+order.optString("statusName"));
            addTextViewByIdAndStr(headerView,R.id.order_time_tv, DateUtil.formatDateTime(order.optLong("operateTs")));
            addTextViewByIdAndStr(headerView,R.id.order_shipaddress_username_tv,order.optString("shipUserName"));
            addTextViewByIdAndStr(headerView,R.id.order_shipaddress_mobile_tv,order.optString("shipUserMobile"));
            addTextViewByIdAndStr(headerView,R.id.order_shipaddress_tv,order.optString("shipUserAddress"));

            JSONArray datas=new JSONArray();
            datas.put(order);
            mOrderAdapter.fillDatas(datas);

            footerView.removeAllViews();
            // The logistics row appears when either the company or the number is non-blank.
            // optString gives "" for a missing key, so the other column may be empty.
            if(StringUtils.isNotBlank(order.optString("deliveryCompany")) || StringUtils.isNotBlank(order.optString("deliveryNo"))) {
                addItem("发货物流",order.optString("deliveryCompany"),order.optString("deliveryNo"));
            }
            if(StringUtils.isNotBlank(order.optString("refundReason"))) {
                addItem("退货原因理由",order.optString("refundReason"));
            }
            if(StringUtils.isNotBlank(order.optString("refundRefuseReason"))) {
                addItem("拒绝退货理由",order.optString("refundRefuseReason"));
            }
            if(StringUtils.isNotBlank(order.optString("refundDeliveryCompany")) || StringUtils.isNotBlank(order.optString("refundDeliveryNo"))) {
                addItem("退货物流",order.optString("refundDeliveryCompany"),order.optString("refundDeliveryNo"));
            }
            addItem("订单备注", StringUtils.isNotBlank(order.optString("remark")) ? order.optString("remark"):"无");
		}
	}

	/**
	 * Single-text rows pass an empty description, so the third text view shows nothing.
	 */
	private void addItem(String title,String remark) {
        addItem(title,remark,"");
    }



    /**
     * Each call inflates a new cell and appends it, so rows appear in call order.
     */
    private void addItem(String title,String remark,String desc) {
	    View view = inflateView(R.layout.view_order_remark_cell);
	    TextView titleTv = ViewHolder.get(view, R.id.order_remark_title_tv);
	    TextView remarkTv = ViewHolder.get(view, R.id.order_remark_tv);
	    TextView descTv = ViewHolder.get(view, R.id.order_remark_desc_tv);

	    titleTv.setText(title);
	    remarkTv.setText(remark);
	    descTv.setText(desc);
	    footerView.addView(view);
    }
	
	/**
	 * Storing the order before calling updateUI matters, because updateUI reads this.order.
	 */
	public void refreshOrder(JSONObject order) {
		this.order = order;
		updateUI();
	}

	@ViewInject(R.id.pull_to_refresh_listview)
	private PullToRefreshListView mPullToRefreshListView;
	@ViewInject(R.id.navi_top_bg_layout)
	private LinearLayout naviTopBgLayout;
	@ViewInject(R.id.navi_top_content_layout)
	private LinearLayout naviTopLayout;

	/**
	 * Posts to "mallOrderDetail" with the current order's id. A successful result replaces the
	 * order. A failed result toasts its returnMsg, and a malformed response or network error
	 * toasts the default HTTP error.
	 */
	private void loadData() {
		taskRunning = true;
		RequestParams params = HttpUtil.requestParams("mallOrderDetail");
        params.addBodyParameter("orderId", order.optString("id"));

		x.http().post(params, new Callback.CommonCallback<JSONObject>() {

			@Override
			public void onSuccess(JSONObject jsonObject) {
				taskRunning = false;
				mPullToRefreshListView.onRefreshComplete();
				HttpResult result = HttpResult.createWith(jsonObject);
				// createWith returning null is treated as an unreadable response rather than a
				// server-reported failure.
				if (result == null) {
					toast(AppT.DEFAULT_HTTP_ERROR);
				} else {
					if (result.isSuccess()) {
						// The payload is cast to a JSONObject, so the detail call is expected to
						// return the order object itself.
						refreshOrder((JSONObject) result.payload);
					} else {
						toast(result.returnMsg);
					}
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
			public void onCancelled(Callback.CancelledException cex) {
				taskRunning = false;
				mPullToRefreshListView.onRefreshComplete();
			}

			// Resetting here as well leaves the flag and spinner cleared whichever earlier
			// callback ran.
			@Override
			public void onFinished() {
				taskRunning = false;
				mPullToRefreshListView.onRefreshComplete();
			}
		});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 300 with result 200, the order in the "order" extra updates the adapter row.
        // It is also set as this activity's own result 200 with the same "order" extra, which is
        // the form KS_OrderListActivity.onActivityResult reads.
        if (300 == requestCode && resultCode == 200) {
            JSONObject order = AppUtil.toJsonObject(data.getStringExtra("order"));
            mOrderAdapter.refreshAdapter(order);
            Intent intent=new Intent();
            intent.putExtra("order",order.toString());
            setResult(200,intent);
        }
    }
	
}
