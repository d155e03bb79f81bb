// Stand-in for the JPush SMS SDK: the answer to a request for a verification code.
package cn.jpush.sms.listener;

public interface SmscodeListener {
    void getCodeSuccess(String uuid);

    void getCodeFail(int code, String msg);
}
