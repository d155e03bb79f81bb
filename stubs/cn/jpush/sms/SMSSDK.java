// Stand-in for the JPush SMS SDK. No SMS is sent: getSmsCodeAsyn makes a random 4-digit code for the
// mobile, logs it as sent and keeps it as the device's "inbox" (read it with SMSSDK.lastCode(mobile));
// checkSmsCodeAsyn accepts that code alone. Listeners are answered on the main thread.
package cn.jpush.sms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.jpush.sms.listener.SmscheckListener;
import cn.jpush.sms.listener.SmscodeListener;

public class SMSSDK {
    private static final SMSSDK INSTANCE = new SMSSDK();
    private static final Map<String, String> sent = new ConcurrentHashMap<>();
    private final Random random = new Random();

    public static SMSSDK getInstance() {
        return INSTANCE;
    }

    /** The last code sent to this mobile, or null. */
    public static String lastCode(String mobile) {
        return sent.get(mobile);
    }

    public void initSdk(Context context) {
    }

    public void getSmsCodeAsyn(final String mobile, String templateId, final SmscodeListener listener) {
        final String code = String.format("%04d", random.nextInt(10000));
        sent.put(mobile, code);
        Log.i("SMSSDK", "SMS code " + code + " sent to " + mobile + " (template " + templateId + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.getCodeSuccess(UUID.randomUUID().toString());
            }
        });
    }

    public void checkSmsCodeAsyn(String mobile, final String code, final SmscheckListener listener) {
        final boolean ok = code != null && code.equals(sent.get(mobile));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) listener.checkCodeSuccess(code);
                else listener.checkCodeFail(3015, "invalid code");
            }
        });
    }
}
