/*
 * Books either parking spaces or drivers at one store, passed in as JSON when the screen is
 * opened. A mode index picks which booking the form makes. It also picks whether the time row is
 * shown and which endpoint the submit posts to. Each mode keeps its own count: the count view
 * shows the active one, and the other is saved in a field. The two pickers write their choice back
 * through the listener callbacks. Submit posts the store id, the time text and the shown count,
 * and leaves the screen only when the server reports success.
 */
package com.daltarex.activity.other;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.DateUtil;
import com.android.widgets.DateTimePicker;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.WheelViewPicker;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_parking_driver)
public class CarBookActivity extends BaseActivity implements DateTimePicker.DateTimePickerChangedListener,
        WheelViewPicker.WheelChangedListener {
    @ViewInject(R.id.navi_title_layout)
    private LinearLayout naviMenuLayout;
    @ViewInject(R.id.store_img)
    private ImageView storeImg;
    @ViewInject(R.id.car_order_time_tv)
    private TextView parkingTimeTv;
    @ViewInject(R.id.car_order_count_tv)
    private TextView countTv;
    /**
     * Saved count of whichever mode is not active; the active mode's count lives only in the text
     * of countTv.
     */
    private String carCount = "1";
    private String driverCount = "1";

    private JSONObject store;
    private int menuIndex;
    /**
     * Options offered by the count picker, each an object whose "count" key is the value shown and
     * returned.
     */
    private JSONArray countDatas;

    /**
     * The store travels as a JSON string extra, which onCreate parses back with the same "store"
     * key.
     */
    public static void go(BaseActivity activity, JSONObject store) {
        Intent intent = new Intent();
        intent.setClass(activity, CarBookActivity.class);
        intent.putExtra("store", store.toString());
        activity.startActivity(intent);
        activity.openTransition();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        store = AppUtil.toJsonObject(getIntentString("store"));
        countDatas = new JSONArray();
        // Builds eight picker entries with counts 1 through 8, since the loop stops before 9.
        for (int i = 1; i < 9; i++) {
            JSONObject data = new JSONObject();
            AppUtil.addKeyValue2JsonObject(data, "count", i);
            countDatas.put(data);
        }
        // Seeds the time field with the current time, using the same callback the time picker
        // later calls.
        dateTimePickerChanged(DateUtil.formatDateTime(System.currentTimeMillis()));
        initStoreUI();
        updateMenu();
    }

    private void initStoreUI() {
        x.image().bind(storeImg, thumbUrl(store.optString("imgUrl"), "?imageView/2/w/70"));
        addTextViewByIdAndStr(R.id.store_name_txt, store.optString("name"));
        addTextViewByIdAndStr(R.id.store_address_txt, store.optString("address"));
    }

    /**
     * Swaps the counts between modes: in parking mode showing "3", switching to driver mode saves
     * "3" into carCount and shows driverCount. Switching back then shows "3" again.
     */
    private void updateMenu() {
        if (menuIndex == 0) {
            driverCount = tvTxt(countTv);
            countTv.setText(carCount);
            showViewById(R.id.car_order_count_line);
            showViewById(R.id.car_order_time_layout);
            addTextViewByIdAndStr(R.id.car_order_count_title_tv, "预约车位数:");
            naviMenuLayout.setBackgroundResource(R.mipmap.nav_menu_park);
        } else {
            carCount = tvTxt(countTv);
            countTv.setText(driverCount);
            hideViewId(R.id.car_order_count_line, true);
            hideViewId(R.id.car_order_time_layout, true);
            addTextViewByIdAndStr(R.id.car_order_count_title_tv, "司机数量:");
            naviMenuLayout.setBackgroundResource(R.mipmap.nav_menu_nopark);
        }
    }

    @Event({R.id.parking_btn, R.id.driver_btn, R.id.car_order_time_layout, R.id.car_order_count_layout, R.id
            .car_order_submit_btn})
    private void btnClick(View view) {
        switch (view.getId()) {
            case R.id.parking_btn:
                // The guard matters because updateMenu always saves the shown count into the other
                // mode's field. Running it again for the same mode would copy, say, the parking
                // count into driverCount.
                if (menuIndex != 0) {
                    menuIndex = 0;
                    updateMenu();
                }
                break;
            case R.id.driver_btn:
                if (menuIndex != 1) {
                    menuIndex = 1;
                    updateMenu();
                }
                break;
            case R.id.car_order_time_layout: {
                // The picker opens at the time currently shown and reports the new value through
                // dateTimePickerChanged.
                DateTimePicker timePicker = new DateTimePicker(INSTANCE, this, tvTxt(parkingTimeTv));
                timePicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                break;
            }
            case R.id.car_order_count_layout:
                // The chosen entry comes back through dataChanged, which reads its "count" key,
                // the same key named here.
                WheelViewPicker countPicker = new WheelViewPicker(INSTANCE, this, menuIndex == 0 ? "请选择车位数" : "请选择司机数", countDatas, null,
                        "count");
                countPicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.car_order_submit_btn:
                doSubmit();
                break;
        }
    }

    @Override
    public void dateTimePickerChanged(String date) {
        parkingTimeTv.setText(date);
    }

    @Override
    public void dataChanged(JSONObject data) {
        countTv.setText(data.optString("count"));
    }

    /**
     * The loading dialog shown here is closed from every callback path, including onFinished,
     * which runs after the others.
     */
    private void doSubmit() {
        showDialog();
        // Mode 0 posts to "bookParking" and any other mode to "bookDriver".
        final RequestParams params = HttpUtil.requestParams(menuIndex == 0 ? "bookParking" : "bookDriver");
        params.addBodyParameter("storeId", store.optString("id"));
        // The time is sent in both modes, even though driver mode hides the time row.
        params.addBodyParameter("date", tvTxt(parkingTimeTv));
        // the active mode's count is the one currently shown
        params.addBodyParameter("count", tvTxt(countTv));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                // A response that HttpResult cannot turn into a result gets the generic HTTP error
                // toast instead of a server message.
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    toast(result.returnMsg);
                    // Only a successful booking closes the screen; a failure just shows the server
                    // message and keeps the form.
                    goBack();
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                HttpUtil.onError(params.getUri(), ex);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                closeDialog();
            }

            @Override
            public void onFinished() {
                closeDialog();
            }
        });
    }
}
