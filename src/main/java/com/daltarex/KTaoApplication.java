/*
 * Application-wide singleton holding the session state and starting the app's SDKs. The current
 * store, base data, logged-in user and a user-info cache keyed by mobile number are read lazily
 * from shared preferences on first access, and each setter writes its value back. onCreate
 * publishes INSTANCE, loads the cart, initializes the HTTP, map, location, push, SMS, share,
 * customer-service and IM SDKs, then starts one base-data request and up to three user requests.
 * Responses are stored in fields and announced through ReceiverHandler codes. Login and logout
 * update the stored user, the push alias and the IM session, and mHandler retries alias updates
 * that time out.
 */
package com.daltarex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;
import cn.jpush.sms.SMSSDK;

import com.android.AppCc;
import com.android.utils.ALog;
import com.android.utils.AppUtil;
import com.android.utils.MD5Helper;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.controller.EaseUI;
import com.daltarex.core.AppService;
import com.daltarex.core.GlideImageLoader;
import com.daltarex.core.HttpResult;
import com.daltarex.core.HttpUtil;
import com.daltarex.core.LocationService;
import com.daltarex.core.ReceiverHandler;
import com.daltarex.model.KS_Cart;
import com.qiyukf.unicorn.api.SavePowerConfig;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.YSFOptions;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.common.QueuedWork;

import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 全局变量管理类,以及提供缓存方法
 */
public class KTaoApplication extends AppCc {
    /**
     * Assigned at the start of onCreate, so it is null for any code that runs earlier.
     */
    public static KTaoApplication INSTANCE;
    //未处理的好友申请数量
    public int gApplyUnreadCount;
    //好友数据
    public JSONArray gBuddys;
    /**
     * A null value means the field has not been loaded from shared preferences yet, not that it is
     * empty. The getters fill each one on first use.
     */
    private JSONObject gStore, gUser,
            //app缓存数据
    gBaseData;
    /**
     * Created and refilled from shared preferences in onCreate.
     */
    public KS_Cart gKsCart;
    /**
     * Last location delivered by mBdLocationListener. It stays null until the first fix arrives.
     */
    public BDLocation bdLocation;

    /**
     * Resolves the store in this order: the in-memory value, then the saved SP_CURRENT_STORE, then
     * the first entry of the base data's "stores" after AppService.sortStores. If base data has no
     * stores, the result is an empty JSONObject.
     */
    public JSONObject getCurrentStore() {
        if (gStore == null) {
            gStore = AppUtil.toJsonObject(getSp("SP_CURRENT_STORE", ""));
            if (AppUtil.isNull(gStore)) {
                if (!AppUtil.isNull(getBaseData())) {
                    JSONArray stores = getBaseData().optJSONArray("stores");
                    stores = AppService.sortStores(stores);
                    gStore = stores != null && stores.length() > 0 ? stores.optJSONObject(0) : new JSONObject();
                }
            }
        }
        return gStore;
    }

    /**
     * nStore must be non-null because toString is called on it for persistence.
     */
    public void setCurrentStore(JSONObject nStore) {
        gStore = nStore;
        setSp("SP_CURRENT_STORE", nStore.toString());
    }

    public JSONObject getBaseData() {
        if (gBaseData == null) {
            gBaseData = AppUtil.toJsonObject(getSp("SP_APP_BASEDATA", ""));
        }
        return gBaseData;
    }

    /**
     * Maps a mobile number to an object with mobile, nickname and avatar, and is persisted under
     * G_USERINFO_CACHE. cacheUser dereferences this field without a check, so it must be loaded
     * before any user is cached.
     */
    private JSONObject userInfoCache;

