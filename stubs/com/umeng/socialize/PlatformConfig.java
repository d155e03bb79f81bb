// Stand-in for the Umeng share SDK: the WeChat app id and secret, kept as plain data.
package com.umeng.socialize;

public class PlatformConfig {
    static String weixinId, weixinSecret;

    public static void setWeixin(String id, String secret) {
        weixinId = id;
        weixinSecret = secret;
    }
}
