/*
 * Shows one store on a Baidu map and lets the user start navigation to it in either the Baidu Map
 * or AMap app. onCreate parses the store JSON from the "store" intent extra and fills the name,
 * distance and address labels. It then centers the map on the store's lat/lng and drops a marker
 * there. The right header button opens a MapNaviTypeAlert with this activity as its listener, and
 * the user's choice comes back through onSelected. The MapView follows the activity lifecycle
 * because onResume, onPause and onDestroy are forwarded to it.
 */
package com.daltarex.activity.store;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.utils.AppUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.utils.OpenClientUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;
import com.daltarex.activity.dialog.MapNaviTypeAlert;
import com.daltarex.core.AMapUtils;
import com.daltarex.core.AppService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_store_map)
public class StoreMapActivity extends BaseActivity implements MapNaviTypeAlert.NaviTypeListener
{
    @ViewInject(R.id.mapview)
    private MapView mMapView;
    /**
     * Taken from mMapView in initMap; null until then.
     */
    private BaiduMap mBaiduMap;
    @ViewInject(R.id.navi_top_content_layout)
    private LinearLayout naviTopLayout;

    /**
     * Parsed once in onCreate and read by initMap and onSelected; Baidu navigation uses lat/lng,
     * while AMap navigation uses amapLat/amapLng.
     */
    private JSONObject store;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.store_color));
    }

    /**
     * Styles the header for the map screen and turns the right slot into the navigation button
     * handled by onNaviRightClick.
     */
    @Override
    protected void initNaviHeadView()
    {
        super.initNaviHeadView();
        naviTopLayout.setBackgroundResource(R.color.store_color);
        setTextColor(R.id.navi_title_txt, R.color.white);
        addTextViewByIdAndStr(R.id.navi_title_txt, "地图");

        setImageResByResId(R.id.navi_left_img, R.mipmap.navi_back);

        showViewById(R.id.navi_right_layout);
        setTextColor(R.id.navi_right_txt,R.color.white);
        addTextViewByIdAndStr(R.id.navi_right_txt, "导航");

    }

    @Override
    public void onNaviRightClick(View v) {
        super.onNaviRightClick(v);
        //底部弹窗
        MapNaviTypeAlert alert = new MapNaviTypeAlert(INSTANCE, this);
        alert.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNaviHeadView();
        // Every later step reads fields from this object, so the "store" extra has to be present
        // and parse as JSON.
        this.store = AppUtil.toJsonObject(getIntentString("store"));
        addTextViewByIdAndStr(R.id.store_name_tv, store.optString("name"));
        // The distance label text comes from AppService.getDistance rather than from a store
        // field.
        addTextViewByIdAndStr(R.id.store_distance_tv, AppService.getDistance(store));
        addTextViewByIdAndStr(R.id.store_address_tv, store.optString("address"));
        //初始化地图
        initMap();
    }

    private void initMap(){
        mBaiduMap  = mMapView.getMap();
        // optDouble yields NaN for a missing lat or lng, so the map center and the marker rely on
        // both fields being present.
        LatLng latLng = new LatLng(store.optDouble("lat"), store.optDouble("lng"));
        // Zoom 16 is applied through an animated camera move to the store.
        MapStatus mMapStatus = new MapStatus.Builder()
                .target(latLng)
                .zoom(16)
                .build();

        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
        mBaiduMap.animateMapStatus(mMapStatusUpdate);
        //构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory
                .fromResource(R.mipmap.icon_openmap_mark);
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmap);
        //在地图上添加Marker，并显示
        mBaiduMap .addOverlay(option);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }

    /**
     * Called by MapNaviTypeAlert with the app the user picked; any NaviType other than Baidu or
     * AMap does nothing.
     */
    @Override
    public void onSelected(MapNaviTypeAlert.NaviType type) {
        //百度地图
        if(type == MapNaviTypeAlert.NaviType.Baidu){
            // The start point is the application's last Baidu location from
            // KTaoApplication.INSTANCE.bdLocation, so that location must already be set when the
            // user picks Baidu.
            LatLng startPoint = new LatLng(KTaoApplication.INSTANCE.bdLocation.getLatitude(), KTaoApplication.INSTANCE.bdLocation.getLongitude());
            LatLng endPoint = new LatLng(store.optDouble("lat"), store.optDouble("lng"));
            // 构建 导航参数
            NaviParaOption para = new NaviParaOption().startPoint(startPoint).endPoint(endPoint).
                    startName("我的位置").endName(store.optString("name"));
            try {
                // Throws BaiduMapAppNotSupportNaviException when the Baidu Map app cannot handle
                // navigation; the catch turns that into a confirm dialog instead of a crash.
                BaiduMapNavigation.openBaiduMapNavi(para, this);
            } catch (BaiduMapAppNotSupportNaviException e) {
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("您尚未安装百度地图app或app版本过低，点击确认安装？");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirm hands off to the Baidu SDK helper that leads the user to the
                        // latest Baidu Map app; cancel only closes the dialog.
                        OpenClientUtil.getLatestBaiduMapApp(StoreMapActivity.this);
                    }
                });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                builder.create().show();
            }

        }else if(type == MapNaviTypeAlert.NaviType.AMap){ //高德地图
            // With no AMap coordinates the choice is dropped silently, without a toast.
            if(StringUtils.isBlank(store.optString("amapLat"))){
                return;
            }

            // Checks for the AMap app by its package name before launching; a missing app gets a
            // toast instead.
            if(AMapUtils.isInstallByRead("com.autonavi.minimap")){
                // Passes the store's AMap-side coordinates, not lat/lng, together with a fixed
                // source label and the flags "1" and "2".
                AMapUtils.goToNaviActivity(this, "K淘", null, store.optString("amapLat"), store.optString("amapLng"), "1", "2");
            }else{
                toast("未安装高德地图");
            }
        }
    }
}
