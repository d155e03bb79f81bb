/*
 * Complaint and suggestion form whose top-bar 提交 button submits the text to the suggest endpoint.
 * The content must be non-empty. The request also carries the user's mobile from the stored user
 * info and a fixed osType of 2. A successful reply shows the server's message and leaves the
 * screen.
 */
package com.daltarex.activity.other;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_feedback)
public class SuggestActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviLayout;
    @ViewInject(R.id.feedback_title_txt)
    private TextView titleTxt;
    @ViewInject(R.id.feedback_content_et)
    private EditText contentEt;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, Color.parseColor("#E4991F"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviLayout.setBackgroundColor(Color.parseColor("#E4991F"));
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
        setTextColor(R.id.navi_title_txt, R.color.white);
        setTextColor(R.id.navi_right_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "投诉建议");
        showViewById(R.id.navi_right_layout);
        addTextViewByIdAndStr(R.id.navi_right_txt, "提交");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // The red asterisk marks the field as required, which onNaviRightClick enforces with its
        // empty check.
        titleTxt.setText(Html.fromHtml("<font color='red'>*</font>反馈内容（必填）"));
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        if (etIsNull(contentEt)) {
            // The field's hint doubles as the prompt shown when the content is empty.
            toast(contentEt.getHint().toString());
        } else {
            hideKb();
            doSubmit();
        }
    }

    private void doSubmit() {
        showDialog();
        RequestParams params = HttpUtil.requestParams("suggest");
        params.setMethod(HttpMethod.POST);
        // optString returns an empty string when the user info has no mobile, so the parameter is
        // still sent.
        params.addBodyParameter("mobile", KTaoApplication.INSTANCE.getUserInfo().optString("mobile"));
        params.addBodyParameter("content", etTxt(contentEt));
        params.addBodyParameter("osType", "2");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The dialog is not closed here; onFinished closes it after the request completes.
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else {
                    if (result.isSuccess()) {
                        toast(result.returnMsg);
                        goBack();
                    } else {
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                closeDialog();
                // Failures are passed to HttpUtil.onError together with the request URI.
                HttpUtil.onError(params.getUri(), throwable);
            }

            @Override
            public void onCancelled(CancelledException e) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }

}
