// Stand-in for the JPush SMS SDK: the answer to a check of a verification code.
package cn.jpush.sms.listener;

public interface SmscheckListener {
    void checkCodeSuccess(String code);

    void checkCodeFail(int code, String msg);
}
