/*
 * Runs the K-coin exchange checkout: it parses the JSON array passed as the "items" extra, shows
 * one row per entry with a remark box, shows the entry count and coin total, and manages a single
 * shipping address. On start it posts getUserShipAddress and takes the first address with
 * isDefault 1; the user may instead pick one through ShipAddressListActivity (request 300, result
 * 200). Submitting requires an address, builds a products payload from items plus remarkMap, and
 * posts mallProductExchange. On success it can prune the global cart, drops KS_CartActivity from
 * mTaskManager and opens the order list. shipAddress is shared by the UI refresh, the picker and
 * the submit.
 */
package com.daltarex.activity.mall;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.ALog;
import com.android.utils.AppUtil;
import com.android.utils.ViewHolder;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.user.ShipAddressListActivity;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_mall_checkout)
public class KS_CheckOutActivity extends BaseActivity {

    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;
    @ViewInject(R.id.checkout_products_layout)
    private LinearLayout productsLayout;
    @ViewInject(R.id.checkout_total_price_txt)
    private TextView checkoutInfoTv;
    /**
     * Null until the default-address fetch or the picker sets it; submit refuses to proceed while
     * it is null.
     */
    private JSONObject shipAddress;
    private JSONArray items;
    /**
     * Remark text per product, keyed by the product id as a string; the text watchers write it and
     * the submit loop reads it with String.valueOf(productId), so both sides must produce the same
     * key, e.g. "42" for id 42.
     */
    private HashMap<String,String> remarkMap = new HashMap<>();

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
        addTextViewByIdAndStr(R.id.navi_title_txt, "商品兑换");
        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initNaviHeadView();
        // items must be parsed before the summary text and product rows below, since totalPrice
        // and updateProductLayout both iterate it.
        items = AppUtil.toJsonArray(getIntentString("items"));
        initNaviHeadView();

