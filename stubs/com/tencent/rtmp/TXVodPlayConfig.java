// Stand-in for the Tencent player SDK (not served by any registry): a VOD player's configuration,
// kept as given.
package com.tencent.rtmp;

import java.util.Map;

/**
 * Every value below is stored and never read, so none of them changes what this stub's player
 * does. In the SDK they govern retries, timeouts, buffering, caching and decryption.
 */
public class TXVodPlayConfig {
    private int mConnectRetryCount;
    private int mConnectRetryInterval;
    private int mTimeout;
    private Map<String, String> mHeaders;
    private boolean mEnableAccurateSeek;
    private boolean mAutoRotate;
    private boolean mSmoothSwitchBitrate;
    private long mProgressInterval;
    private String mCacheMp4ExtName;
    private float mMaxBufferSize;
    private float mMaxPreloadSize;
    private String mOverlayKey;
    private String mOverlayIv;
    private int mEncryptedMp4Level;
    private boolean mEnableRenderProcess;
    private long mPreferredResolution;
    private int mMediaType;
    private Map<String, Object> mExtInfo;
    private String mPreferredAudioTrack;

    public void setConnectRetryCount(int count) {
        mConnectRetryCount = count;
    }

    public void setConnectRetryInterval(int interval) {
        mConnectRetryInterval = interval;
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setEnableAccurateSeek(boolean enable) {
        mEnableAccurateSeek = enable;
    }

    public void setAutoRotate(boolean autoRotate) {
        mAutoRotate = autoRotate;
    }

    public void setSmoothSwitchBitrate(boolean smooth) {
        mSmoothSwitchBitrate = smooth;
    }

    public void setProgressInterval(long interval) {
        mProgressInterval = interval;
    }

    public void setCacheMp4ExtName(String extName) {
        mCacheMp4ExtName = extName;
    }

    public void setMaxBufferSize(float sizeMB) {
        mMaxBufferSize = sizeMB;
    }

    public void setMaxPreloadSize(float sizeMB) {
        mMaxPreloadSize = sizeMB;
    }

    public void setOverlayKey(String key) {
        mOverlayKey = key;
    }

    public void setOverlayIv(String iv) {
        mOverlayIv = iv;
    }

    public void setEncryptedMp4Level(int level) {
        mEncryptedMp4Level = level;
    }

    public void setEnableRenderProcess(boolean enable) {
        mEnableRenderProcess = enable;
    }

    public void setPreferredResolution(long resolution) {
        mPreferredResolution = resolution;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    public void setExtInfo(Map<String, Object> extInfo) {
        mExtInfo = extInfo;
    }

    public void setPreferredAudioTrack(String track) {
        mPreferredAudioTrack = track;
    }
}
