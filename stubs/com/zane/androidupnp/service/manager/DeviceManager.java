// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): holds the device the controls act on.
package com.zane.androidupnp.service.manager;

import com.zane.androidupnp.entity.ClingDevice;

public class DeviceManager {
    private volatile ClingDevice mSelectedDevice;

    public ClingDevice getSelectedDevice() {
        return mSelectedDevice;
    }

    public void setSelectedDevice(ClingDevice device) {
        mSelectedDevice = device;
    }
}
