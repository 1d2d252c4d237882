// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): the answer to GetPositionInfo.
package com.zane.androidupnp.entity;

import org.fourthline.cling.support.model.PositionInfo;

public class ClingPositionResponse implements IResponse<PositionInfo> {
    private final PositionInfo mInfo;

    public ClingPositionResponse(PositionInfo info) {
        mInfo = info;
    }

    @Override
    public PositionInfo getResponse() {
        return mInfo;
    }
}
