// Stand-in for the Qiyu customer-service SDK: the look of the service screen, as plain data.
package com.qiyukf.unicorn.api;

public class UICustomization {
    public int titleBackgroundResId;
    public int buttonTextColor;
}