    public JSONObject getUserInfoCache() {
        if (userInfoCache == null) {
            userInfoCache = AppUtil.toJsonObject(getSp("G_USERINFO_CACHE", ""));
        }
        return userInfoCache;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that the location listener and request callbacks, which go through
        // INSTANCE, see this object.
        INSTANCE = this;
        gKsCart = new KS_Cart();
        gKsCart.loadCart4Sp();

        MultiDex.install(this);
        x.Ext.init(this);
        x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
            }
        });
        //百度地图
        SDKInitializer.initialize(INSTANCE);
        //baidu定位数据
        mLocationService = new LocationService(INSTANCE);
        //注册监听
        mLocationService.registerListener(mBdLocationListener);
        startRequstLocation();
        JPushInterface.init(this);
        SMSSDK.getInstance().initSdk(this);
        QueuedWork.isUseThreadPool = false;
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        UMShareAPI.get(this);
        Unicorn.init(this, "YOUR_QIYU_APP_KEY", options(), new GlideImageLoader(INSTANCE));

        // IM
        EMOptions options = new EMOptions();
        //开启自动登录
        options.setAutoLogin(true);
        EaseUI.getInstance().init(getApplicationContext(), options);

        // Loads the cache into memory before the user requests below, whose handlers call
        // setUserInfo and cacheUser on it.
        getUserInfoCache();
        tryFetchBaseData();
        // Each of these three calls does nothing unless a stored user makes isLogin true.
        tryGetAboutUser(FLAG_GET_USER_INFO);
        tryGetAboutUser(FLAG_GET_USER_BUDDY);
        tryGetAboutUser(FLAG_GET_USER_APPLY_UNREAD);
    }

    public LocationService mLocationService;

    /**
     * 开始重新请求定位数据
     */
    public void startRequstLocation() {
        mLocationService.start();
    }

    /**
     * Stores each delivered location. On a non-null fix it posts code 103 and stops the service,
     * so one startRequstLocation call yields one fix.
     */
    public BDLocationListener mBdLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            INSTANCE.bdLocation = bdLocation;
            if (INSTANCE.bdLocation != null) {
                ReceiverHandler.handleMessage(103);
                mLocationService.stop();
            }

        }

        @Override
        public void onConnectHotSpotMessage(String s, int i) {

        }
    };

    /**
     * Builds the Unicorn options with default notification and power-saving configs, a pink title
     * bar and opaque white button text (ARGB 0xffffffff).
     */
    private YSFOptions options() {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();
        options.savePowerConfig = new SavePowerConfig();

        UICustomization uiCustomization = new UICustomization();
        uiCustomization.titleBackgroundResId = R.color.pink_color;
        uiCustomization.buttonTextColor = 0xffffffff;
        options.uiCustomization = uiCustomization;
        return options;
    }


    /**
     * MSG_SET_ALIAS is the message code mHandler handles. The FLAG values choose which request
     * tryGetAboutUser sends and how its payload is handled.
     */
    private final int MSG_SET_ALIAS = 1001,
            FLAG_GET_USER_INFO = 10,
            FLAG_GET_USER_BUDDY = 11,
            FLAG_GET_USER_APPLY_UNREAD = 12;

    /**
     * Maps the flag to a server method name, with an unknown flag leaving it empty. On a
     * successful result the payload is cast by flag: user info goes to setUserInfo, the friend
     * list goes to gBuddys and the cache, and the unread count is stored and announced with code
     * 101. A payload of another type throws ClassCastException.
     */
    private void tryGetAboutUser(final int flag) {
        if (isLogin()) {
            String method = "";
            if (flag == FLAG_GET_USER_INFO) {
                method = "getUserInfo";
            } else if (flag == FLAG_GET_USER_BUDDY) {
                method = "queryMyFriend";
            } else if (flag == FLAG_GET_USER_APPLY_UNREAD) {
                method = "queryFriendApplyUntreatedCount";
            }
            final RequestParams params = HttpUtil.requestParams(method);
            if (flag == FLAG_GET_USER_INFO) {
                // Only the user-info request sends userId. optLong yields 0 when the stored user
                // has no id.
                params.addBodyParameter("userId", String.valueOf(getUserInfo().optLong("id")));
            }
            x.http().get(params, new Callback.CommonCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    HttpResult result = HttpResult.createWith(jsonObject);
                    if (result != null && result.isSuccess()) {
                        if (flag == FLAG_GET_USER_INFO) {
                            setUserInfo((JSONObject) result.payload);
                        } else if (flag == FLAG_GET_USER_BUDDY) {
                            gBuddys = (JSONArray) result.payload;
                            // Each friend entry is cached from its nested "relationUser" object.
                            cacheUserInfos(gBuddys, "relationUser");
                        } else if (flag == FLAG_GET_USER_APPLY_UNREAD) {
                            gApplyUnreadCount = (Integer) result.payload;
                            ReceiverHandler.handleMessage(101, null);
                        }
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean isOnCallback) {
                    HttpUtil.onError(params.getUri(), throwable);
                }

                @Override
                public void onCancelled(Callback.CancelledException e) {

                }

                @Override
                public void onFinished() {

                }
            });
        }
    }

    /**
     * Makes sure the cache is loaded, then merges each element, or the object under payloadKey
     * when that key is not blank. The whole cache is written once after the loop. A null list only
     * rewrites the current cache, and every element must give a non-null object to cacheUser.
     */
    public void cacheUserInfos(JSONArray userModelList, String payloadKey) {
        if (userInfoCache == null) {
            userInfoCache = AppUtil.toJsonObject(getSp("G_USERINFO_CACHE", ""));
        }
        for (int i = 0; userModelList != null && i < userModelList.length(); i++) {
            JSONObject each = userModelList.optJSONObject(i);
            cacheUser(StringUtils.isNotBlank(payloadKey) ? each.optJSONObject(payloadKey) : each);
        }
        setSp("G_USERINFO_CACHE", userInfoCache.toString());
    }

    /**
     * Merges one user into the cache under their mobile number, updating an existing entry in
     * place. Example: mobile "100" with a blank nickname and no avatar becomes cache["100"] =
     * {mobile:"100", nickname:"100", avatar:""}. Nothing is persisted here; callers write the
     * cache.
     */
    private void cacheUser(JSONObject payload) {
        String mobile = payload.optString("mobile");
        String nickname = payload.optString("nickname");
        String avatar = payload.optString("avatar");
        nickname = StringUtils.isBlank(nickname) ? mobile : nickname;
        JSONObject obj = userInfoCache.optJSONObject(mobile);
        obj = obj == null ? new JSONObject() : obj;
        AppUtil.addKeyValue2JsonObject(obj, "mobile", mobile);
        AppUtil.addKeyValue2JsonObject(obj, "nickname", nickname);
        AppUtil.addKeyValue2JsonObject(obj, "avatar", avatar);
        AppUtil.addKeyValue2JsonObject(userInfoCache, mobile, obj);
    }

    /**
     * Runs whether or not a user is logged in. On success it replaces and persists the base data
     * and posts code 100.
     */
    public void tryFetchBaseData() {
        final RequestParams params = HttpUtil.requestParams("getBaseData");
        x.http().get(params, new Callback.CommonCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                ALog.i("base data : " + jsonObject);
                HttpResult result = HttpResult.createWith(jsonObject);
                if (result != null && result.isSuccess()) {
                    setBaseData((JSONObject) result.payload);
                    ReceiverHandler.handleMessage(100, null);
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                HttpUtil.onError(params.getUri(), throwable);
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public JSONObject getUserInfo() {
        if (gUser == null) {
            gUser = AppUtil.toJsonObject(getSp("SP_LAST_LOGIN_USER_INFO", ""));
        }
        return gUser;
    }

    /**
     * Logged in means the stored user object passes AppUtil.isNull's non-empty check.
     */
    public boolean isLogin() {
        return !AppUtil.isNull(getUserInfo());
    }

    /**
     * setUserInfo must run before updateJpushAlias because the alias is built from the stored
     * user's id. The IM login uses the user's mobile number as the account name.
     */
    public void userLoginCallback(JSONObject userInfo) {
        setUserInfo(userInfo);
        updateJpushAlias();

        EMClient.getInstance().login(userInfo.optString("mobile"), new MD5Helper().getMD5ofStr("123456"), new EMCallBack() {
            @Override
            public void onSuccess() {
                ALog.e("EM login success!");
            }

            @Override
            public void onError(int code, String error) {
                ALog.e("EM login error:" + code + " ---> " + error);
            }

            @Override
            public void onProgress(int progress, String status) {
                ALog.e("EM login onProgress:" + progress + " ---> " + status);
            }
        });
    }

    /**
     * The user is cleared from memory and preferences before updateJpushAlias, so isLogin is false
     * and the alias is reset to empty. The current store, base data and user-info cache are kept.
     */
    public void userLogoutCallback() {
        gUser = null;
        gBuddys = null;
        gApplyUnreadCount = 0;
        removeSp("SP_LAST_LOGIN_USER_INFO");
        removeSp("SP_LAST_LOGIN_USER_PASSWORD");
        updateJpushAlias();
        //退出七鱼登录
        Unicorn.logout();
        EMClient.getInstance().logout(true, new EMCallBack() {
            @Override
            public void onSuccess() {
                ALog.e("EM logout success!");
            }

            @Override
            public void onError(int code, String error) {
                ALog.e("EM logout error:" + code + " ---> " + error);
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    /**
     * Relies on userInfoCache being loaded, which onCreate ensures. It persists both the user and
     * the updated cache.
     */
    public void setUserInfo(JSONObject userInfo) {
        gUser = userInfo;
        cacheUser(gUser);
        setSp("SP_LAST_LOGIN_USER_INFO", userInfo.toString());
        setSp("G_USERINFO_CACHE", userInfoCache.toString());
    }

    public void setBaseData(JSONObject baseData) {
        gBaseData = baseData;
        setSp("SP_APP_BASEDATA", baseData.toString());
    }

    public void updateJpushAlias() {
        if (isLogin()) {
            // The alias is "ktao_" plus the user id, so id 42 gives "ktao_42".
            JPushInterface.setAliasAndTags(INSTANCE, String.format("ktao_%d", getUserInfo().optLong("id")), null, mAliasCallback);
        } else {
            JPushInterface.setAliasAndTags(INSTANCE, "", null, mAliasCallback);
        }
    }

    /**
     * Code 0 is logged as success. Code 6002 schedules the same alias again through mHandler after
     * 60000 ms, and any other code is only logged.
     */
    private final TagAliasCallback mAliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            String logs = "";
            switch (code) {
                case 0:
                    logs = "Set tag and alias success";
                    break;
                case 6002:
                    logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
                    mHandler.sendMessageDelayed((mHandler.obtainMessage(MSG_SET_ALIAS, alias)), 1000 * 60);
                    break;
                default:
                    logs = "Failed with errorCode = " + code;
            }
            ALog.i(logs);
        }
    };

    /**
     * Constructed without a Looper, so it binds to the looper of the thread that creates the
     * application.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SET_ALIAS:
                    ALog.e("Set alias in handler.");
                    // A retry can time out again, which schedules another retry 60 seconds later.
                    JPushInterface.setAliasAndTags(INSTANCE, (String) msg.obj, null, mAliasCallback);
                    break;
                default:
                    ALog.e("Unhandled msg - " + msg.what);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so secondary dex files are available to everything onCreate loads.
        MultiDex.install(this);
    }

}
