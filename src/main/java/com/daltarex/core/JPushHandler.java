package com.daltarex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.utils.AppUtil;

import org.json.JSONObject;

import cn.jpush.android.api.JPushInterface;

/**
 * Receives JPush broadcasts and hands them to the activity in front (handler, set in its onResume):
 * a custom message as what 10 (show its alert), an opened notification as what 11 (open its
 * target). The data "content" is the JSON text of the push extras (actionType, actionParam) plus
 * "alert".
 */
public class JPushHandler extends BroadcastReceiver {
    public static Handler handler;

    @Override
    public void onReceive(Context context, Intent intent) {
        int what = JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction()) ? 10
                : JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction()) ? 11 : 0;
        if (what == 0 || handler == null) {
            return;
        }
        JSONObject content = AppUtil.toJsonObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
        AppUtil.addKeyValue2JsonObject(content, "alert", intent.getStringExtra(what == 10 ? JPushInterface.EXTRA_MESSAGE : JPushInterface.EXTRA_ALERT));
        Bundle data = new Bundle();
        data.putString("content", content.toString());
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        msg.sendToTarget();
    }
}
