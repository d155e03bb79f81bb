/*
 * Base screen that sends an SMS verification code to the number typed in `mobileEt` and later
 * checks a code the user enters, both through the JPush `SMSSDK`. A subclass first calls
 * `initView` with its fetch button and phone field, then calls `validCode` with the entered code,
 * and overrides `validCodeSuccess` to act on a match. Once a code is sent, a `Timer` ticks once a
 * second and counts `currentWaitSecond` down from `WAIT_SECOND`, keeping the fetch button disabled
 * until it reaches zero. `onDestroy` cancels that timer.
 */
package com.daltarex.activity.user;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.jpush.sms.SMSSDK;
import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

import com.android.utils.ALog;
import com.android.utils.AppUtil;
import com.daltarex.R;
import com.daltarex.activity.BaseActivity;

import java.util.Timer;
import java.util.TimerTask;

public class SMSActivity extends BaseActivity {
    private Button fetchBtn;
    private EditText mobileEt;

    private Timer timer;

    /**
     * Length of the resend countdown in seconds; `currentWaitSecond` is reset to this each time a
     * code is sent.
     */
    private final int WAIT_SECOND=50;
    private int currentWaitSecond=WAIT_SECOND;

    /**
     * Runs on the `Timer` thread, so every view change is posted with `runOnUiThread`. On the tick
     * that takes 1 to 0, both branches run in turn, so "0s" is replaced at once by the enabled
     * button. Ticks after that only rerun the second branch.
     */
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentWaitSecond>0) {
                        currentWaitSecond--;
                        fetchBtn.setTextColor(AppUtil.getColorStateList(R.color.lightGray));
                        fetchBtn.setText(String.format("%ds",currentWaitSecond));
                        fetchBtn.setEnabled(false);
                    }
                    if (currentWaitSecond==0) {
                        fetchBtn.setTextColor(AppUtil.getColorStateList(R.color.dark_gray));
                        fetchBtn.setText("获取");
                        fetchBtn.setEnabled(true);
                    }
                }
            });
        }
    };

    /**
     * Must run before `getValidCode` or `validCode`, since both read `mobileEt`; the countdown
     * task also writes to `fetchBtn`.
     */
    protected void initView(Button fetchBtn,EditText mobileEt){
        this.fetchBtn=fetchBtn;
        this.mobileEt=mobileEt;
        this.fetchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getValidCode();
            }
        });
    }

    protected void getValidCode(){
        // An empty number shows the field's hint as a toast and sends no request.
        if (etIsNull(mobileEt)){
            toast(mobileEt.getHint().toString());
        }
        else{
            showDialog();
            SMSSDK.getInstance().getSmsCodeAsyn(etTxt(mobileEt), "1", new SmscodeListener() {
                @Override
                public void getCodeSuccess(String uuid) {
                    closeDialog();
                    toast("验证码已发送,请注意查收");
                    // Every successful send restarts the countdown at 50. The timer and its single
                    // task are created only on the first success; later successes only reset the
                    // counter, because one `TimerTask` can be scheduled only once.
                    currentWaitSecond=WAIT_SECOND;
                    if (timer==null) {
                        timer = new Timer();
                        timer.schedule(task, 1000, 1000);
                    }
                }

                @Override
                public void getCodeFail(int code, String msg) {
                    closeDialog();
                    toast("获取验证码失败，请稍后重试！");
                    ALog.e("getValidCode fail:"+code+"--->"+msg);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Checks `validCode` against the number currently in `mobileEt`. A match calls the
     * `validCodeSuccess` hook, and a mismatch shows a toast.
     */
    protected void validCode(String validCode){
        if (etIsNull(mobileEt)){
            toast(mobileEt.getHint().toString());
        }
        else{
            showDialog();
            SMSSDK.getInstance().checkSmsCodeAsyn(etTxt(mobileEt), validCode, new SmscheckListener() {
                @Override
                public void checkCodeSuccess(String code) {
                    closeDialog();
                    validCodeSuccess();
                }

                @Override
                public void checkCodeFail(int code, String msg) {
                    closeDialog();
                    toast("验证码输入错误");
                }
            });
        }
    }

    /**
     * Empty by default; subclasses override it to continue after the code is verified.
     */
    protected void validCodeSuccess(){

    }


}
