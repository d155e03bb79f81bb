/*
 * Shows a user's store room orders as swipeable list rows and runs server calls for paying,
 * cancelling and deleting them. fillValues binds each JSONObject row and stores it as the tag on
 * the row's buttons, so onClick knows which order was tapped. Paying starts with
 * doQueryUsableCoupons, which leads either to a confirm dialog or to CouponPickAlert and
 * onCouponPicked. Both reach doPayOrder, which on a 202 reply goes through pickOrderPayType,
 * PayAlert and payTypeCallBack before calling doPayOrder again with a third-party pay type.
 * Successful cancels and balance payments swap the returned order into the rows through
 * refreshAdapter, and on the detail screen also pass it to refreshOrder. A successful delete drops
 * the row locally and then triggers a list refresh.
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

import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.utils.ViewHolder;
import com.android.widgets.DialogAlert;
import com.android.widgets.pullrefresh.PullToRefreshListView;
import com.android.widgets.swipe.SwipeLayout;
import com.android.widgets.swipe.adapters.BaseSwipeAdapter;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.CouponPickAlert;
import com.daltarex.activity.dialog.PayAlert;
import com.daltarex.activity.store.StoreOrderDetailActivity;
import com.daltarex.activity.store.StoreRechargeActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * One instance is the click listener for every row's buttons, the coupon picker's callback and the
 * pay dialog's callback, so each callback finds its order through a view tag or an argument rather
 * than through adapter state.
 */
