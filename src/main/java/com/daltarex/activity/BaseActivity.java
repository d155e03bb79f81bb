/*
 * Shared activity base that links each screen to push messages, analytics and location, and keeps
 * a per-activity choice of store taken from the application's base data. onResume installs
 * pushHandler as the static JPushHandler target and onPause clears it, so the handler is set only
 * while this activity is resumed. getCurrentStore resolves the store on demand and falls back to
 * the first sorted entry of the base data "stores". pickStore lets the user replace it, saves the
 * choice to the application, refreshes the title through initNaviTitleWithStore and then calls the
 * storeChanged hook for subclasses.
 */
package com.daltarex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.android.AppT;
import com.android.utils.AppUtil;
import com.jaeger.library.StatusBarUtil;
import com.daltarex.KTaoApplication;
import com.daltarex.R;
import com.daltarex.activity.dialog.WheelViewPicker;
import com.daltarex.activity.user.LoginActivity;
import com.daltarex.core.AppService;
import com.daltarex.core.JPushHandler;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.umeng.analytics.MobclickAgent;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

public class BaseActivity extends AppT {

    protected boolean fromSplash;

    private JSONObject store;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs the xUtils injector, so subclasses annotated with @ContentView and @ViewInject have
        // their layout and view fields set by the time super.onCreate returns.
        x.view().inject(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // The status bar tint is reapplied each time a layout is set; subclasses override
        // setStatusBar to replace the default black.
        setStatusBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onResume(this);

        JPushHandler.handler = pushHandler;

        // Location is requested only while the application has no fix yet; once bdLocation is set,
        // later resumes skip the request.
        if (KTaoApplication.INSTANCE.bdLocation == null) {
            KTaoApplication.INSTANCE.startRequstLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Detaches this activity's handler, so a paused screen is no longer the static push
        // target.
        JPushHandler.handler = null;

        MobclickAgent.onPause(this);
    }

    protected void setStatusBar() {
        StatusBarUtil.setColor(this, getResources().getColor(R.color.black));
    }


    public JSONObject getDataFromBaseData(String key) {
        return getBaseData().optJSONObject(key);
    }

    public JSONArray getDatasFromBaseData(String key) {
        return getBaseData().optJSONArray(key);
    }

    public JSONObject getBaseData() {
        // Never returns null: with no base data in the application an empty object is returned, so
        // the opt lookups above give null for a missing key instead of throwing.
        return AppUtil.isNull(KTaoApplication.INSTANCE.getBaseData()) ? new JSONObject() : KTaoApplication.INSTANCE.getBaseData();
    }

    public void setTextColor(int tvId, int color) {
        TextView tv = (TextView) findViewById(tvId);
        // Does nothing when the id is not found in the current layout.
        if (tv != null) {
            setTextColor(tv, color);
        }
    }

    public void setTextColor(TextView tv, int color) {
        // The int goes through AppUtil.getColorStateList, and the resulting state list is applied
        // rather than a single colour.
        tv.setTextColor(AppUtil.getColorStateList(color));
    }

    public boolean isLogin() {
        return KTaoApplication.INSTANCE.isLogin();
    }

    /**
     * Returns false and opens LoginActivity instead of the target when no user is logged in;
     * returns true once the target has been opened.
     */
    public boolean openNeedLogin(Class<? extends Activity> activityClass) {
        if (!isLogin()) {
            open(LoginActivity.class);

            return false;
        } else {
            open(activityClass);
        }

        return true;
    }


    /**
     * Sets the navigation title to the current store's name, or to an empty string when there is
     * none, and makes the title area open the store picker; pickStore calls this again after each
     * choice to refresh the name.
     */
    public void initNaviTitleWithStore() {
        TextView titleTv = (TextView) findViewById(R.id.navi_title_txt);
        JSONObject store = getCurrentStore();
        if (!AppUtil.isNull(store)) {
            titleTv.setText(store.optString("name"));
        } else {
            titleTv.setText("");
        }

        findViewById(R.id.navi_title_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickStore();
            }
        });
    }

    private void pickStore() {
        // The picker lists the sorted stores with the current one preselected and "name" as the
        // label. On a choice the store is saved to the application first and then to the field, so
        // the title refresh and storeChanged both see the new store.
        WheelViewPicker storePicker = new WheelViewPicker(INSTANCE, new WheelViewPicker.WheelChangedListener() {
            @Override
            public void dataChanged(JSONObject data) {
                KTaoApplication.INSTANCE.setCurrentStore(data);
                store = data;
                initNaviTitleWithStore();
                storeChanged(data);
            }

        }, "请选择门店", AppService.sortStores(getDatasFromBaseData("stores")), getCurrentStore(), "name");

        storePicker.showAtLocation(findViewById(R.id.root_view), Gravity.BOTTOM, 0, 0);
    }

    public JSONObject getCurrentStore() {
        // When no store is held yet, the first store after AppService.sortStores is taken; with no
        // stores an empty object is used instead of null.
        if (AppUtil.isNull(store) && !AppUtil.isNull(getBaseData())) {
            JSONArray stores = getBaseData().optJSONArray("stores");
            stores = AppService.sortStores(stores);
            store = (stores != null && stores.length() > 0) ? stores.optJSONObject(0) : new JSONObject();
        }

        return store;
    }

    public long getStoreId() {
        // 0 means no store; a store without an "id" also gives 0 through optLong.
        return AppUtil.isNull(getCurrentStore()) ? 0 : getCurrentStore().optLong("id");
    }

    /**
     * Empty hook, called after the user picks a store; subclasses override it to reload data that
     * depends on the store.
     */
    protected void storeChanged(JSONObject store) {

    }

    private Handler pushHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // The "content" string is parsed as JSON only when it is not blank; otherwise pushData
            // stays empty. what 10 shows the alert text, and what 11 opens the push target.
            String conent = msg.getData() == null ? "" : msg.getData().getString("content");
            JSONObject pushData = new JSONObject();

            if (StringUtils.isNotBlank(conent)) {
                pushData = AppUtil.toJsonObject(conent);
            }

            if (msg.what == 10) {
                String alertMsg = pushData.optString("alert");

                long actionType = pushData.optLong("actionType");

                new AlertDialog.Builder(INSTANCE)
                        .setMessage(alertMsg)
                        .setPositiveButton("确定", null)
                        .show();

            } else if (msg.what == 11) {

                openPushTargetAitivity(false, pushData);
            }
        }
    };

    public void openPushTargetAitivity(boolean fromSplash, JSONObject data) {
        // The flag stays on the activity for later reads; only a push opened from the splash
        // screen leads to goMain.
        this.fromSplash = fromSplash;

        long actionType = data.optLong("actionType");
        String actionParam = data.optString("actionParam");

        if (fromSplash) {
            goMain();
        }
    }

    public void goMain() {
        mTaskManager.closeAllActivity();
        alphaOpen(MainActivity.class, true);
    }

    public String thumbUrl(String url, String suffix) {
        // Blank or null urls come back unchanged; otherwise the suffix is appended, e.g. "a.jpg"
        // with "_s" gives "a.jpg_s".
        return StringUtils.isBlank(url) ? url : String.format("%s%s", url, suffix);
    }


    // 绑定七鱼云客服用户信息
    protected void bindQYUserInfo() {

        JSONObject gUser = KTaoApplication.INSTANCE.getUserInfo();

        YSFUserInfo userInfo = new YSFUserInfo();
        userInfo.userId = gUser.optString("id");                // 用户ID，必须保证应用内唯一，不可为空
        userInfo.authToken = "auth-token-from-user-server"; // 用户服务生成的验证参数，需保证避免被篡改
        JSONArray array = new JSONArray();                      // 传入数组，每个对象表示一条自定义信息
        {
            JSONObject dict = new JSONObject();
            AppUtil.addKeyValue2JsonObject(dict, "key", "real_name");
            AppUtil.addKeyValue2JsonObject(dict, "value", gUser.optString("nickname"));
            array.put(dict);
        }
        {
            JSONObject dict = new JSONObject();
            AppUtil.addKeyValue2JsonObject(dict, "key", "mobile_phone");
            AppUtil.addKeyValue2JsonObject(dict, "value", gUser.optString("mobile"));
            AppUtil.addKeyValue2JsonObject(dict, "hidden", false);
            array.put(dict);
        }
        // Unicorn receives the records as a JSON string, e.g.
        // [{"key":"real_name","value":"nick"},{"key":"mobile_phone","value":"...","hidden":false}].
        userInfo.data = array.toString();

        Unicorn.setUserInfo(userInfo);
    }
}
