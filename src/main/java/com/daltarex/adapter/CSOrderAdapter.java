/*
 * Binds a JSON array of orders to swipeable list cells and sends the cancel, pay and delete
 * requests for those orders. A tap on a cell's pay or cancel button reaches onClick, which asks
 * for confirmation and then calls doPayOrder or doCancelOrder. A tap on the swipe menu calls
 * doDeleteOrder. When a reply carries an updated order, refreshAdapter swaps it into the list by
 * id, and on a detail screen that screen is updated and given a result too. If a pay attempt with
 * type 0 returns code 202, the user picks a type in a PayAlert, whose callback sends the pay
 * request again with type 1 or 2.
 */
package com.daltarex.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.DialogAlert;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.cs.CSOrderDetailActivity;
import com.daltarex.activity.dialog.PayAlert;
import com.daltarex.activity.store.StoreRechargeActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class CSOrderAdapter extends BaseSwipeAdapter implements View.OnClickListener, PayAlert.PayCallBackListener {

    private LayoutInflater mInflater;
    /**
     * Used for dialogs, toasts, image URLs and opening screens. Whether it is a
     * CSOrderDetailActivity decides the detail mode: no swipe, no detail button, and the screen is
     * refreshed after a pay or cancel.
     */
    private StoreRechargeActivity mActivity;

    /**
     * Stays null until fillDatas or addDatas runs; getCount and getItem treat null as an empty
     * list.
     */
    private JSONArray datas;
    /**
     * Holds the most recent pay-type popup so that payTypeCallBack can dismiss it.
     */
    private PayAlert payAlert;

    public CSOrderAdapter(Activity context) {
        // The cast throws ClassCastException unless the given activity is a StoreRechargeActivity.
        this.mActivity = (StoreRechargeActivity) context;
        mInflater = LayoutInflater.from(context);
    }

    public void fillDatas(JSONArray datas) {
        // Keeps the caller's array itself as the backing list, with no copy, so later changes to
        // that array show on the next redraw.
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    /**
     * Appends and notifies the list. A null argument appends nothing. A null own list starts empty.
     */
    public void addDatas(JSONArray datas) {
        if (this.datas == null) {
            this.datas = new JSONArray();
        }
        for (int i = 0; datas != null && i < datas.length(); i++) {
            JSONObject each = datas.optJSONObject(i);
            this.datas.put(each);
        }
        this.notifyDataSetChanged();
    }

    public JSONArray getDatas() {
        return datas;
    }

    /**
     * The pull list showing these rows: after a delete it loads again from page 1, as a pull does.
     * The detail screens, which delete nothing, leave it unset.
     */
    private PullToRefreshListView mPullToRefreshListView;

    public void setPullToRefreshListView(PullToRefreshListView pullToRefreshListView) {
        this.mPullToRefreshListView = pullToRefreshListView;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses the same swipe layout id inside its cell.
        return R.id.order_list_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        // Passing the parent with attach set to false gives the cell the parent's layout params
        // without adding it to the parent.
        return mInflater.inflate(R.layout.adapter_product_order_list_cell, parent, false);
    }

    @Override
    public void fillValues(final int position, View convertView) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.adapter_product_order_list_cell, null);
        }
        //init ui
        ImageView storeImg = ViewHolder.get(convertView, R.id.order_store_img);
        TextView storeNameTv = ViewHolder.get(convertView, R.id.order_store_name_txt);
        TextView roomTv = ViewHolder.get(convertView, R.id.order_category_time_txt);
        TextView orderNoTv = ViewHolder.get(convertView, R.id.order_no_txt);
        TextView timeTv = ViewHolder.get(convertView, R.id.order_time_txt);
        TextView statusTv = ViewHolder.get(convertView, R.id.order_status_txt);
        TextView totalTv = ViewHolder.get(convertView, R.id.order_total_price_txt);
        TextView payBtn = ViewHolder.get(convertView, R.id.order_pay_btn);
        TextView cancelBtn = ViewHolder.get(convertView, R.id.order_cancel_btn);
        TextView detailBtn = ViewHolder.get(convertView, R.id.order_detail_btn);
        //set values
        final JSONObject each = (JSONObject) getItem(position);
        // init swipe layout
        final SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));

        // On the detail screen swiping is off, so rows cannot be deleted there. Elsewhere only
        // rows whose canDelete is true can be swiped, and a missing flag counts as false.
        if (mActivity instanceof CSOrderDetailActivity) {
            swipeLayout.setSwipeEnabled(false);
        } else {
            final JSONObject data = (JSONObject) getItem(position);
            swipeLayout.setSwipeEnabled(data.optBoolean("canDelete"));
            // The listener is set again on every bind, so a recycled cell deletes the row it
            // currently shows and not the one it showed before.
            convertView.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    doDeleteOrder(data.optLong("id"));
                }
            });
        }
        // Name and image come from the nested store object, not from the order itself.
        JSONObject store = each.optJSONObject("store");
        x.image().bind(storeImg, mActivity.thumbUrl(store.optString("imgUrl"), "?imageView/2/h/90"));
        storeNameTv.setText(store.optString("name"));
        // For example, a no of "A12" displays as "No.A12".
        orderNoTv.setText(String.format("No.%s", each.optString("no")));
        // A missing createTs is read as 0 before it is formatted.
        timeTv.setText(DateUtil.formatDateTime(each.optLong("createTs")));
        roomTv.setText("包厢号:" + each.optString("room"));
        statusTv.setText("订单状态:" + each.optString("statusName"));
        // The price is wrapped in an HTML font tag so that only the amount is coloured.
        totalTv.setText(Html.fromHtml("总额:<font color='#CD1746'>￥" + each.optString("totalPrice") + "</font>"));
        //set buttons display
        int status = each.optInt("status");
        // Both buttons are hidden before the status check because cells are recycled. Without
        // this, a cell that once showed a status 0 row would keep its pay and cancel buttons for a
        // row with another status.
        payBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);

        if (status == 0/*待支付*/) {
            payBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
        }

        // mActivity is set only in the constructor, so this branch gives the same result for every
        // row of one adapter.
        if (mActivity instanceof CSOrderDetailActivity) {
            detailBtn.setVisibility(View.GONE);
        }

        //set onClick
        payBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);
        //set tags
        payBtn.setTag(each);
        cancelBtn.setTag(each);
        detailBtn.setTag(each);
    }

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject returns null for a position outside the array or for an entry that is not
        // an object.
        return datas == null ? null : datas.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The order is the one tagged onto the button in fillValues, and the view id picks the
        // action.
        final JSONObject order = (JSONObject) v.getTag();
        switch (v.getId()) {
            case R.id.order_pay_btn: {
                DialogAlert payAlert = new DialogAlert(mActivity, "提示", "确支付该订单吗",
                        new DialogAlert.AlertListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfrim() {
                                // Type 0 is the first attempt. doPayOrder decides from the reply
                                // whether a pay-type choice is needed.
                                doPayOrder(order, 0);
                            }
                        });
                payAlert.show();

            }
            break;
            case R.id.order_cancel_btn: {
                DialogAlert cancelAlert = new DialogAlert(mActivity, "取消订单", "确定要取消该订单吗？",
                        new DialogAlert.AlertListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfrim() {
                                doCancelOrder(order.optLong("id"));
                            }
                        });
                cancelAlert.show();
            }
            break;
            case R.id.order_detail_btn:
                // Passes the row under the key "data" with request code 300.
                mActivity.open(CSOrderDetailActivity.class, 300, "data", order);
                break;
        }
    }

    /**
     * Sends the order id together with a fixed reason. On success the returned order replaces the
     * matching row, and on a detail screen that screen is also refreshed and given result 200.
     */
    public void doCancelOrder(long id) {
        RequestParams params = HttpUtil.requestParams("cancelCSOrder");
        params.addBodyParameter("reason", "取消订单");
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Each callback closes the dialog, and onFinished closes it again, so the dialog
                // is dismissed whichever way the request ends.
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                // A reply that HttpResult cannot parse is reported as the default network error.
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    // The payload is cast to JSONObject and matched to a row by its id.
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof CSOrderDetailActivity) {
                        CSOrderDetailActivity detailActivity = (CSOrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
                        detailActivity.setResult(200);
                    }
                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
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

    /**
     * payType 0 comes from the pay button, while 1 and 2 come from payTypeCallBack. The same order
     * object is reused on each attempt, so its id and totalPrice are sent every time.
     */
    private void doPayOrder(final JSONObject order, final int payType) {
        mActivity.showDialog();
        RequestParams params = HttpUtil.requestParams("payCSOrder");
        params.addBodyParameter("orderId", String.valueOf(order.optLong("id")));
        params.addBodyParameter("orderPrice", order.optString("totalPrice"));
        params.addBodyParameter("payType", String.valueOf(payType));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    // For type 1 the payload is cast to String and handed to doAlipay. Type 2
                    // starts doWeChatPay. Type 0 has already completed, so the row and, on a
                    // detail screen, that screen are updated.
                    if (payType == 1) {
                        mActivity.doAlipay((String) result.payload);
                    } else if (payType == 2) {
                        mActivity.doWeChatPay();
                    } else {
                        mActivity.toast(result.returnMsg);
                        refreshAdapter((JSONObject) result.payload);
                        if (mActivity instanceof CSOrderDetailActivity) {
                            CSOrderDetailActivity detailActivity = (CSOrderDetailActivity) mActivity;
                            detailActivity.refreshOrder((JSONObject) result.payload);
                            detailActivity.setResult(200);
                        }
                    }

                } else {
                    // Even on failure, a payload that is an order with a non-blank totalPrice
                    // replaces its row, so the list shows the server's copy.
                    if (result.payload instanceof JSONObject) {
                        if (StringUtils.isNotBlank(((JSONObject) result.payload).optString("totalPrice"))) {
                            refreshAdapter((JSONObject) result.payload);
                        }
                    }
                    // Code 202 offers a pay-type choice. Confirming opens pickOrderPayType with
                    // the order first tapped, not with the payload.
                    if (result.code == 202) {
                        new DialogAlert(mActivity, "提示", "余额不足，是否直接支付？",
                                new DialogAlert.AlertListener() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onConfrim() {
                                        pickOrderPayType(order);
                                    }
                                }).show();
                    } else {

                        mActivity.toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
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

    //删除
    public void doDeleteOrder(final long id) {
        mActivity.showDialog();
        // The dialog shown here is closed by each callback below.
        RequestParams params = HttpUtil.requestParams("deleteCSOrder");
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    // Builds a new list without the deleted id. Every row with that id is dropped:
                    // rows with ids 5, 7 and 5, deleting 5, become a single row with id 7.
                    JSONArray freshDatas = new JSONArray();
                    for (int i = 0; i < getCount(); i++) {
                        JSONObject each = (JSONObject) getItem(i);
                        if (each.optLong("id") != id) {
                            freshDatas.put(each);
                        }
                    }
                    fillDatas(freshDatas);
                    // Starts a reload from page 1. setPullToRefreshListView must have been called
                    // before a delete succeeds, or this line throws NullPointerException.
                    mPullToRefreshListView.setRefreshing(true);

                } else {
                    mActivity.toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), ex);
                mActivity.closeDialog();
                mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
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


    /**
     * Rebuilds the list in the same order, putting freshOrder in place of each row with the same
     * id. For example, rows with ids 3 and 8 and a fresh order with id 8 become row 3 followed by
     * the fresh order. With no match the rows are unchanged, but fillDatas still redraws the list.
     */
    private void refreshAdapter(JSONObject freshOrder) {
        JSONArray freshDatas = new JSONArray();
        for (int i = 0; i < getCount(); i++) {
            JSONObject each = (JSONObject) getItem(i);
            if (each.optLong("id") == freshOrder.optLong("id")) {
                freshDatas.put(freshOrder);
            } else {
                freshDatas.put(each);
            }
        }
        fillDatas(freshDatas);
    }

    public void pickOrderPayType(final JSONObject data) {
        // A new popup is created on each call and replaces the stored one.
        payAlert = new PayAlert(mActivity, this);
        payAlert.setOrderPayMoney(data);
        // The activity's layout must contain a view with id root_view. The popup is anchored to
        // the bottom of the screen.
        payAlert.showAtLocation(mActivity.findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void payTypeCallBack(PayAlert.PayType payType, JSONObject data) {
        if (payAlert != null) {
            payAlert.dismiss();
        }
        // Alipay maps to payType 1, and every other choice maps to 2.
        doPayOrder(data, payType == PayAlert.PayType.Alipay ? 1 : 2);
    }

    @Override
    public void payMoneyPickClick() {

    }
}