public class StoreOrderAdapter extends BaseSwipeAdapter implements View.OnClickListener,
        CouponPickAlert.OrderPayCouponPickListener, PayAlert.PayCallBackListener {
    private StoreRechargeActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Rows as JSONObjects; null until first filled, which getCount and getItem treat as an empty
     * list. fillDatas, refreshAdapter and a successful delete replace the whole array.
     */
    private JSONArray datas;

    /**
     * The last pay-type dialog shown, kept so payTypeCallBack can dismiss it once a type is
     * chosen.
     */
    private PayAlert payAlert;

    public StoreOrderAdapter(Activity context) {
        // The cast means the context must be a StoreRechargeActivity or a subclass, or
        // construction throws ClassCastException; the detail-screen checks below test for
        // StoreOrderDetailActivity through this same field.
        mActivity = (StoreRechargeActivity) context;
        mInflater = LayoutInflater.from(context);
    }

    public void fillDatas(JSONArray datas) {
        // Keeps the caller's array itself rather than a copy, so later changes the caller makes to
        // it show up on the next redraw.
        this.datas = datas;
        this.notifyDataSetChanged();
    }

    /**
     * Appends the rows and, like fillDatas, notifies the list.
     */
    public void addDatas(JSONArray datas) {
        if (this.datas == null) {
            this.datas = new JSONArray();
        }
        // A null argument appends nothing, but the list is still notified.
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
        return R.id.order_list_swipe;
    }

    @Override
    public View generateView(int position, ViewGroup parent) {
        return mInflater.inflate(R.layout.adapter_product_order_list_cell, parent, false);
    }

    /**
     * Runs for both new and reused rows, so every view state set here must be set again on each
     * call, or a reused row would keep the previous order's state.
     */
    @Override
    public void fillValues(int position, View convertView) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.adapter_product_order_list_cell, null);
        ImageView storeImg = ViewHolder.get(convertView, R.id.order_store_img);
        TextView storeNameTv = ViewHolder.get(convertView, R.id.order_store_name_txt);
        TextView bundleNameTv = ViewHolder.get(convertView, R.id.order_bundle_name_txt);
        TextView categoryTimeTv = ViewHolder.get(convertView, R.id.order_category_time_txt);
        TextView orderNoTv = ViewHolder.get(convertView, R.id.order_no_txt);
        TextView timeTv = ViewHolder.get(convertView, R.id.order_time_txt);
        TextView statusTv = ViewHolder.get(convertView, R.id.order_status_txt);
        TextView totalTv = ViewHolder.get(convertView, R.id.order_total_price_txt);
        TextView payBtn = ViewHolder.get(convertView, R.id.order_pay_btn);
        TextView cancelBtn = ViewHolder.get(convertView, R.id.order_cancel_btn);
        TextView detailBtn = ViewHolder.get(convertView, R.id.order_detail_btn);

        final JSONObject each = (JSONObject) this.getItem(position);
        SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));
        // On the detail screen swiping is turned off, so the delete menu never shows. In the list
        // it is enabled only when the row's canDelete is true, and tapping the menu closes the
        // swipe before the delete request starts.
        if (mActivity instanceof StoreOrderDetailActivity) {
            swipeLayout.setSwipeEnabled(false);
        } else {
            final JSONObject data = (JSONObject) this.getItem(position);
            swipeLayout.setSwipeEnabled(data.optBoolean("canDelete"));
            convertView.findViewById(R.id.ll_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    swipeLayout.close();
                    doDeleteOrder(data.optLong("id"));
                }
            });
        }

        // A missing nested object is replaced by an empty one, so the optString calls below return
        // an empty string instead of failing on null.
        JSONObject roomBundle = each.optJSONObject("roomBundle");
        if (roomBundle == null) {
            roomBundle = new JSONObject();
        }
        JSONObject room = roomBundle.optJSONObject("room");
        if (room == null) {
            room = new JSONObject();
        }
        JSONObject roomTime = roomBundle.optJSONObject("roomTime");
        if (roomTime == null) {
            roomTime = new JSONObject();
        }

        JSONObject store = room.optJSONObject("store");
        if (store == null) {
            store = new JSONObject();
        }

        x.image().bind(storeImg, mActivity.thumbUrl(store.optString("imgUrl"), "?imageView/2/h/65"));
        storeNameTv.setText(store.optString("name"));
        // For example, an order whose no is "A12" shows as "No.A12".
        orderNoTv.setText(String.format("No.%s", each.optString("no")));
        timeTv.setText(DateUtil.formatDateTime(each.optLong("createTs")));
        statusTv.setText("订单状态:" + each.optString("statusName"));
        bundleNameTv.setText(roomBundle.optString("name"));
        // Room name and time name are joined with a space, so "A" and "B" give "A B"; if either is
        // missing, only the other shows, with the space still there.
        categoryTimeTv.setText(String.format("%s %s", room.optString("name"), roomTime.optString("name")));

        String priceText = "¥" + each.optString("totalPrice");
        // The coupon shows as given. For example, 10 with totalPrice "88.00" gives
        // "优惠券:-¥10 总额:¥88.00". With 0, the coupon part is left out.
        double couponPrice = each.optDouble("couponPrice", 0);
        String payText = "";
        if (couponPrice > 0)
            payText += "优惠券:<font color='#CD1746'>-¥" + each.optString("couponPrice") + " </font>";
        payText += "总额:<font color='#CD1746'>" + priceText + "</font>";
        totalTv.setText(Html.fromHtml(payText));

        // Both buttons are hidden first because rows are reused; only status 0 makes pay and
        // cancel visible again, and every other status leaves them hidden.
        int status = each.optInt("status");
        payBtn.setVisibility(View.GONE);
        cancelBtn.setVisibility(View.GONE);
        if (status == 0) {
            payBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
        }
        if (mActivity instanceof StoreOrderDetailActivity) {
            detailBtn.setVisibility(View.GONE);
        }
        // Listeners and tags are set on every bind, so a reused row's buttons point at the order
        // it now shows, not the one it showed before.
        payBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        detailBtn.setOnClickListener(this);
        payBtn.setTag(each);
        cancelBtn.setTag(each);
        detailBtn.setTag(each);
    }

    @Override
    public int getCount() {
        return this.datas == null ? 0 : this.datas.length();
    }

    @Override
    public Object getItem(int position) {
        // optJSONObject gives null for an index outside the array or for an entry that is not an
        // object.
        return this.datas == null ? null : this.datas.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public void onClick(View v) {
        // The tag is the row's order, set in fillValues; the same object is passed on to the pay,
        // cancel and detail actions.
        final JSONObject order = (JSONObject) v.getTag();
        switch (v.getId()) {
            case R.id.order_pay_btn:
                doQueryUsableCoupons(order);
                break;
            case R.id.order_cancel_btn:
                DialogAlert cancelAlert = new DialogAlert(mActivity, "取消订单", "确定要取消该订单吗？", new DialogAlert.AlertListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfrim() {
                        // The cancel request is sent only after the user confirms; dismissing the
                        // dialog does nothing.
                        doCancelOrder(order.optLong("id"));
                    }
                });
                cancelAlert.show();
                break;
            case R.id.order_detail_btn:
                // Hands the detail screen class, 300, the key "data" and the tapped order to the
                // activity's open method.
                mActivity.open(StoreOrderDetailActivity.class, 300, "data", order);
                break;
        }
    }

    //取消订单
    public void doCancelOrder(long id) {
        // Sends the order id with a fixed reason text. A successful reply carries the updated
        // order, which replaces the matching row; on the detail screen it also updates the shown
        // order.
        RequestParams params = HttpUtil.requestParams("cancelStoreRoomOrder");
        params.addBodyParameter("reason", "取消订单");
        params.addBodyParameter("orderId", String.valueOf(id));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // closeDialog is called in onSuccess and again in onFinished, and onError and
                // onCancelled call it too, so the dialog is closed on every way the request can
                // end.
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    mActivity.toast(result.returnMsg);
                    refreshAdapter((JSONObject) result.payload);
                    if (mActivity instanceof StoreOrderDetailActivity) {
                        StoreOrderDetailActivity detailActivity = (StoreOrderDetailActivity) mActivity;
                        detailActivity.refreshOrder((JSONObject) result.payload);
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
     * Asks the server which coupons fit this order before paying. If AppUtil.isNull holds for the
     * returned list, a confirm dialog pays with coupon id 0 and balance type 0; otherwise the
     * coupon picker opens, and its choice comes back through onCouponPicked.
     */
    public void doQueryUsableCoupons(final JSONObject order) {
        mActivity.showDialog();
        RequestParams params = HttpUtil.requestParams("queryUsableCoupons");
        params.addBodyParameter("roomOrderId", String.valueOf(order.optLong("id")));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    JSONArray coupons = (JSONArray) result.payload;
                    if (AppUtil.isNull(coupons)) {
                        DialogAlert payAlert = new DialogAlert(mActivity, "提示", "确支付该订单吗", new DialogAlert.AlertListener() {
                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onConfrim() {
                                doPayOrder(order, 0, 0);
                            }
                        });
                        payAlert.show();
                    } else {
                        pickCoupons(order, coupons);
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

    private void pickCoupons(JSONObject order, JSONArray coupons) {
        CouponPickAlert couponPicker = new CouponPickAlert(mActivity, this, order, coupons);
        // The picker is anchored at the bottom of the view with id root_view, so the hosting
        // activity's layout must contain that view.
        couponPicker.showAtLocation(mActivity.findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onCouponPicked(JSONObject order, JSONObject coupon) {
        // Picking no coupon sends coupon id 0, the same value the no-coupon confirm path uses, and
        // pays by balance first.
        doPayOrder(order, coupon == null ? 0 : coupon.optLong("id"), 0);
    }

    //0 余额 1支付宝 2微信
    private void doPayOrder(final JSONObject order, final long couponId, final int payType) {
        // Sends the order id, coupon id and pay type in one request. The reply is handled
        // differently for each type, because each payload has a different shape.
        mActivity.showDialog();
        RequestParams params = HttpUtil.requestParams("payStoreRoomOrder");
        params.addBodyParameter("orderId", String.valueOf(order.optLong("id")));
        params.addBodyParameter("userCouponId", String.valueOf(couponId));
        params.addBodyParameter("payType", String.valueOf(payType));
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                mActivity.closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    mActivity.toast(BaseActivity.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    // For type 1 the payload is passed as a string to doAlipay. For type 2
                    // doWeChatPay is called and the payload is ignored. For type 0 the payload is
                    // the updated order, which goes into the rows the same way as after a cancel.
                    if (payType == 1) {
                        mActivity.doAlipay((String) result.payload);
                    } else if (payType == 2) {
                        mActivity.doWeChatPay();
                    } else {
                        mActivity.toast(result.returnMsg);
                        refreshAdapter((JSONObject) result.payload);
                        if (mActivity instanceof StoreOrderDetailActivity) {
                            StoreOrderDetailActivity detailActivity = (StoreOrderDetailActivity) mActivity;
                            detailActivity.refreshOrder((JSONObject) result.payload);
                        }
                    }
                } else if (result.code == 202) {
                    DialogAlert lowBalanceAlert = new DialogAlert(mActivity, "提示", "余额不足，是否直接支付？", new DialogAlert.AlertListener() {
                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onConfrim() {
                            pickOrderPayType(order, couponId);
                        }
                    });
                    lowBalanceAlert.show();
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
     * Asks the server to delete the order. On success the row is removed here at once and the list
     * is then told to reload, so the deleted row is gone before the reload finishes.
     */
    public void doDeleteOrder(final long id) {
        mActivity.showDialog();
        RequestParams params = HttpUtil.requestParams("deleteStoreRoomOrder");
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
                    //刷新列表
                    JSONArray freshDatas = new JSONArray();
                    // Keeps every row whose id differs from the deleted one, in the same order;
                    // for example rows with ids 3, 8 and 9, deleting 8, leave 3 and 9. Any other
                    // row sharing that id is dropped as well.
                    for (int i = 0; i < getCount(); i++) {
                        JSONObject each = (JSONObject) getItem(i);
                        if (each.optLong("id") != id) {
                            freshDatas.put(each);
                        }
                    }
                    StoreOrderAdapter.this.fillDatas(freshDatas);
                    // Starts the pull list's refresh as if the user had pulled, reloading from the
                    // server.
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
     * Rebuilds the rows with each one whose id matches the returned order replaced by that order,
     * keeping positions. For example, ids 5 and 7 with a fresh order 7 give row 5 unchanged and
     * the new 7. If no id matches, the rows stay the same but the list is still notified.
     */
    public void refreshAdapter(JSONObject freshOrder) {
        JSONArray freshDatas = new JSONArray();
        for (int i = 0; i < this.getCount(); i++) {
            JSONObject each = (JSONObject) this.getItem(i);
            if (each.optLong("id") == freshOrder.optLong("id")) {
                freshDatas.put(freshOrder);
            } else {
                freshDatas.put(each);
            }
        }
        this.fillDatas(freshDatas);
    }

    public void pickOrderPayType(JSONObject data, long willUseCouponId) {
        // Hands the coupon id to AppUtil.addKeyValue2JsonObject on the order under the key
        // willUseCouponId; payTypeCallBack reads that key from the order it gets back and passes
        // it on to doPayOrder.
        AppUtil.addKeyValue2JsonObject(data, "willUseCouponId", willUseCouponId);

        // A new dialog is created each time and stored in payAlert, replacing any earlier one, so
        // payTypeCallBack dismisses only the latest.
        payAlert = new PayAlert(mActivity, this);
        payAlert.setOrderPayMoney(data);
        payAlert.showAtLocation(mActivity.findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }


    @Override
    public void payMoneyPickClick() {

    }

    @Override
    public void payTypeCallBack(PayAlert.PayType payType, JSONObject data) {
        if (payAlert != null)
            payAlert.dismiss();
        // Alipay maps to type 1 and every other choice to type 2, so only those two types are ever
        // sent from here; the coupon id comes from the value stored by pickOrderPayType.
        doPayOrder(data, data.optLong("willUseCouponId"), payType == PayAlert.PayType.Alipay ? 1 : 2);
    }
}
