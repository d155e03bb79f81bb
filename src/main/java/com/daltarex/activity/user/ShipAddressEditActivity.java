/*
 * Form that creates a new shipping address, or edits one passed as a JSON string in the intent
 * extra "data". With that extra, the fields are prefilled, the title changes, and the save request
 * carries the address id. Province, city and district are chosen with `WheelViewPicker` from the
 * tree returned by `AppService.getProvinces()`, where each node has a "name" and a "children"
 * array. `flag` records which level the open picker serves, so `dataChanged` knows where to put
 * the choice. Save checks the fields, posts "userShipAddressSave" and, on success, returns result
 * code 200.
 */
package com.daltarex.activity.user;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.WheelViewPicker;
import com.daltarex.core.AppService;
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

@ContentView(R.layout.activity_ship_address_edit)
public class ShipAddressEditActivity extends BaseActivity implements WheelViewPicker.WheelChangedListener {

    @ViewInject(R.id.ship_username_et)
    private EditText userNameEt;

    @ViewInject(R.id.ship_mobile_et)
    private EditText mobileEt;

    /**
     * Top level of the region tree: province nodes, each holding its cities under "children", and
     * each city its districts under "children".
     */
    private JSONArray provinceDatas;

    @ViewInject(R.id.ship_address_province_tv)
    private TextView provinceTv;

    @ViewInject(R.id.ship_address_city_tv)
    private TextView cityTv;

    @ViewInject(R.id.ship_address_zone_tv)
    private TextView zoneTv;

    @ViewInject(R.id.ship_address_stree_et)
    private EditText addressEt;

    @ViewInject(R.id.ship_address_default_img)
    private ImageView defaultImg;

