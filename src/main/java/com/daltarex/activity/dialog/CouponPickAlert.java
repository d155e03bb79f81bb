/*
 * A full-screen popup that lists coupons for one order and shows how much the chosen coupon saves
 * and what is left to pay. The constructor inflates the layout, fills the CouponAdapter with the
 * coupon array and writes the order info line. The adapter is handed this popup, which implements
 * its pick listener, and each pick comes back through onPicked, which recomputes both price
 * labels. Tapping pay hands the order and the current selection to the OrderPayCouponPickListener,
 * while cancel only closes the popup.
 */
package com.daltarex.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.utils.AppUtil;
import com.daltarex.R;
import com.daltarex.adapter.CouponAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 优惠卷选择
 *
 */
public class CouponPickAlert extends PopupWindow implements View.OnClickListener, CouponAdapter.CouponPickListener {

    private View view;
    private OrderPayCouponPickListener listener;
    private ListView mListView;
    private CouponAdapter mAdapter;
    /**
     * selectedCoupon stays null while no coupon is chosen; otherwise it is the picked list item,
     * whose "coupons" child holds the type and value.
     */
    private JSONObject order, selectedCoupon;
    private TextView orderInfoTv, couponPriceTv, payPriceTv;


    /**
     * Expects an Activity as context (cast for the adapter). The order needs a "roomBundle" object
     * with "room" and "roomTime" objects, as the order list reads it, or building the info line throws.
     */
    public CouponPickAlert(Context context, OrderPayCouponPickListener listener, JSONObject order, JSONArray coupons) {
        super(context);
        this.listener = listener;
        this.order = order;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_coupon_pick, null);
        setContentView(view);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimFade);
        ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景色
        setBackgroundDrawable(dw);

        orderInfoTv = view.findViewById(R.id.order_info_tv);
        couponPriceTv = view.findViewById(R.id.order_coupon_price_tv);
        payPriceTv = view.findViewById(R.id.order_pay_price_tv);

        view.findViewById(R.id.order_pay_cancel_btn).setOnClickListener(this);
        view.findViewById(R.id.order_pay_btn).setOnClickListener(this);
        mListView = view.findViewById(R.id.listview);
        mAdapter = new CouponAdapter((Activity) context);
        mAdapter.fillNewData(coupons);
        // Starts with no coupon selected, matching the null passed to onPicked at the end of the
        // constructor.
        mAdapter.setSelectedCoupon(this, null);
        mListView.setAdapter(mAdapter);

        JSONObject roomBundle = order.optJSONObject("roomBundle");
        JSONObject room = roomBundle.optJSONObject("room");
        orderInfoTv.setText(String.format("订单信息: %s %s %d小时",
                roomBundle.optJSONObject("roomTime").optString("name"), room.optString("name"), order.optInt("hour")));
        // Runs the price calculation once with no coupon so both labels show a saving of 0 and the
        // full total before the user picks anything.
        onPicked(null);
    }

    /**
     * Saving is the coupon value when couponType is 0, otherwise value counts hours and is
     * multiplied by the hourly "price". Example: price 30, value 2, type 1 gives 60; with
     * totalPrice 50 the saving is capped to 50 and the pay label shows ¥0.
     */
    @Override
    public void onPicked(JSONObject data) {
        selectedCoupon = data;
        int total = order.optInt("totalPrice");
        int eachHourPrice = order.optInt("price");

        int savePrice = 0;
        if (!AppUtil.isNull(selectedCoupon)) {
            JSONObject coupon = selectedCoupon.optJSONObject("coupons");
            if (coupon.optInt("couponType") == 0) {
                savePrice = coupon.optInt("value");
            } else {
                savePrice = coupon.optInt("value") * eachHourPrice;
            }
        }
        // The cap keeps the amount to pay from going below zero when a coupon is worth more than
        // the order.
        if (savePrice > total) {
            savePrice = total;
        }

        int needPrice = total - savePrice;
        couponPriceTv.setText("¥" + savePrice);
        payPriceTv.setText("¥" + needPrice);
    }

    @Override
    public void onClick(View v) {
        // Any click other than cancel reports the choice, and selectedCoupon may still be null if
        // no coupon was picked.
        if (v.getId() != R.id.order_pay_cancel_btn) {
            if (listener != null) {
                listener.onCouponPicked(order, selectedCoupon);
            }

        }
        dismiss();
    }


    public interface OrderPayCouponPickListener {

        void onCouponPicked(JSONObject order, JSONObject coupon);

    }
}
