// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): the answer to a control call.
package com.zane.androidupnp.entity;

public interface IResponse<T> {
    T getResponse();
}
