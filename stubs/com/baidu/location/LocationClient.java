// Stand-in for the Baidu location SDK's LocationClient. There is no positioning service here: when started,
// it reads the device position from the system property ktao.location ("lat,lng,city") and delivers it to
// its listeners on the main thread, as a device would. Nothing leaves this machine.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) return;
                String[] parts = System.getProperty("ktao.location", "22.543,114.057,深圳市").split(",", 3);
                BDLocation location = new BDLocation(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()), parts[2].trim());
                for (BDLocationListener l : new ArrayList<>(listeners)) l.onReceiveLocation(location);
            }
        });
    }

    public void stop() {
        started = false;
    }
}