        // The first number is items.length(), the number of entries rather than the sum of
        // amounts: entries with amounts 2 and 3 show 2 pieces.
        checkoutInfoTv.setText(Html.fromHtml(String.format("共<font color='#cb3863'>%d</font>件,  合计: <font color='#cb3863'>%d</font>K币",items.length(),totalPrice())));
        updateProductLayout();
        // Called while shipAddress is still null, so the add-address prompt shows until the fetch
        // below answers.
        updateShipAddressUI();
        tryFetchDefaultAddress();
    }
    /**
     * Sums amount times product.kCoin over all entries; missing fields read as 0 through optInt.
     * Example: 2 × 50 plus 1 × 30 gives 130.
     */
    private int totalPrice(){
        int result = 0;
        for (int i = 0; items!=null && i<items.length(); i++) {
            JSONObject each = items.optJSONObject(i);
            int amount = each.optInt("amount");
            int price = each.optJSONObject("product").optInt("kCoin");
            result += amount*price;
        }
        return result;
    }
    private void tryFetchDefaultAddress(){
        showDialog();
        RequestParams params = HttpUtil.requestParams("getUserShipAddress");
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if(result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }else{
                    if(result.isSuccess()){
                        // The payload is cast to an array of addresses; the loop stops at the
                        // first isDefault == 1, and if none matches shipAddress keeps its current
                        // value.
                        JSONArray datas = (JSONArray) result.payload;
                        for (int i = 0; datas!=null && i < datas.length(); i++) {
                            JSONObject each = datas.optJSONObject(i);
                            if(each.optInt("isDefault")==1){
                                shipAddress = each;
                                break;
                            }
                        }
                        // Refreshes even when no default was found, leaving the add prompt in
                        // place.
                        updateShipAddressUI();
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
    /**
     * Switches between the add prompt and the recipient, mobile and address views according to
     * whether shipAddress holds an address.
     */
    private void updateShipAddressUI(){
        if(AppUtil.isNull(shipAddress)){
            hideViewId(R.id.checkout_shipaddress_user_info_layout, true);
            hideViewId(R.id.checkout_shipaddress_tv, true);
            showViewById(R.id.checkout_shipaddress_add_tv);
        }else{
            hideViewId(R.id.checkout_shipaddress_add_tv, true);
            showViewById(R.id.checkout_shipaddress_user_info_layout);
            showViewById(R.id.checkout_shipaddress_tv);
            addTextViewByIdAndStr(R.id.checkout_shipaddress_username_tv, String.format("收件人:%s", shipAddress.optString("userName")));
            addTextViewByIdAndStr(R.id.checkout_shipaddress_mobile_tv, shipAddress.optString("mobile"));
            addTextViewByIdAndStr(R.id.checkout_shipaddress_tv, fullAddress());
        }
    }
    /**
     * Space-joined province, city, district and street; the same string is shown and sent as
     * shipUserAddress, so both stay identical.
     */
    private String fullAddress(){
        return String.format("%s %s %s %s", shipAddress.optString("province"), shipAddress.optString("city"), shipAddress.optString("district"), shipAddress.optString("address"));
    }

    @Event(value = {R.id.checkout_ship_address_layout,R.id.checkout_submit_btn})
    private void btnClick(View view){
        // Passes the current address and pickMode to the list screen; request code 300 is what
        // onActivityResult matches.
        if(view.getId()==R.id.checkout_ship_address_layout){
            Map<String,Object> args = new HashMap<>();
            args.put("data",shipAddress);
            args.put("pickMode",true);
            open(ShipAddressListActivity.class, 300, args);
        }else if(view.getId()==R.id.checkout_submit_btn){
            if(shipAddress==null){
                toast("请选择收件地址");
            }else{
                // One payload object per entry with productId, count and remark, the remark being
                // "" when the user never typed one for that product.
                JSONArray itemPayloads = new JSONArray();
                for (int i = 0; items!=null && i<items.length(); i++) {
                    JSONObject each = items.optJSONObject(i);
                    JSONObject itemPayload = new JSONObject();
                    long productId = each.optJSONObject("product").optLong("id");
                    AppUtil.addKeyValue2JsonObject(itemPayload, "productId", productId);
                    AppUtil.addKeyValue2JsonObject(itemPayload, "count", each.optInt("amount"));
                    AppUtil.addKeyValue2JsonObject(itemPayload, "remark", remarkMap.containsKey(String.valueOf(productId))?remarkMap.get(String.valueOf(productId)):"");
                    itemPayloads.put(itemPayload);
                }
                ALog.e(itemPayloads);
                doCheckOutSubmit(itemPayloads);
            }
        }
    }
    /**
     * Sends the item payload plus recipient name, mobile and the formatted address; shipAddress is
     * non-null here because btnClick checks it first.
     */
    private void doCheckOutSubmit(JSONArray products){
        showDialog();
        RequestParams params = HttpUtil.requestParams("mallProductExchange");
        params.addBodyParameter("products", products.toString());
        params.addBodyParameter("shipUserName", shipAddress.optString("userName"));
        params.addBodyParameter("shipUserMobile", shipAddress.optString("mobile"));
        params.addBodyParameter("shipUserAddress", fullAddress());
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                HttpResult result = HttpResult.createWith(jsonObject);
                if(result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }else{
                    if(result.isSuccess()){
                        // Only a checkout started from the cart removes the exchanged product ids
                        // from the shared cart.
                        if(getIntentBoolean("fromCart")){
                            ArrayList<Long> productIds = new ArrayList<>();
                            for (int i = 0; items!=null && i<items.length(); i++) {
                                productIds.add(items.optJSONObject(i).optJSONObject("product").optLong("id"));
                            }
                            KTaoApplication.INSTANCE.gKsCart.deleteItemWith(productIds);
                        }
                        // Removes the cart screen from the task manager by its simple class name
                        // before the order list opens.
                        if(mTaskManager.containsName(KS_CartActivity.class.getSimpleName())){
                            mTaskManager.removeActivity(KS_CartActivity.class.getSimpleName());
                        }
                        open(KS_OrderListActivity.class, true);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 300 with result 200 replaces the address; any other return keeps the
        // current one.
        if(requestCode==300){
            if(resultCode==200){
                shipAddress = AppUtil.toJsonObject(data.getStringExtra("data"));
                updateShipAddressUI();
            }
        }
    }

    /**
     * Rebuilds the rows from scratch so calling it again does not duplicate them; each row gets
     * its own watcher bound to its product.
     */
    private void updateProductLayout(){
        productsLayout.removeAllViews();
        for (int i = 0; items!=null && i<items.length(); i++) {
            View view = inflateView(R.layout.adapter_mall_checkout_cell);
            ImageView productImg = ViewHolder.get(view, R.id.product_img);
            TextView productNameTv = ViewHolder.get(view, R.id.product_name_txt);
            TextView productPriceTv = ViewHolder.get(view, R.id.product_price_txt);
            TextView productAmountTv = ViewHolder.get(view, R.id.product_amount_txt);
            final EditText remarkEt = ViewHolder.get(view, R.id.checkout_product_remark_et);
            JSONObject each = items.optJSONObject(i);
            final JSONObject product = each.optJSONObject("product");
            JSONArray images = product.optJSONArray("images");
            // When AppUtil.isNull reports no images, an empty object is used so the image binder
            // receives "" as the url.
            JSONObject firstImg = AppUtil.isNull(images)?new JSONObject():images.optJSONObject(0);
            x.image().bind(productImg, firstImg.optString("url"));
            productNameTv.setText(product.optString("name"));
            productPriceTv.setText(String.format("%sK币", product.optString("kCoin")));
            productAmountTv.setText(String.format("X%d",each.optInt("amount")));

            remarkEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every keystroke stores the full current text, so the map always holds the
                    // latest remark; entries sharing a product id share one remark.
                    remarkMap.put(product.optString("id"),remarkEt.getText().toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            productsLayout.addView(view);
        }
    }
}
