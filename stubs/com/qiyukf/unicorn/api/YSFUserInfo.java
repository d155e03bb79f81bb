// Stand-in for the Qiyu customer-service SDK: the user the service talks to, as plain data.
package com.qiyukf.unicorn.api;

public class YSFUserInfo {
    public String userId;
    public String authToken;
    public String data;
}
