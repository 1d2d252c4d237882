// Stand-in for the Tencent player SDK (not served by any registry): what to play or preload, by url
// or by appId + fileId + sign; it keeps what it is given.
package com.tencent.rtmp;

import java.util.Map;

public class TXPlayInfoParams {
    private final String mUrl;
    private final int mAppId;
    private final String mFileId;
    private final String mSign;
    private int mMediaType;
    private int mEncryptedMp4Level;
    private Map<String, String> mHeaders;
    private String mPreferAudioTrack;

    public TXPlayInfoParams(String url) {
        this(url, 0, null, null);
    }

    public TXPlayInfoParams(int appId, String fileId, String sign) {
        this(null, appId, fileId, sign);
    }

    private TXPlayInfoParams(String url, int appId, String fileId, String sign) {
        mUrl = url;
        mAppId = appId;
        mFileId = fileId;
        mSign = sign;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public void setEncryptedMp4Level(int level) {
        mEncryptedMp4Level = level;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setPreferAudioTrack(String track) {
        mPreferAudioTrack = track;
    }
}