    /**
     * Parsed address being edited; when it is empty, a new address is being created and no id is
     * sent.
     */
    private JSONObject data;
    /**
     * 1 marks the default address and any other value means not default; it is flipped by tapping
     * `defaultImg` and sent as text on save.
     */
    private int isDefault;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Tints the status bar each time a layout is set on this screen.
        StatusBarUtil.setColor(this,getResources().getColor(R.color.light_gray));
    }

    @Override
    protected void initNaviHeadView() {
        super.initNaviHeadView();
        addTextViewByIdAndStr(R.id.navi_title_txt,AppUtil.isNull(data)?"收货地址":"修改收货地址");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed before `initNaviHeadView` because the title depends on whether an address was
        // passed.
        data= AppUtil.toJsonObject(getIntentString("data"));
        initNaviHeadView();
        //init
        userNameEt.postDelayed(new Runnable() {
            @Override
            public void run() {
                init();
            }
        },100);
    }

    /**
     * Selected nodes of the region tree at each level; null means that level is not chosen yet,
     * and save refuses until all three are set.
     */
    private JSONObject province,city,zone;

    private void init(){
        provinceDatas=AppService.getProvinces();
        if (!AppUtil.isNull(data)){
            isDefault=data.optInt("isDefault");
            userNameEt.setText(data.optString("userName"));
            mobileEt.setText(data.optString("mobile"));
            provinceTv.setText(data.optString("province"));
            cityTv.setText(data.optString("city"));
            zoneTv.setText(data.optString("district"));
            addressEt.setText(data.optString("address"));
            // Matches the stored names against the tree one level at a time. A level is searched
            // only if its parent matched, so a province name missing from the tree leaves `city`
            // and `zone` null while their text is still shown, and save will then ask for a
            // choice.
            for (int i=0;provinceDatas!=null&&i<provinceDatas.length();i++){
                JSONObject eachProvice=provinceDatas.optJSONObject(i);
                if (eachProvice.optString("name").equals(tvTxt(provinceTv))){
                    province=eachProvice;
                    break;
                }
            }
            if (province!=null){
                JSONArray citys=province.optJSONArray("children");
                for (int i=0;citys!=null&&i<citys.length();i++){
                    JSONObject eachCity=citys.optJSONObject(i);
                    if (eachCity.optString("name").equals(tvTxt(cityTv))){
                        city=eachCity;
                        break;
                    }
                }
            }
            if (city!=null){
                JSONArray zones=city.optJSONArray("children");
                for (int i=0;zones!=null&&i<zones.length();i++){
                    JSONObject eachZone=zones.optJSONObject(i);
                    if (eachZone.optString("name").equals(tvTxt(zoneTv))){
                        zone=eachZone;
                        break;
                    }
                }
            }
        }
        // Also runs for a new address, where `isDefault` is still 0, so the switch shows off.
        updateDefault();
    }

    private void updateDefault(){
        defaultImg.setImageResource(isDefault==1?R.mipmap.switch_on:R.mipmap.switch_off);
    }

    /**
     * Set just before a picker opens and read in `dataChanged` to route the picked node.
     */
    private int flag;//1:province;2:city;3:zone;

    @Event({R.id.ship_address_province_tv,R.id.ship_address_city_tv,R.id.ship_address_zone_tv,R.id.ship_address_default_img,R.id.ship_address_save_btn})
    private void btnClick(View v){
        switch (v.getId()){
            case R.id.ship_address_province_tv:
                flag=1;
                // The picker gets the options, the current selection to preselect, and "name" as
                // the label key; this activity receives the pick through `dataChanged`.
                WheelViewPicker provincePicker=new WheelViewPicker(INSTANCE,this,"请选择省份",provinceDatas,province,"name");
                provincePicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM,0,0);
                break;
            case R.id.ship_address_city_tv:
                // The city list comes from the selected province's "children", so a province must
                // be chosen first.
                if (province==null){
                    toast("请选择省份");
                }
                else {
                    flag = 2;
                    WheelViewPicker cityPicker = new WheelViewPicker(INSTANCE, this, "请选择城市", province.optJSONArray("children"), city, "name");
                    cityPicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.ship_address_zone_tv:
                if (province==null){
                    toast("请选择省份");
                }
                else if (city==null){
                    toast("请选择城市");
                }
                else {
                    flag = 3;
                    WheelViewPicker zonePicker = new WheelViewPicker(INSTANCE, this, "请选择区县", city.optJSONArray("children"), zone, "name");
                    zonePicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.ship_address_default_img:
                // Flips between 1 and 0; nothing is sent until save.
                isDefault=isDefault==1?0:1;
                updateDefault();
                break;
            case R.id.ship_address_save_btn:
                // Fields are checked in screen order, and the hint of the first missing one is
                // shown. The three region levels are checked by their selected nodes, not by their
                // text.
                if (etIsNull(userNameEt)){
                    toast(userNameEt.getHint().toString());
                }
                else if (etIsNull(mobileEt)){
                    toast(mobileEt.getHint().toString());
                }
                else if (province==null){
                    toast(provinceTv.getHint().toString());
                }
                else if (city==null){
                    toast(cityTv.getHint().toString());
                }
                else if (zone==null){
                    toast(zoneTv.getHint().toString());
                }
                else if (etIsNull(addressEt)){
                    toast(addressEt.getHint().toString());
                }
                else{
                    hideKb();
                    doSave();
                }
                break;
            default:break;
        }
    }

    @Override
    public void dataChanged(JSONObject data) {
        // A new province clears both city and district, text and node, because they belonged to
        // the old province; a new city clears only the district. For example, changing the
        // province after picking all three leaves only the province set.
        if (flag==1){
            cityTv.setText("");
            zoneTv.setText("");
            city=null;
            zone=null;
            province=data;
            provinceTv.setText(province.optString("name"));
        }
        else if (flag==2){
            zoneTv.setText("");
            zone=null;
            city=data;
            cityTv.setText(city.optString("name"));
        }
        else if (flag==3){
            zone=data;
            zoneTv.setText(zone.optString("name"));
        }
    }

    private void doSave(){
        showDialog();
        RequestParams params=HttpUtil.requestParams("userShipAddressSave");
        // The id is added only when editing an existing address; a request without it is a new
        // address.
        if (!AppUtil.isNull(data)){
            params.addBodyParameter("id",data.optString("id"));
        }
        params.addBodyParameter("userName",etTxt(userNameEt));
        params.addBodyParameter("mobile",etTxt(mobileEt));
        // The region names are taken from the text views, which `init` and `dataChanged` keep in
        // step with the selected nodes.
        params.addBodyParameter("province", tvTxt(provinceTv));
        params.addBodyParameter("city",tvTxt(cityTv));
        params.addBodyParameter("district",tvTxt(zoneTv));
        params.addBodyParameter("address",etTxt(addressEt));
        params.addBodyParameter("isDefault",""+isDefault);
        x.http().post(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                closeDialog();
                // A null result means the response could not be read, so the generic error is
                // shown.
                HttpResult result=HttpResult.createWith(jsonObject);
                if (result==null){
                    toast(AppT.DEFAULT_HTTP_ERROR);
                }
                else if (result.isSuccess()){
                    toast("操作成功");
                    // Result code 200 is what `ShipAddressListActivity` waits for, with request
                    // 300, before it reloads its list.
                    setResult(200);
                    goBack();
                }
                else{
                    toast(result.returnMsg);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                closeDialog();
                // Errors are passed to `HttpUtil.onError` with the request URI; no toast is shown
                // here.
                HttpUtil.onError(params.getUri(),ex);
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
