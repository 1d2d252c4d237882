// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): what hears of renderers found.
package com.zane.androidupnp.listener;

import com.zane.androidupnp.entity.IDevice;

public interface DeviceListChangedListener {
    void onDeviceAdded(IDevice device);

    void onDeviceRemoved(IDevice device);
}
