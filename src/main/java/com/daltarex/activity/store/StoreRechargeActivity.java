/*
 * Lets the user choose a recharge amount for a store and submit a recharge payment. tryPay shows
 * the pay alert with the current choice, or with the first entry of rechargeDatas if nothing has
 * been chosen yet. payMoneyPickClick opens a wheel picker whose choices come back through
 * dataChanged, which keeps rechargeData and the alert in step. When a pay type is chosen,
 * payTypeCallBack checks the choice and calls doRechargeSubmit, which posts to "storeRecharge" and
 * hands an Alipay payload to doAlipay; rechargeDatas must be set through setRechargeDatas first.
 */
package com.daltarex.activity.store;

import android.view.Gravity;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.daltarex.R;
import com.daltarex.activity.dialog.PayAlert;
import com.daltarex.activity.dialog.PayAlert.PayType;
import com.daltarex.activity.dialog.WheelViewPicker;
import com.daltarex.activity.other.PayActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class StoreRechargeActivity extends PayActivity implements PayAlert.PayCallBackListener,WheelViewPicker.WheelChangedListener {
    private PayAlert payAlert;
    /**
     * The chosen recharge option, shared by the alert, the picker and the submit request, which
     * sends its "id" as rechargeId.
     */
    protected JSONObject rechargeData;
    private JSONArray rechargeDatas;

    public JSONArray getRechargeDatas() {
        return rechargeDatas;
    }

    public void setRechargeDatas(JSONArray rechargeDatas) {
        this.rechargeDatas = rechargeDatas;
    }

    public void tryPay() {

        // Dismisses a sheet that is already showing before it is shown again, and keeps one
        // PayAlert instance for the life of the activity.
        if (payAlert != null && payAlert.isShowing()) {
            payAlert.dismiss();
        }
        if(payAlert==null){
            payAlert=new PayAlert(INSTANCE,this);
        }
        // Defaults to the first option only when nothing is chosen; an empty or null list leaves
        // rechargeData null, and the alert receives null.
        if (rechargeData == null&&!AppUtil.isNull(getRechargeDatas())) {
            rechargeData = getRechargeDatas().optJSONObject(0);
        }
        payAlert.setPayMoney(rechargeData);
        payAlert.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void dataChanged(JSONObject data) {
        rechargeData = data;
        if (payAlert != null) {
            payAlert.setPayMoney(rechargeData);
        }
    }

    @Override
    public void payTypeCallBack(PayType payType, JSONObject rechargeData) {
        // Catches the case where no option exists or none was chosen, so doRechargeSubmit never
        // reads "id" from null.
        if (rechargeData == null) {
            toast("请选择充值金额");
        } else if (payType == PayType.WeChat) {
            // WeChat is refused here, so the submit step only sees Alipay or another pay type, and
            // any other type is sent as "2".
            toast("暂不支持微信支付！");
        } else {
            if (payAlert != null) {
                payAlert.dismiss();
            }
            this.rechargeData = rechargeData;
            doRechargeSubmit(payType);
        }
    }

    @Override
    public void payMoneyPickClick() {

        JSONArray rechargeDatas=getRechargeDatas();
        // An empty list clears the choice through dataChanged(null), so the alert shows no amount
        // before the toast.
        if(AppUtil.isNull(rechargeDatas)){
             dataChanged(null);
             toast("该门店暂时不支持充值,请稍后再试");
        }else {
            WheelViewPicker rechargeMoneyPicker = new WheelViewPicker(INSTANCE, this, "请选择充值金额", getRechargeDatas(), rechargeData, "remark");
            rechargeMoneyPicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
        }
    }

    private void doRechargeSubmit(final PayType payType) {
        showDialog();
        RequestParams params = HttpUtil.requestParams("storeRecharge");
        params.addBodyParameter("storeId", String.valueOf(getStoreId()));
        params.addBodyParameter("rechargeId", rechargeData.optString("id"));
        // Alipay maps to "1"; every other type maps to "2".
        params.addBodyParameter("payType", payType == PayType.Alipay ? "1" : "2");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (result.isSuccess()) {
                    // On success only Alipay leads to a further step; the payload is cast to
                    // String and passed to doAlipay.
                    if (payType == PayType.Alipay) {
                        doAlipay((String) result.payload);
                    }

                } else {
                    toast(result.returnMsg);
                }
            }


            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Logs the failed request's URI with the error, then closes the dialog and shows
                // the generic network error.
                HttpUtil.onError(params.getUri(), ex);
                closeDialog();
                toast(AppT.DEFAULT_HTTP_ERROR);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }


}
