// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): the renderers found so far, in the order they were found.
package com.zane.androidupnp.entity;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClingDeviceList {
    private static final ClingDeviceList INSTANCE = new ClingDeviceList();
    private final List<ClingDevice> mDevices = new CopyOnWriteArrayList<>();

    public static ClingDeviceList getInstance() {
        return INSTANCE;
    }

    public void addDevice(ClingDevice device) {
        mDevices.add(device);
    }

    public Collection<ClingDevice> getClingDeviceList() {
        return mDevices;
    }

    public void destroy() {
        mDevices.clear();
    }
}
