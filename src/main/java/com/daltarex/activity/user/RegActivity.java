/*
 * Registers a new account from a mobile number, a password, an optional inviter number and an SMS
 * code. The code is fetched and checked through the inherited SMS flow set up in onCreate, and
 * doReg sends the registration only once validCodeSuccess runs. On success the mobile number and
 * hashed password are saved as the last login and the reply is passed to the application as the
 * logged-in user. Every open activity is then closed and the profile-fill screen opens.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.AppT;
import com.android.utils.MD5Helper;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_reg)
public class RegActivity extends SMSActivity {
    @ViewInject(R.id.reg_mobile_et)
    private EditText mobileEt;
    @ViewInject(R.id.reg_password_et)
    private EditText passwordEt;
    @ViewInject(R.id.reg_inviter_mobile_et)
    private EditText inviterMobileEt;
    @ViewInject(R.id.reg_valid_code_et)
    private EditText validCodeEt;
    @ViewInject(R.id.reg_fetch_valid_code_btn)
    private Button validCodeFetchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the fetch-code button to the mobile field for the inherited SMS flow.
        initView(validCodeFetchBtn, mobileEt);
    }

    @Event(R.id.reg_submit_btn)
    private void regBtnClick(View view) {
        switch (view.getId()) {
            case R.id.reg_submit_btn:
                // Mobile, password and code are checked in that order, and the first empty field
                // shows its own hint as the message; the inviter number is not checked.
                if (etIsNull(mobileEt)) {
                    toast(mobileEt.getHint().toString());
                    return;
                }
                if (etIsNull(passwordEt)) {
                    toast(passwordEt.getHint().toString());
                    return;
                }
                if (etIsNull(validCodeEt)) {
                    toast(validCodeEt.getHint().toString());
                    return;
                }
                hideKb();
                // Only verifies the code here; registration follows in validCodeSuccess.
                validCode(etTxt(validCodeEt));
                break;
        }
    }

    @Override
    protected void validCodeSuccess() {
        super.validCodeSuccess();
        doReg();
    }

    private void doReg() {
        showDialog();
        RequestParams params = HttpUtil.requestParams("reg");
        params.setMethod(HttpMethod.POST);
        params.addBodyParameter("mobile", etTxt(mobileEt));
        // The password is sent as its MD5 digest, the same value stored after success.
        params.addBodyParameter("password", new MD5Helper().getMD5ofStr(etTxt(passwordEt)));
        params.addBodyParameter("inviterMobile", etTxt(inviterMobileEt));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult rs = HttpResult.createWith(jsonObject);
                if (rs == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (rs.isSuccess()) {
                    setSp("SP_LAST_LOGIN_USER_USERNAME", etTxt(mobileEt));
                    setSp("SP_LAST_LOGIN_USER_PASSWORD", new MD5Helper().getMD5ofStr(etTxt(passwordEt)));
                    KTaoApplication.INSTANCE.userLoginCallback((JSONObject) rs.payload);
                    // Closes all open activities before opening the profile-fill screen, so going
                    // back does not return to registration.
                    mTaskManager.closeAllActivity();
                    open(RegFillActivity.class, true);
                } else {
                    toast(rs.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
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
