// Stand-in for the location SDK's client, at a location given to this machine.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Its fix is the location in the system properties welmevex.lat and welmevex.lng (39.9, 116.4 when
 * unset), delivered on the main thread at start and then every scan span (one second or more).
 */
public class LocationClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            double latitude = Double.parseDouble(System.getProperty("welmevex.lat", "39.9"));
            double longitude = Double.parseDouble(System.getProperty("welmevex.lng", "116.4"));
            String describe = option.isNeedLocationDescribe
                    ? String.format(Locale.US, "%.6f, %.6f", latitude, longitude) : null;
            BDLocation location = new BDLocation(latitude, longitude, describe);
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        if (!started) {
            started = true;
            handler.post(deliver);
        }
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }
}
