// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): how a control call that reads the device answers (through receive).
package com.zane.androidupnp.control.callback;

import com.zane.androidupnp.entity.IResponse;

public interface ControlReceiveCallback extends ControlCallback {
    void receive(IResponse response);
}
