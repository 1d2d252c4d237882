// Stand-in for the Tencent player SDK (not served by any registry): the VOD player. The SDK plays
// only under a valid licence and none is ever valid here (see TXLiveBase), so both startVodPlay
// forms answer -5 and nothing plays: playing state, times, size and bitrates stay empty. The
// setters keep what they are given and the matching getters report it.
package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

import java.util.ArrayList;

public class TXVodPlayer {
    /** What startVodPlay answers when the licence is not valid. */
    private static final int LICENCE_INVALID = -5;

    private final Context mContext;
    private TXVodPlayConfig mConfig;
    private TXCloudVideoView mPlayerView;
    private TXSubtitleView mSubtitleView;
    private ITXVodPlayListener mListener;
    private float mStartTime;
    private boolean mAutoPlay;
    private String mToken;
    private boolean mLoop;
    private boolean mHardwareDecode;
    private float mAudioNormalization;
    private boolean mMirror;
    private float mRate;
    /** -1 until a bitrate is chosen: nothing plays, so none is. */
    private int mBitrateIndex = -1;
    private int mRenderMode;
    private int mRenderRotation;
    private boolean mMute;
    private int mVolume;
    private Object mTrtc;

    public TXVodPlayer(Context context) {
        mContext = context;
    }

    /**
     * The SDK encrypts the key with key material of its own, which this stand-in does not have, so
     * no encrypted key comes back.
     */
    public static String getEncryptedPlayKey(String key) {
        return null;
    }

    public void setConfig(TXVodPlayConfig config) {
        mConfig = config;
    }

    public void setPlayerView(TXCloudVideoView view) {
        mPlayerView = view;
    }

    public void setSubtitleView(TXSubtitleView view) {
        mSubtitleView = view;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        mListener = listener;
    }

    public int startVodPlay(String url) {
        return LICENCE_INVALID;
    }

    // The fileId form answers no code: without a valid licence nothing plays.
    public void startVodPlay(TXPlayInfoParams params) {
    }

    public int stopPlay(boolean isNeedClearLastImg) {
        return 0;
    }

    /**
     * Empty: the SDK pauses the current playback here. With nothing playing in this stub, resume
     * and seek below are empty too and act on nothing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void seek(float time) {
    }

    public void setStartTime(float time) {
        mStartTime = time;
    }

    public boolean isPlaying() {
        return false;
    }

    public float getCurrentPlaybackTime() {
        return 0;
    }

    public float getDuration() {
        return 0;
    }

    public float getBufferDuration() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    /** Nothing is rendered, so the snapshot is a blank bitmap the size of the player view. */
    public void snapshot(TXLivePlayer.ITXSnapshotListener listener) {
        int w = mPlayerView == null ? 1 : Math.max(1, mPlayerView.getWidth());
        int h = mPlayerView == null ? 1 : Math.max(1, mPlayerView.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSnapshot(bitmap));
    }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public void setLoop(boolean loop) {
        mLoop = loop;
    }

    public boolean isLoop() {
        return mLoop;
    }

    public void enableHardwareDecode(boolean enable) {
        mHardwareDecode = enable;
    }

    public void setAudioNormalization(float value) {
        mAudioNormalization = value;
    }

    public void setMirror(boolean mirror) {
        mMirror = mirror;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public void setBitrateIndex(int index) {
        mBitrateIndex = index;
    }

    public int getBitrateIndex() {
        return mBitrateIndex;
    }

    public ArrayList<TXBitrateItem> getSupportedBitrates() {
        return new ArrayList<>();
    }

    public void setRenderMode(int mode) {
        mRenderMode = mode;
    }

    public void setRenderRotation(int rotation) {
        mRenderRotation = rotation;
    }

    public void setMute(boolean mute) {
        mMute = mute;
    }

    public void setAudioPlayoutVolume(int volume) {
        mVolume = volume;
    }

    /**
     * Only keeps the object: the SDK binds the player to that TRTC instance so its stream can be
     * published, which never happens in this stub.
     */
    public void attachTRTC(Object trtcCloud) {
        mTrtc = trtcCloud;
    }

    public void detachTRTC() {
        mTrtc = null;
    }

    /** Nothing plays, so there is no stream to publish; the four calls below do nothing. */
    public void publishVideo() {
    }

    public void publishAudio() {
    }

    public void unpublishVideo() {
    }

    public void unpublishAudio() {
    }
}
