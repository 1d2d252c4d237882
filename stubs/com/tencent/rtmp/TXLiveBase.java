// Stand-in for the Tencent player SDK (not served by any registry): the SDK's entry point and its
// licence. The SDK verifies a licence against Tencent's licence server; that server's stand-in here
// refuses every licence, so no licence is ever valid.
package com.tencent.rtmp;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

public class TXLiveBase {
    private static final TXLiveBase sInstance = new TXLiveBase();

    private String mLicenceUrl;
    private String mLicenceKey;

    public static TXLiveBase getInstance() {
        return sInstance;
    }

    public static String getSDKVersionStr() {
        return "0.0.0 (stand-in: no player SDK)";
    }

    /**
     * Only stores url and key, with no network request and no check; the SDK fetches and verifies
     * the licence from that url, and getLicenceInfo here just echoes both back.
     */
    public void setLicence(Context context, String url, String key) {
        mLicenceUrl = url;
        mLicenceKey = key;
    }

    /** What was set, and that it is not verified. */
    public String getLicenceInfo(Context context) {
        JSONObject info = new JSONObject(true);
        info.put("url", mLicenceUrl);
        info.put("key", mLicenceKey);
        info.put("verified", false);
        info.put("reason", mLicenceUrl == null ? "no licence set"
                : "not verified: the licence server's stand-in refuses every licence");
        return info.toJSONString();
    }
}
