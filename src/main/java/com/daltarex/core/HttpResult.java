package com.daltarex.core;

import org.json.JSONObject;

/**
 * The backend's answer envelope: {"code":200,"returnMsg":"...","payload":...,"extra":...}.
 */
public class HttpResult {
    public int code;
    public String returnMsg;
    public Object payload;
    public Object extra;

    /**
     * Null when the answer is no envelope (null or without code). JSON null becomes Java null.
     */
    public static HttpResult createWith(JSONObject json) {
        if (json == null || !json.has("code")) {
            return null;
        }
        HttpResult result = new HttpResult();
        result.code = json.optInt("code");
        result.returnMsg = json.optString("returnMsg");
        result.payload = json.isNull("payload") ? null : json.opt("payload");
        result.extra = json.isNull("extra") ? null : json.opt("extra");
        return result;
    }

    public boolean isSuccess() {
        return code == 200;
    }
}
