// Stand-in for the Hyphenate IM SDK: the IM options, as plain data.
package com.hyphenate.chat;

public class EMOptions {
    private boolean autoLogin;

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
