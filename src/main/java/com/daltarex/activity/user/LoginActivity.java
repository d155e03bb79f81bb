/*
 * Signs the user in with a mobile number and password, and links to the password-reset and
 * registration screens. onCreate fills in the mobile field from the last successful login, read
 * through getSp. The submit button checks both fields, and then doLogin posts the mobile and the
 * MD5 digest of the password to the login request. On success it stores both values, hands the
 * payload to the application and opens the main screen, and a progress dialog stays up while the
 * request runs.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.AppT;
import com.android.utils.MD5Helper;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    @ViewInject(R.id.login_mobile_et)
    private EditText mobileEt;
    @ViewInject(R.id.login_password_et)
    private EditText passwordEt;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setTranslucent(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the mobile saved by the last successful login; a blank value leaves the field
        // empty.
        String lastLoginMobile = getSp("SP_LAST_LOGIN_USER_USERNAME", "");
        if (StringUtils.isNotBlank(lastLoginMobile)) {
            mobileEt.setText(lastLoginMobile);
            // Puts the cursor after the filled-in text.
            mobileEt.setSelection(etTxt(mobileEt).length());
        }
    }

    @Event(type = View.OnClickListener.class, value = {R.id.login_submit_btn, R.id.login_forgot_pwd_btn, R.id.login_go_reg_btn})
    private void btnOnClick(View v) {
        // The base click handling runs first, before the switch on the button id.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.login_submit_btn:
                if (etIsNull(mobileEt)) {
                    // An empty field is reported using its own hint text as the message. The
                    // mobile field is checked first, so only the first missing field is named.
                    toast(mobileEt.getHint().toString());
                } else if (etIsNull(passwordEt)) {
                    toast(passwordEt.getHint().toString());
                } else {
                    // Hides the keyboard before the request starts and the dialog shows.
                    hideKb();
                    doLogin();
                }
                break;
            case R.id.login_forgot_pwd_btn:
                // Passes the typed mobile, which may be empty, to the password-reset screen under
                // the key mobile.
                open(ForgotPwdActivity.class, "mobile", etTxt(mobileEt));
                break;
            case R.id.login_go_reg_btn:
                open(RegActivity.class);
                break;
            default:
                break;
        }
    }

    //---------------------------------------------------http--------------------------------------------------------
    //登录
    private void doLogin() {
        showDialog();
        RequestParams params = HttpUtil.requestParams("login");
        params.addBodyParameter("mobile", etTxt(mobileEt));
        // The password is sent only as its MD5 digest.
        params.addBodyParameter("password", new MD5Helper().getMD5ofStr(etTxt(passwordEt)));
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                HttpResult httpResult = HttpResult.createWith(jsonObject);
                if (httpResult == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (httpResult.isSuccess()) {
                    // Saved only after a successful login; onCreate reads this value to fill in
                    // the mobile field next time.
                    setSp("SP_LAST_LOGIN_USER_USERNAME", etTxt(mobileEt));
                    setSp("SP_LAST_LOGIN_USER_PASSWORD", new MD5Helper().getMD5ofStr(etTxt(passwordEt)));
                    // The response payload is handed to the application before the main screen
                    // opens.
                    KTaoApplication.INSTANCE.userLoginCallback((JSONObject) httpResult.payload);
                    toast("登录成功");
                    goMain();
                } else {
                    toast(httpResult.returnMsg);
                }
            }
            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // The dialog is closed in each callback except onSuccess; there, onFinished closes
                // it, since xUtils calls it after every outcome.
                closeDialog();
                // Logs the failure against the request URI; this path shows no toast.
                HttpUtil.onError(params.getUri(), throwable);
            }
            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException e) {
                closeDialog();
            }
            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }
}
