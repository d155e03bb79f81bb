// Stand-in for the Alipay payment SDK, a billing stand-in: there is no Alipay app or server here, so every
// payment answers unpaid (resultStatus 6001, as when the user leaves the payment). It never answers paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "Alipay is not available on this device");
        result.put("result", "");
        return result;
    }
}
