/*
 * First step of password recovery. It prefills the mobile number from the "mobile" intent extra
 * and sets up the code-fetch button through initView. It then checks the typed SMS code with
 * validCode, and on success opens ForgotRestPwdActivity, passing along the mobile number.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.daltarex.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 忘记密码
 */
@ContentView(R.layout.activity_forgot_password)
public class ForgotPwdActivity extends SMSActivity {

    @ViewInject(R.id.forgot_pwd_mobile_et)
    private EditText mobileEt;
    @ViewInject(R.id.forgot_pwd_valid_code_et)
    private EditText validEt;
    @ViewInject(R.id.forgot_pwd_fetch_valid_code_btn)
    private Button validCodeFetchBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mobileEt.setText(getIntentString("mobile"));
        initView(validCodeFetchBtn, mobileEt);
    }

    @Event(R.id.forgot_pwd_submit_btn)
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.forgot_pwd_submit_btn:
                if (etIsNull(validEt)) {
                    // Uses the field's own hint text as the prompt when the code is empty.
                    toast(validEt.getHint().toString());
                } else {
                    hideKb();
                    validCode(etTxt(validEt));
                }
                break;
        }
    }
    @Override
    protected void validCodeSuccess() {
        super.validCodeSuccess();
        // Passes the number from the field, which may have been edited, as the "mobile" extra that
        // the reset screen posts.
        open(ForgotRestPwdActivity.class,"mobile",etTxt(mobileEt),true);
    }

}
