// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): the bound Android service that owns the control point and its registry.
package com.zane.androidupnp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class ClingUpnpService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private ControlPoint mControlPoint;

    @Override
    public void onCreate() {
        super.onCreate();
        mControlPoint = new ControlPoint(new Registry());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mControlPoint.shutdown();
        super.onDestroy();
    }

    public ControlPoint getControlPoint() {
        return mControlPoint;
    }

    public Registry getRegistry() {
        return mControlPoint.getRegistry();
    }

    public class LocalBinder extends Binder {
        public ClingUpnpService getService() {
            return ClingUpnpService.this;
        }
    }
}
