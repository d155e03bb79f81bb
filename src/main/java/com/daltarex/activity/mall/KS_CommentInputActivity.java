/*
 * Collects a text comment for an order and submits it from the title bar's right button. Empty
 * input shows the field's hint as a toast; otherwise the keyboard is hidden and the text is posted
 * to mallOrderRate with the intent's orderId and a rating of 5. On success it returns result code
 * 200 with the response payload as a string under "order" and leaves the screen.
 */
package com.daltarex.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.AppT;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_mall_comment_input)
public class KS_CommentInputActivity extends BaseActivity {
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    @ViewInject(R.id.comment_content_et)
    private EditText contentEt;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.pink_color));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.pink_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "评论订单");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
        // Reveals the right-hand title button labeled as submit; its clicks arrive in
        // onNaviRightClick.
        showViewById(R.id.navi_right_layout);
        setTextColor(R.id.navi_right_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_right_txt, "提交");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        if(etIsNull(contentEt)){
            // The hint doubles as the validation message, so changing the hint changes the toast.
            toast(contentEt.getHint().toString());
        }else{
            hideKb();
            doSubmit();
        }
    }
    public void doSubmit(){
        showDialog();
        RequestParams params = HttpUtil.requestParams("mallOrderRate");

        params.addBodyParameter("orderId", getIntentString("orderId"));
        // The rating is always sent as 5; the screen has no rating input.
        params.addBodyParameter("rate", "5");
        params.addBodyParameter("content", etTxt(contentEt));

        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if(result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }else{
                    if(result.isSuccess()){
                        toast(result.returnMsg);
                        Intent intent = new Intent();
                        // The payload is turned into a string by concatenation, so a null payload
                        // becomes the text "null".
                        intent.putExtra("order",result.payload+"");
                        // Result code 200 is the same success code the checkout screen expects
                        // from its address picker.
                        setResult(200,intent);
                        goBack();
                    }else{
                        toast(result.returnMsg);
                    }
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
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
