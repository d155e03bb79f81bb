/*
 * A bottom-sliding popup for paying an order: it shows an amount, lets the user tick Alipay or
 * WeChat, and submits both to the PayCallBackListener. The amount comes from setPayMoney, which
 * reads "amount", or setOrderPayMoney, which reads "totalPrice" and locks the amount row. Tapping
 * the amount row asks the listener to supply an amount. Submitting does not close the popup; only
 * releasing a touch above the panel does.
 */
package com.daltarex.activity.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltarex.R;

import org.json.JSONObject;

/**
 * 订单支付弹出层
 *
 */
public class PayAlert extends PopupWindow implements View.OnClickListener {

    private View view;
    private PayCallBackListener mListener;
    private ImageView alipyCheckImg, wechatCheckImg;
    /**
     * payType stays null until one of the two check images is tapped, so submit can report a null
     * type.
     */
    private PayType payType;
    private TextView moneyTv;
    /**
     * data holds the object last passed to setPayMoney or setOrderPayMoney and is handed back
     * unchanged on submit.
     */
    private JSONObject data;

    public PayAlert(Activity context, PayCallBackListener mListener) {
        super(context);
        this.mListener = mListener;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.popup_pay, null);
        view.findViewById(R.id.pay_money_layout).setOnClickListener(this);
        view.findViewById(R.id.pay_submit_btn).setOnClickListener(this);

        moneyTv = view.findViewById(R.id.pay_money_tv);
        alipyCheckImg = view.findViewById(R.id.pay_alipay_check_btn);
        wechatCheckImg = view.findViewById(R.id.pay_wechat_check_btn);

        alipyCheckImg.setOnClickListener(this);
        wechatCheckImg.setOnClickListener(this);

        // Starts with no data, so the label reads ￥0 until an amount is set.
        setPayMoney(null);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.AnimBottom);
        ColorDrawable dw = new ColorDrawable(0xb0000000);// 设置背景色
        setBackgroundDrawable(dw);

        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int height = view.findViewById(R.id.pop_layout).getTop();
                int y = (int) event.getY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < height) {
                        dismiss();
                    }
                }
                return true;
            }
        });
    }

    public void setPayMoney(JSONObject data) {
        this.data = data;
        // optString returns "" for a missing key, so an object without "amount" shows just ￥.
        moneyTv.setText(data == null ? "￥0" : "￥" + data.optString("amount"));
    }

    /**
     * The order must not be null; disabling the amount row stops the amount-pick callback, since
     * the order total is fixed.
     */
    public void setOrderPayMoney(JSONObject order) {
        this.data = order;
        moneyTv.setText("￥" + order.optString("totalPrice"));
        view.findViewById(R.id.pay_money_layout).setEnabled(false);
    }

    /**
     * None of these branches dismisses the popup, so the caller decides when to close it after a
     * submit.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pay_money_layout) {
            if (mListener != null) {
                mListener.payMoneyPickClick();
            }
        } else if (v.getId() == R.id.pay_wechat_check_btn) {
            payType = PayType.WeChat;
            updatePayType();
        } else if (v.getId() == R.id.pay_alipay_check_btn) {
            payType = PayType.Alipay;
            updatePayType();
        } else if (v.getId() == R.id.pay_submit_btn) {
            if (mListener != null) {
                mListener.payTypeCallBack(payType, data);
            }
        }
    }

    /**
     * Both images are reset first and then at most one is ticked, keeping the two options mutually
     * exclusive.
     */
    private void updatePayType() {
        alipyCheckImg.setImageResource(R.mipmap.list_menu_nochoose);
        wechatCheckImg.setImageResource(R.mipmap.list_menu_nochoose);
        if (payType == PayType.WeChat) {
            wechatCheckImg.setImageResource(R.mipmap.list_menu_choose);
        } else if (payType == PayType.Alipay) {
            alipyCheckImg.setImageResource(R.mipmap.list_menu_choose);
        }
    }


    public enum PayType {

        Alipay, WeChat,

    }

    public interface PayCallBackListener {
        void payTypeCallBack(PayType type, JSONObject data);

        void payMoneyPickClick();
    }
}
