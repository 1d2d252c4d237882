// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): a found device, wrapping the UPnP device T.
package com.zane.androidupnp.entity;

public interface IDevice<T> {
    T getDevice();
}
