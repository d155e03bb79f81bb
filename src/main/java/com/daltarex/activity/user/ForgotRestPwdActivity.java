/*
 * Final step of password recovery. The user types a new password twice. A matching password is
 * MD5-hashed and posted to "forgotPassword" together with the mobile number from the intent
 * extras. On success the server's message is shown and the screen closes.
 */
package com.daltarex.activity.user;

import android.view.View;
import android.widget.EditText;

import com.android.AppT;
import com.android.utils.MD5Helper;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_forgot_reset_password)
public class ForgotRestPwdActivity extends BaseActivity {

    @ViewInject(R.id.pwd_set_new_et)
    private EditText passwordEt;
    @ViewInject(R.id.pwd_set_new_confrim_et)
    private EditText passwordConfrimEt;
    @Event(R.id.pwd_set_new_submit_btn)
    private void submitBtnClick(View view) {
        // Checks run in order and stop at the first failure; empty fields prompt with their hint
        // text, and mismatched entries get their own toast.
        if(etIsNull(passwordEt)){
            toast(passwordEt.getHint().toString());
        }else if(etIsNull(passwordConfrimEt)){
            toast(passwordConfrimEt.getHint().toString());
        }else if(!StringUtils.equals(etTxt(passwordConfrimEt),etTxt(passwordEt))){
            toast("两次密码输入不一致");
        }else {
            hideKb();
            doSubmit();
        }
    }

    private void doSubmit() {
        showDialog();
        final RequestParams params = HttpUtil.requestParams("forgotPassword");
        // Sets the request method to POST, the same method the post call below uses.
        params.setMethod(HttpMethod.POST);
        // The mobile number comes from the "mobile" extra that ForgotPwdActivity passes when it
        // opens this screen.
        params.addBodyParameter("mobile",getIntentString("mobile"));
        params.addBodyParameter("password",new MD5Helper().getMD5ofStr(etTxt(passwordEt)));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // This callback does not close the progress dialog itself; onFinished closes it
                // after the request ends.
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                    return;
                }
                if (result.isSuccess()) {
                    // Both outcomes show the server's returnMsg, but only success closes the
                    // screen.
                    toast(result.returnMsg);
                    goBack();
                } else {
                    toast(result.returnMsg);
                }
            }


            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Closes the dialog and logs the URI with the error; no message is shown to the
                // user here.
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
