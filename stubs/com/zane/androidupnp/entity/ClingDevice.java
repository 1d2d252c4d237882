// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): a found renderer.
package com.zane.androidupnp.entity;

import org.fourthline.cling.model.meta.Device;

public class ClingDevice implements IDevice<Device<?, ?, ?>> {
    private final Device<?, ?, ?> mDevice;

    public ClingDevice(Device<?, ?, ?> device) {
        mDevice = device;
    }

    @Override
    public Device<?, ?, ?> getDevice() {
        return mDevice;
    }
}
