/*
 * Shows an order confirmation screen for one store and submits the order. onCreate parses the
 * "store" and "items" intent extras as JSON, sums price times amount into the total and fills one
 * row per item. The submit button requires the room field, then posts the store id, room, user
 * mobile, a product list of id and count, and the remark as a createCSOrder request. On a
 * successful reply it sets result code 200 and goes back. The status bar and header both use one
 * of two colors, chosen by the boolean extra "fromActivity".
 */
package com.daltarex.activity.cs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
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

//确认订单
@ContentView(R.layout.activity_shop_checkout)
public class CSCheckOutActivity extends BaseActivity {
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    @ViewInject(R.id.shop_checkout_products_layout)
    private LinearLayout productsLayout;
    @ViewInject(R.id.shop_checkout_remark_et)
    private EditText remarkEt;
    @ViewInject(R.id.shop_checkout_room_et)
    private EditText roomEt;
    /**
     * Set once in onCreate. Its "name" is shown in the header, and its "id" is sent with the
     * order.
     */
    private JSONObject store;
    /**
     * Each element carries "id", "amount" and a nested "product" object with "name" and "price".
     * onCreate, initProducts and doCheckOut all walk this same array.
     */
    private JSONArray orderItems;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Uses the same color test as initNaviHeadView, so the status bar always matches the
        // header background.
        StatusBarUtil.setColor(this, Color.parseColor(getIntentBoolean("fromActivity") ? "#EAC01B" : "#cb3863"));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundColor(Color.parseColor(getIntentBoolean("fromActivity") ? "#EAC01B" : "#cb3863"));
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "确认订单");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        store = AppUtil.toJsonObject(getIntentString("store"));
        orderItems = AppUtil.toJsonArray(getIntentString("items"));
        // The total is kept in whole units, because prices are read with optInt. For example, two
        // of an item at price 12 plus one at price 5 gives 2*12 + 1*5 = 29, shown as 总计:¥29.
        int total = 0;
        for (int i = 0; orderItems != null && i < orderItems.length(); i++) {
            JSONObject each = orderItems.optJSONObject(i);
            // Requires every item to have a "product" object, since the chained call is made on
            // the result of optJSONObject.
            int eachPrice = each.optJSONObject("product").optInt("price");
            int amount = each.optInt("amount");
            total += eachPrice * amount;
        }
        addTextViewByIdAndStr(R.id.shop_checkout_total_price_tv, String.format("总计:¥%d", total));
        addTextViewByIdAndStr(R.id.shop_checkout_store_name_tv, store.optString("name"));
        initProducts();
    }

    private void initProducts() {
        // Clears any earlier rows, so calling this again rebuilds the list instead of appending
        // duplicates.
        productsLayout.removeAllViews();
        for (int i = 0; orderItems != null && i < orderItems.length(); i++) {
            View view = inflateView(R.layout.adapter_shop_checkout_product_cell);
            TextView nameTv = ViewHolder.get(view, R.id.product_name_txt);
            TextView amountTv = ViewHolder.get(view, R.id.product_amount_txt);
            TextView priceTv = ViewHolder.get(view, R.id.product_price_txt);
            JSONObject each = orderItems.optJSONObject(i);
            JSONObject product = each.optJSONObject("product");
            nameTv.setText(product.optString("name"));
            int amount = each.optInt("amount");
            int eachPrice = product.optInt("price");
            amountTv.setText("X" + amount);
            // Shows the line total rather than the unit price. For example, amount 3 at price 4
            // shows ￥12.
            priceTv.setText(String.format("￥%d", amount * eachPrice));
            productsLayout.addView(view);
        }
    }

    @Event({R.id.shop_checkout_submit_btn})
    private void btnClick(View v) {
        if (v.getId() == R.id.shop_checkout_submit_btn) {
            // The room number is mandatory. The field's hint text doubles as the error message.
            if (etIsNull(roomEt)) {
                toast(roomEt.getHint().toString());
            } else {
                // Hides the keyboard before the progress dialog appears and the request starts.
                hideKb();
                doCheckOut();
            }
        }
    }

    private void doCheckOut() {
        showDialog();
        // Only the id and the amount of each item are sent, as productId and count. The price is
        // not sent.
        JSONArray productsJson = new JSONArray();
        for (int i = 0; orderItems != null && i < orderItems.length(); i++) {
            JSONObject each = orderItems.optJSONObject(i);
            JSONObject data = new JSONObject();
            AppUtil.addKeyValue2JsonObject(data, "productId", each.optLong("id"));
            AppUtil.addKeyValue2JsonObject(data, "count", each.optInt("amount"));
            productsJson.put(data);
        }
        RequestParams params = HttpUtil.requestParams("createCSOrder");
        params.addBodyParameter("storeId", store.optString("id"));
        params.addBodyParameter("room", etTxt(roomEt));
        // The mobile number comes from the logged-in user's info held by the application instance,
        // not from a field on this screen.
        params.addBodyParameter("mobile", KTaoApplication.INSTANCE.getUserInfo().optString("mobile"));
        params.addBodyParameter("products", productsJson.toString());
        params.addBodyParameter("remark", etTxt(remarkEt));
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // Every callback path closes the dialog, so it is dismissed however the request
                // ends.
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result == null) {
                    toast(AppT.DEFAULT_HTTP_ERROR);
                } else if (result.isSuccess()) {
                    toast(result.returnMsg);
                    // The 200 result code tells the opening screen the order was created.
                    // CSListActivity checks for it together with request code 300.
                    setResult(200);
                    goBack();
                } else {
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Passes the request URI along with the exception, so the failure can be traced to
                // this call.
                HttpUtil.onError(params.getUri(), ex);
                toast(AppT.DEFAULT_HTTP_ERROR);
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
