/*
 * Shows a confirmation screen for booking a store room bundle and submits the booking. onCreate
 * parses the JSON strings in the intent extras "data", "room" and "roomTime", reads the plain
 * "date" extra, fills the labels, and pre-fills the mobile field from the logged-in user's info. A
 * tap on the order button checks the mobile field, then doBook posts the bundle id, mobile and
 * date. On a successful result it removes this screen and StoreDetailActivity from the task
 * manager and opens StoreOrderListActivity. The data field is set in onCreate and read again by
 * doBook, so a booking relies on onCreate having run first.
 */
package com.daltarex.activity.store;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_store_room_book)
public class RoomCheckOutActivity extends BaseActivity {
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    @ViewInject(R.id.room_img)
    private ImageView mRoomImg;
    @ViewInject(R.id.room_order_user_mobile_et)
    private EditText mobileEt;
    /**
     * Selected bundle parsed from the "data" extra; its "id" is sent as roomBundleId, and its name
     * and price are displayed.
     */
    private JSONObject data;
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The status bar is recoloured every time a layout is set, so it matches the
        // store-coloured header set in initNaviHeadView.
        StatusBarUtil.setColor(this,getResources().getColor(R.color.store_color));
    }
    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt,R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt,"包厢预定");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // The hint text comes from the shared base data under "roomOrderHint", not from the
        // intent.
        addTextViewByIdAndStr(R.id.room_book_hint_tv,getBaseData().optString("roomOrderHint"));
        data = AppUtil.toJsonObject(getIntentString("data"));
        JSONObject room = AppUtil.toJsonObject(getIntentString("room"));
        JSONObject roomTime = AppUtil.toJsonObject(getIntentString("roomTime"));
        x.image().bind(mRoomImg,room.optString("imgUrl"));
        addTextViewByIdAndStr(R.id.room_name_txt,room.optString("name"));
        addTextViewByIdAndStr(R.id.room_book_date_txt,getIntentString("date"));
        addTextViewByIdAndStr(R.id.room_time_name_tv,roomTime.optString("name"));
        // Start and end are joined with a tilde, e.g. "10:00" and "12:00" give "10:00~12:00".
        addTextViewByIdAndStr(R.id.room_time_tv,String.format("%s~%s",roomTime.optString("startTime"),roomTime.optString("endTime")));
        addTextViewByIdAndStr(R.id.room_bundle_name_tv,data.optString("name"));
        // The price string is only prefixed, not formatted, e.g. "88" shows as "¥88".
        addTextViewByIdAndStr(R.id.room_bundle_price_tv,"¥" + data.optString("price"));
        mobileEt.setText(KTaoApplication.INSTANCE.getUserInfo().optString("mobile"));
        // Puts the cursor after the pre-filled number so the user can edit from the end.
        mobileEt.setSelection(etTxt(mobileEt).length());
    }

    @Event(R.id.room_order_btn)
    private void bookBtnClick(View v){
        // An empty mobile field reuses the field's own hint as the toast text and sends no
        // request.
        if(etIsNull(mobileEt)){
            toast(mobileEt.getHint().toString());
        }else{
            hideKb();
            doBook();
        }
    }

    /**
     * 预定
     */
    private void doBook(){
        // The dialog opens before the request; every callback closes it, and onFinished closes it
        // again after the other callbacks.
        showDialog();
        final RequestParams params = HttpUtil.requestParams("bookStoreRoom");
        params.addBodyParameter("roomBundleId",data.optString("id"));
        params.addBodyParameter("mobile",etTxt(mobileEt));
        params.addBodyParameter("date",getIntentString("date"));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                // A response that HttpResult cannot build a result from gets the generic HTTP
                // error toast.
                if(result == null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }else if(result.isSuccess()){
                    // Both screens are removed by simple class name, and only when the task
                    // manager has them, before the order list opens.
                    if(mTaskManager.containsName(RoomCheckOutActivity.class.getSimpleName())){
                        mTaskManager.removeActivity(RoomCheckOutActivity.class.getSimpleName());
                    }
                    if(mTaskManager.containsName(StoreDetailActivity.class.getSimpleName())){
                        mTaskManager.removeActivity(StoreDetailActivity.class.getSimpleName());
                    }
                    open(StoreOrderListActivity.class);
                }else{
                    // A failed booking shows the server's returnMsg and leaves the user on this
                    // screen.
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Errors are passed with the request URI to the shared HttpUtil handler.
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
