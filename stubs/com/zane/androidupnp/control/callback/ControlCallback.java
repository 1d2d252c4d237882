// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): how a control call answers.
package com.zane.androidupnp.control.callback;

import com.zane.androidupnp.entity.IResponse;

public interface ControlCallback {
    void success(IResponse response);

    void fail(IResponse response);
}
