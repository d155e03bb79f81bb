/*
 * Changes the signed-in user's password. The submit button checks the old, new and confirmation
 * fields in turn. Both the old and new passwords are hashed with MD5 and posted to
 * "modifyPassword". On success, the new hash is stored as the last-login password and the screen
 * closes.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.AppT;
import com.android.utils.MD5Helper;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 修改密码界面
 */
@ContentView(R.layout.activity_change_pwd)
public class ChangePwdActivity extends SMSActivity {
    @ViewInject(R.id.pwd_old_et)
    private EditText oldPwdEt;
    @ViewInject(R.id.pwd_new_et)
    private EditText newPwdEt;
    @ViewInject(R.id.pwd_confrim_et)
    private EditText pwdConfrimEt;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the status bar after the layout is set, so every call to setContentView gets the
        // same color.
        StatusBarUtil.setColor(this, getResources().getColor(R.color.light_gray));
    }
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        // Puts the screen title in the navigation header's title view.
        this.addTextViewByIdAndStr(R.id.navi_title_txt, "修改密码");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
    }

    @Event(R.id.pwd_change_submit_btn)
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.pwd_change_submit_btn:
                // The checks run in order and stop at the first failure with a toast, so only a
                // full form whose new and confirm entries match reaches doSubmit.
                if (etIsNull(oldPwdEt)) {
                    toast("请输入旧密码");
                } else if (etIsNull(newPwdEt)) {
                    toast("请输入新密码");
                } else if (etIsNull(pwdConfrimEt)) {
                    toast("请输入确认密码");
                } else if (!StringUtils.equals(etTxt(newPwdEt), etTxt(pwdConfrimEt))) {
                    toast("确认密码和新密码不一致");
                } else {
                    hideKb();
                    doSubmit();
                }
                break;
        }
    }

    private void doSubmit() {
        showDialog();
        RequestParams params = HttpUtil.requestParams("modifyPassword");
        // Each password is hashed separately with a new MD5Helper before it is added as a body
        // field.
        params.addBodyParameter("oldPassword", new MD5Helper().getMD5ofStr(etTxt(oldPwdEt)));
        params.addBodyParameter("password", new MD5Helper().getMD5ofStr(etTxt(newPwdEt)));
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
                    //修改密码成功后，要把上次登录的密码更新为最新的新密码
                    setSp("SP_LAST_LOGIN_USER_PASSWORD", new MD5Helper().getMD5ofStr(etTxt(newPwdEt)));
                    toast("修改成功");
                    goBack();
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Failure only closes the dialog and logs the URI with the error; no toast is
                // shown here.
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
