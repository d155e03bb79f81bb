/*
 * Acts as a base screen for paying an order. pickOrderPayType shows a PayAlert popup at the bottom
 * of the root view, and the popup reports the chosen method back through payTypeCallBack. Alipay
 * payment runs on a background thread, and its result returns to the main thread through mHandler,
 * which calls the paySuccess hook only for status 9000.
 */
package com.daltarex.activity.other;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;

import com.alipay.sdk.app.PayTask;
import com.android.utils.ALog;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.PayAlert;
import com.daltarex.model.PayResult;

import java.util.Map;

import org.json.JSONObject;

public class PayActivity extends BaseActivity implements PayAlert.PayCallBackListener {

    private static final int SDK_PAY_FLAG = 1;

    private PayAlert payAlert;

    /**
     * 在支付按钮点击,可弹出支付方式
     *
     * @param data 订单信息
     */
    public void pickOrderPayType(JSONObject data) {
        // A popup that is already showing is dismissed and the same instance is reused, so each
        // activity holds at most one payment popup.
        if (payAlert != null && payAlert.isShowing()) payAlert.dismiss();
        if (payAlert == null) payAlert = new PayAlert(INSTANCE, this);
        payAlert.setOrderPayMoney(data);
        payAlert.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void payTypeCallBack(PayAlert.PayType payType, JSONObject order) {
        // Choosing WeChat only shows a notice and leaves the popup open. Any other type just
        // closes the popup.
        if (payType == PayAlert.PayType.WeChat) {
            toast("暂不支持微信支付！");
        } else {
            if (payAlert != null) payAlert.dismiss();
        }
    }

    @Override
    public void payMoneyPickClick() {
    }


    /*** 微信支付 ****/
    public void doWeChatPay() {
    }

    /*** 支付宝支付 ***/
    public void doAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment flow finishes, which is why it runs on a separate
                // thread. The map it returns reaches the handler as msg.obj under SDK_PAY_FLAG.
                PayTask alipay = new PayTask(INSTANCE);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                ALog.i("alipay msp:" + result.toString());
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created with the no-argument constructor while the activity's fields are initialised, so it
     * handles messages on the main thread's looper. This lets the payment result update the UI.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        toast("支付成功");
                        paySuccess();
                    } else {
                        toast("支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * 支付成功，供子类重写
     */
    public void paySuccess() {
    }

}
