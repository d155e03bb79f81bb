package com.daltarex.core;

import android.util.Log;

import com.daltarex.KTaoApplication;

import org.xutils.http.RequestParams;

/**
 * Builds the requests to the backend: ktao.host + "api/" + method, with the logged-in user as uid.
 */
public class HttpUtil {

    public static RequestParams requestParams(String method) {
        RequestParams params = new RequestParams(System.getProperty("ktao.host", "http://127.0.0.1:8090/") + "api/" + method);
        if (KTaoApplication.INSTANCE.isLogin()) {
            params.addBodyParameter("uid", String.valueOf(KTaoApplication.INSTANCE.getUserInfo().optLong("id")));
        }
        return params;
    }

    public static void onError(String uri, Throwable ex) {
        Log.e("HttpUtil", "request failed: " + uri, ex);
    }
}
