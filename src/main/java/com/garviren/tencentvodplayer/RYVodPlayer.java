/*
 * Exposes one video-on-demand player to uni-app JavaScript as a container component, with each JS
 * call mapped onto a TXVodPlayer method and answered through its callback. init registers the
 * licence, optionally asks a server whether the app is authorised, sets cache locations, builds a
 * play config and only then creates the player. startVodPlay or startPlayWithParams creates a
 * TXCloudVideoView inside the host RelativeLayout at a dp rectangle converted to pixels. While a
 * video plays, that view can be moved into an EasyWindow floating window or a picture-in-picture
 * window and back, and a Timer drives the PIP progress bar. The mIsAuth flag from init gates the
 * config tuning and most extended features.
 */
package com.garviren.tencentvodplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hjq.window.EasyWindow;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXBitrateItem;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.rtmp.ui.TXSubtitleView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Uni-app component that wraps a single TXVodPlayer and its TXCloudVideoView. Every JS method
 * reports back through its callback: {status: true} on success, {code: 110, msg} for missing or
 * bad parameters, and {code: 911 or an SDK code, msg} on failure. init must succeed first, because
 * every other method except destroy dereferences mVodPlayer without a null check.
 */
public class RYVodPlayer extends UniVContainer {

    /**
     * Singleton taken in init that converts values between JS and SDK forms and writes snapshot
     * images; destroy clears it.
     */
    private RYVodPlayerDataModel mDataModel;

    /**
     * Host layout from the inflated view; the video view is placed in it with top and left margins
     * as its position.
     */
    private RelativeLayout mContainer;
    /**
     * Created anew by each start call, then moved between mContainer and the floating or PIP
     * window; stopPlay and destroy set it to null.
     */
    private TXCloudVideoView mVodPlayerView;
    /**
     * Set only at the end of a fully successful init, so a failed init leaves whatever value it
     * had before.
     */
    private TXVodPlayer mVodPlayer;
    /**
     * Built by init and handed to the player through setConfig at each start call, so later
     * changes to it apply from the next start.
     */
    private TXVodPlayConfig mVodPlayerConfig;
    /**
     * Taken from the host layout and attached to the player only by startVodPlay.
     */
    private TXSubtitleView mSubtitleView;
    /**
     * Base directory from init; cacheFolderPath is appended to it as a plain string.
     */
    private String mDocPath;
    /**
     * Result of the server check in init; false whenever isServerAuth is absent or false. Methods
     * gated on it answer with code 110 instead of acting.
     */
    private boolean mIsAuth;

    /**
     * Passed to attachTRTC as is; this class only reads it, so whoever holds the object must store
     * it here before that call.
     */
    public static Object sVodTrtcCloud;

    /**
     * Set by setVodPlayerListener; onNetStatus forwards statistics only while it is true.
     */
    private boolean mIsNetStatus;
    private ITXVodPlayListener mVodPlayerListener;
    /**
     * Keep-alive callback that receives every forwarded player event and the PIP start and stop
     * events; null means events are dropped.
     */
    private UniJSCallback mVodPlayerListenCallback;

    /**
     * Container inside the floating-window layout that holds the video view while
     * showFloatingWindow is in effect; hideFloatingWindow reads it to move the view back.
     */
    private RelativeLayout mVodPlayerFloatingWindowContainer;

    /**
     * True while the PIP controls are shown. The container tap flips it. startPictureInPicture
     * sets it true because each new PIP layout first appears with its controls visible.
     */
    private boolean mIsPipButton = true;
    /**
     * Container inside the current PIP layout; replaced on every startPictureInPicture, and read
     * by the PIP buttons and stopPictureInPicture.
     */
    private RelativeLayout mVodPlayerPIPWindowContainer;
    /**
     * Layout params the video view had before entering PIP; every PIP exit path puts them back so
     * the view regains its place and size in mContainer.
     */
    ViewGroup.LayoutParams mOldVodPlayerParams;

    /**
     * PIP progress bar, 0 to 100 as a percentage of the duration, updated by the timer task and
     * reset by the play and pause buttons.
     */
    private ProgressBar progressBar;
    /**
     * One Timer at a time; startPictureInPicture cancels the old one before making a new one, and
     * every exit path cancels it.
     */
    private Timer timerProgress;

    public RYVodPlayer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected View initComponentHostView(Context context) {
        // The inflated view becomes the component's host view; the container and subtitle view are
        // looked up once here and kept for the component's life.
        View view = View.inflate(context, R.layout.vod_player, null);
        mContainer = view.findViewById(R.id.container);
        mSubtitleView = view.findViewById(R.id.subtitle_view);
        return view;
    }

    @Override
    public void onActivityResume(){
        super.onActivityResume();
    }

    @Override
    public void onActivityPause(){
        super.onActivityPause();
    }

    /**
     * Stops playback with clear = true and detaches the video view, then cancels the PIP progress
     * timer so it stops polling a player that is now null. Without a player (no init, or after
     * destroy) there is nothing to stop.
     */
    @Override
    public void onActivityDestroy(){
        super.onActivityDestroy();
        if (mVodPlayer != null) {
            mVodPlayer.stopPlay(true);
        }
        mContainer.removeView(mVodPlayerView);
        mVodPlayerView = null;
        mVodPlayer = null;

        if (timerProgress != null) {
            timerProgress.cancel();
        }
    }

    /**
     * Runs its steps in a fixed order and returns at the first missing or bad parameter with code
     * 110: permissions, licence, optional server authorisation, docPath, cache settings, play
     * config, then the player. Because the player is created last, any early return skips its
     * creation.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject param, UniJSCallback callback){
        // Storage permissions are checked unless isCheckPermission is given and false; an absent
        // key counts as true.
        boolean isCheckPermission;
        if (param.containsKey("isCheckPermission")) {
            isCheckPermission = param.getBooleanValue("isCheckPermission");
            if (isCheckPermission) {
                checkPermissions();
            }
        } else {
            checkPermissions();
        }

        // The licence object must hold both url and key; it is registered with the SDK before any
        // other setup.
        if (param.containsKey("licence")) {
            JSONObject licence = param.getJSONObject("licence");
            if (licence.containsKey("url") && licence.containsKey("key")) {
                setLicenceUrl(licence.getString("url"), licence.getString("key"));
            } else {
                callbackParam(callback, "licence的url和key参数为必填");
                return;
            }
        } else {
            callbackParam(callback, "licence参数为必填");
            return;
        }

        boolean isServerAuth = false;
        if (param.containsKey("isServerAuth")) {
            isServerAuth = param.getBooleanValue("isServerAuth");
        }
        // With isServerAuth true, appId is required and is sent with the package name and a module
        // tag to the auth endpoint; the boolean answer becomes mIsAuth directly.
        if (isServerAuth) {
            if (param.containsKey("appId")) {
                String appId = param.getString("appId");
                String packageName = getContext().getPackageName();
                JSONObject postData = new JSONObject();
                postData.put("appId", appId);
                postData.put("packageName", packageName);
                postData.put("module", "vodplayer");
                mIsAuth = RYVodPlayerUtils.getInstance().checkAuth("/app/vodplayer/auth", postData);
            } else {
                callbackParam(callback, "启用isServerAuth设置时appId参数为必填");
                return;
            }
        } else {
            // Reset on every init without server auth, so a later init drops an earlier grant.
            mIsAuth = false;
        }

        mDataModel = RYVodPlayerDataModel.getInstance();

        if (param.containsKey("docPath")) {
            mDocPath = param.getString("docPath");
            // setPath must accept the directory; a false return ends init with a code 110
            // callback.
            if (!mDataModel.setPath(mDocPath)) {
                callbackParam(callback, "初始化docPath目录失败");
                return;
            }
        } else {
            callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }

        // cacheFolderPath is relative to docPath and joined with no separator, so docPath
        // "/x/doc/" with "cache" gives "/x/doc/cache". The folder is created when missing, and a
        // failed mkdirs ends init.
        if (param.containsKey("cacheFolderPath")) {
            String folderPath = param.getString("cacheFolderPath");
            folderPath = mDocPath + folderPath;
            File file = new File(folderPath);
            if (!file.exists() && !file.mkdirs()) {
                callbackParam(callback, "初始化cacheFolderPath目录失败");
                return;
            }
            TXPlayerGlobalSetting.setCacheFolderPath(folderPath);
        }

        // Global SDK setting, applied whether or not mIsAuth is set.
        if (param.containsKey("maxCacheSizeMB")) {
            int maxCacheSize = param.getIntValue("maxCacheSizeMB");
            TXPlayerGlobalSetting.setMaxCacheSize(maxCacheSize);
        }

        // A fresh config on each init; without authorisation every option below is skipped and the
        // player runs with this default config.
        mVodPlayerConfig = new TXVodPlayConfig();
        if (mIsAuth) {
            if (param.containsKey("connectRetryCount")) {
                int connectRetryCount = param.getIntValue("connectRetryCount");
                mVodPlayerConfig.setConnectRetryCount(connectRetryCount);
            }

            if (param.containsKey("connectRetryInterval")) {
                int connectRetryInterval = param.getIntValue("connectRetryInterval");
                mVodPlayerConfig.setConnectRetryInterval(connectRetryInterval);
            }

            if (param.containsKey("timeout")) {
                int timeout = param.getIntValue("timeout");
                mVodPlayerConfig.setTimeout(timeout);
            }

            // Each header value is read as a string, so non-string JSON values arrive in their
            // string form.
            if (param.containsKey("headers")) {
                JSONObject headers = param.getJSONObject("headers");
                Map<String, String> map = new HashMap<>();
                for (String key:headers.keySet()) {
                    map.put(key, headers.getString(key));
                }
                mVodPlayerConfig.setHeaders(map);
            }

            if (param.containsKey("isEnableAccurateSeek")) {
                boolean isEnableAccurateSeek = param.getBooleanValue("isEnableAccurateSeek");
                mVodPlayerConfig.setEnableAccurateSeek(isEnableAccurateSeek);
            }

            if (param.containsKey("isAutoRotate")) {
                boolean isAutoRotate = param.getBooleanValue("isAutoRotate");
                mVodPlayerConfig.setAutoRotate(isAutoRotate);
            }

            if (param.containsKey("isSmoothSwitchBitrate")) {
                boolean isSmoothSwitchBitrate = param.getBooleanValue("isSmoothSwitchBitrate");
                mVodPlayerConfig.setSmoothSwitchBitrate(isSmoothSwitchBitrate);
            }

            if (param.containsKey("progressInterval")) {
                int progressInterval = param.getIntValue("progressInterval");
                mVodPlayerConfig.setProgressInterval(progressInterval);
            }

            if (param.containsKey("cacheMp4ExtName")) {
                String cacheMp4ExtName = param.getString("cacheMp4ExtName");
                mVodPlayerConfig.setCacheMp4ExtName(cacheMp4ExtName);
            }

            if (param.containsKey("maxBufferSize")) {
                int maxBufferSize = param.getIntValue("maxBufferSize");
                mVodPlayerConfig.setMaxBufferSize(maxBufferSize);
            }

            if (param.containsKey("maxPreloadSize")) {
                int maxPreloadSize = param.getIntValue("maxPreloadSize");
                mVodPlayerConfig.setMaxPreloadSize(maxPreloadSize);
            }

            if (param.containsKey("overlayKey")) {
                String overlayKey = param.getString("overlayKey");
                mVodPlayerConfig.setOverlayKey(overlayKey);
            }

            if (param.containsKey("overlayIv")) {
                String overlayIv = param.getString("overlayIv");
                mVodPlayerConfig.setOverlayIv(overlayIv);
            }

            if (param.containsKey("encryptedMp4Level")) {
                int encryptedMp4Level = param.getIntValue("encryptedMp4Level");
                mVodPlayerConfig.setEncryptedMp4Level(encryptedMp4Level);
            }

            if (param.containsKey("isEnableRenderProcess")) {
                boolean isEnableRenderProcess = param.getBooleanValue("isEnableRenderProcess");
                mVodPlayerConfig.setEnableRenderProcess(isEnableRenderProcess);
            }

            if (param.containsKey("preferredResolution")) {
                int preferredResolution = param.getIntValue("preferredResolution");
                mVodPlayerConfig.setPreferredResolution(preferredResolution);
            }

            // The JS media type number is converted by mDataModel.hyMediaType before it reaches
            // the config.
            if (param.containsKey("mediaType")) {
                int type = param.getIntValue("mediaType");
                int mediaType = mDataModel.hyMediaType(type);
                mVodPlayerConfig.setMediaType(mediaType);
            }

            // The JSON object is copied into a plain HashMap, keys and values unchanged.
            if (param.containsKey("extInfoMap")) {
                JSONObject extInfoMap = param.getJSONObject("extInfoMap");
                Map<String, Object> map = new HashMap<>(extInfoMap);
                mVodPlayerConfig.setExtInfo(map);
            }

            if (param.containsKey("preferAudioTrack")) {
                String preferAudioTrack = param.getString("preferAudioTrack");
                mVodPlayerConfig.setPreferredAudioTrack(preferAudioTrack);
            }
        }

        // Reached only after every required parameter passed, so the player exists only after a
        // complete init.
        mVodPlayer = new TXVodPlayer(getContext());

        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void destroy(JSONObject param, UniJSCallback callback){
        // Playback stops and the video view goes with its window or container, and the PIP timer
        // is cancelled before the player it polls is dropped.
        if (mVodPlayer != null) {
            mVodPlayer.stopPlay(true);
        }
        // A parent other than mContainer means the view sits in the floating or PIP window;
        // cancelAll closes all EasyWindow windows, which detaches it.
        if (mVodPlayerView != null && mVodPlayerView.getParent() != mContainer) {
            EasyWindow.cancelAll();
        }
        mContainer.removeView(mVodPlayerView);
        mVodPlayerView = null;
        if (timerProgress != null) {
            timerProgress.cancel();
        }
        mVodPlayer = null;
        mDataModel = null;
        callbackSucc(callback);
    }

    /**
     * A static SDK call that needs neither init nor a player; the key is required and the SDK
     * result is returned as encryptPlayKey.
     */
    @UniJSMethod(uiThread = false)
    public void getEncryptedPlayKey(JSONObject param, UniJSCallback callback){
        if (param.containsKey("key")) {
            String key = param.getString("key");
            String result = TXVodPlayer.getEncryptedPlayKey(key);
            JSONObject ret = new JSONObject();
            ret.put("status", true);
            ret.put("encryptPlayKey", result);
            callback.invoke(ret);
        } else {
            callbackParam(callback, "key参数为必填");
        }
    }

    /**
     * Static SDK query that works before init.
     */
    @UniJSMethod(uiThread = false)
    public void getSDKVersionStr(JSONObject param, UniJSCallback callback){
        String version = TXLiveBase.getSDKVersionStr();
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("version", version);
        callback.invoke(result);
    }

    /**
     * Reads the licence state from the SDK singleton and returns it under the key "license".
     */
    @UniJSMethod(uiThread = false)
    public void getLicenceInfo(JSONObject param, UniJSCallback callback){
        String licence = TXLiveBase.getInstance().getLicenceInfo(getContext());
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("license", licence);
        callback.invoke(result);
    }

    /**
     * Keeps the callback alive for events: the setup reply {status: true} is sent with
     * invokeAndKeepAlive rather than callbackSucc, so the same callback goes on receiving events.
     * A second call replaces both the callback and the listener.
     */
    @UniJSMethod(uiThread = false)
    public void setVodPlayerListener(JSONObject param, UniJSCallback callback){
        mVodPlayerListenCallback = callback;
        boolean isNetStatus = false;
        if (param.containsKey("isNetStatus")) {
            isNetStatus = param.getBooleanValue("isNetStatus");
        }
        mIsNetStatus = isNetStatus;
        mVodPlayerListener =  new ITXVodPlayListener(){
            @Override
            public void onPlayEvent(TXVodPlayer player, int event, Bundle param){
                // Each known event code becomes {eventType: name}, some with extra fields read
                // from the Bundle; any other code is ignored. Every branch checks the callback
                // again because removeVodPlayerListener can clear it while the listener is still
                // attached.
                if (TXLiveConstants.PLAY_EVT_PLAY_BEGIN == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onPlayBegin");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_PLAY_END == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onPlayEnd");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_PLAY_PROGRESS == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        // Playable position, current position and duration come from the event
                        // Bundle in milliseconds, as the key names say, and are passed on
                        // unchanged.
                        int playable = param.getInt("EVT_PLAYABLE_DURATION_MS");
                        int progress = param.getInt("EVT_PLAY_PROGRESS_MS");
                        int duration = param.getInt("EVT_PLAY_DURATION_MS");
                        ret.put("eventType", "onPlayProgress");
                        ret.put("playable", playable);
                        ret.put("progress", progress);
                        ret.put("duration", duration);
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_PLAY_LOADING == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onPlayLoading");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_VOD_LOADING_END == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onVodLoadingEnd");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2019 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onVodPlaySeekComplete");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (6001 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onLoopOnceComplete");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2002 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onHitCache");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2030 == event) {
                    if (mVodPlayerListenCallback != null) {
                        // The SEI payload bytes are decoded as UTF-8 text, so binary payloads
                        // reach JS as decoded characters.
                        int seiType = param.getInt("EVT_KEY_SEI_TYPE");
                        int seiSize = param.getInt("EVT_KEY_SEI_SIZE");
                        byte[] byteSeiData = param.getByteArray("EVT_KEY_SEI_DATA");
                        String seiData = new String(byteSeiData, StandardCharsets.UTF_8);

                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onVideoSei");
                        ret.put("seiType", seiType);
                        ret.put("seiSize", seiSize);
                        ret.put("seiData", seiData);
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2020 == event) {
                    if (mVodPlayerListenCallback != null) {
                        // Reports which track was selected and the error code the SDK gave for it;
                        // the code is passed on and not checked here.
                        int trackIndex = param.getInt("EVT_KEY_SELECT_TRACK_INDEX");
                        int errorCode = param.getInt("EVT_KEY_SELECT_TRACK_ERROR_CODE");

                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onSelectTrackComplete");
                        ret.put("trackIndex", trackIndex);
                        ret.put("errorCode", errorCode);
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_WARNING_VIDEO_DECODE_FAIL == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onWarningVideoDecodeFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_WARNING_AUDIO_DECODE_FAIL == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onWarningAudioDecodeFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_WARNING_RECONNECT == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onWarningReconnect");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_WARNING_HW_ACCELERATION_FAIL == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onWarningHwAccelerationFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_VOD_PLAY_PREPARED == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onVodPlayPrepared");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onRcvFirstIFrame");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2031 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onHEVCDowngradePlayback");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (2017 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onFistVideoPacket");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_CHANGE_RESOLUTION == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onChangeResolution");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_CHANGE_ROATION == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onChangeRotation");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_EVT_GET_PLAYINFO_SUCC == event) {
                    if (mVodPlayerListenCallback != null) {
                        // The play info arrives as strings; EVT_PLAY_NAME is reported under
                        // keyWaterMarkText and the duration stays a string.
                        String coverUrl = param.getString("EVT_PLAY_COVER_URL");
                        String url = param.getString("EVT_PLAY_URL");
                        String duration = param.getString("EVT_PLAY_DURATION");
                        String keyWaterMarkText = param.getString("EVT_PLAY_NAME");

                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onGetPlayInfoSucc");
                        ret.put("coverUrl", coverUrl);
                        ret.put("url", url);
                        ret.put("duration", duration);
                        ret.put("keyWaterMarkText", keyWaterMarkText);
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_ERR_NET_DISCONNECT == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrNetDisconnect");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (TXLiveConstants.PLAY_ERR_HLS_KEY == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrHlsKey");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6004 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrSystemPlayFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6006 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrDecodeVideoFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6007 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrDecodeAudioFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6008 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrDecodeSubtitleFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6009 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrRenderFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-6010 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrProcessVideoFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                } else if (-2306 == event) {
                    if (mVodPlayerListenCallback != null) {
                        JSONObject ret = new JSONObject();
                        ret.put("eventType", "onErrGetPlayInfoFail");
                        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                    }
                }
            }
            @Override
            public void onNetStatus(TXVodPlayer player, Bundle param){
                // Statistics flow only while a callback exists and isNetStatus was true at the
                // last setVodPlayerListener call.
                if (mVodPlayerListenCallback == null || !mIsNetStatus) {
                    return;
                }
                float CPU_USAGE = param.getFloat("CPU_USAGE");
                int VIDEO_WIDTH = param.getInt("VIDEO_WIDTH");
                int VIDEO_HEIGHT = param.getInt("VIDEO_HEIGHT");
                int NET_SPEED = param.getInt("NET_SPEED");
                int VIDEO_FPS = param.getInt("VIDEO_FPS");
                int VIDEO_BITRATE = param.getInt("VIDEO_BITRATE");
                int AUDIO_BITRATE = param.getInt("AUDIO_BITRATE");
                int VIDEO_CACHE = param.getInt("VIDEO_CACHE");
                String SERVER_IP = param.getString("SERVER_IP");

                JSONObject ret = new JSONObject();
                ret.put("cpuUsage", CPU_USAGE);
                ret.put("videoWidth", VIDEO_WIDTH);
                ret.put("videoHeight", VIDEO_HEIGHT);
                ret.put("speed", NET_SPEED);
                // Key names are fixed for the JS side: the frame rate goes out as "videFps" and
                // VIDEO_CACHE as "jitterBuffer".
                ret.put("videFps", VIDEO_FPS);
                ret.put("videoBitrate", VIDEO_BITRATE);
                ret.put("audioBitrate", AUDIO_BITRATE);
                ret.put("jitterBuffer", VIDEO_CACHE);
                ret.put("serverIp", SERVER_IP);
                mVodPlayerListenCallback.invokeAndKeepAlive(ret);
            }
        };
        // Attached before the reply, so events may start at once; needs a player from init.
        mVodPlayer.setVodListener(mVodPlayerListener);

        JSONObject ret = new JSONObject();
        ret.put("status", true);
        mVodPlayerListenCallback.invokeAndKeepAlive(ret);
    }

    /**
     * Clears the callback first, so the per-branch null checks stop forwarding, then detaches the
     * listener from the player.
     */
    @UniJSMethod(uiThread = false)
    public void removeVodPlayerListener(JSONObject param, UniJSCallback callback){
        if (mVodPlayerListenCallback != null) {
            mVodPlayerListenCallback = null;
        }
        mVodPlayer.setVodListener(null);
        mVodPlayerListener = null;
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setIsAutoPlay(JSONObject param, UniJSCallback callback){
        // An absent key means false, so calling without it turns autoplay off.
        boolean isAutoPlay = false;
        if (param.containsKey("isAutoPlay")) {
            isAutoPlay = param.getBooleanValue("isAutoPlay");
        }
        mVodPlayer.setAutoPlay(isAutoPlay);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setToken(JSONObject param, UniJSCallback callback){
        // An absent token passes null to the player.
        String token = null;
        if (param.containsKey("token")) {
            token = param.getString("token");
        }
        mVodPlayer.setToken(token);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setIsLoop(JSONObject param, UniJSCallback callback){
        // An absent key turns looping off.
        boolean isLoop = false;
        if (param.containsKey("isLoop")) {
            isLoop = param.getBooleanValue("isLoop");
        }
        mVodPlayer.setLoop(isLoop);
        callbackSucc(callback);
    }

    /**
     * Reads the current loop setting back from the player.
     */
    @UniJSMethod(uiThread = false)
    public void getIsLoop(JSONObject param, UniJSCallback callback){
        boolean isLoop = mVodPlayer.isLoop();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("isLoop", isLoop);
        callback.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void setIsEnableHWAcceleration(JSONObject param, UniJSCallback callback){
        // An absent key turns hardware decoding off.
        boolean enable = false;
        if (param.containsKey("enable")) {
            enable = param.getBooleanValue("enable");
        }
        mVodPlayer.enableHardwareDecode(enable);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void setAudioNormalization(JSONObject param, UniJSCallback callback){
        // The value is required; the float goes to the player as given, with no range check here.
        if (param.containsKey("value")) {
            float value = param.getFloatValue("value");
            mVodPlayer.setAudioNormalization(value);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "value参数为必填");
        }
    }

    /**
     * Needs both rect and url. Each call creates and adds a new video view in mContainer, applies
     * the init config, attaches the view and subtitle view, then starts. A zero return is success;
     * other codes go back as the failure code.
     */
    @UniJSMethod(uiThread = true)
    public void startVodPlay(JSONObject param, UniJSCallback callback){
        if (param.containsKey("rect") && param.containsKey("url")){
            String url = param.getString("url");
            JSONObject rect = param.getJSONObject("rect");
            // Each rect value goes through dipToPix, which multiplies by densityDpi / 160. At 480
            // dpi, w = 100 becomes 300.
            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);
            mVodPlayerView = new TXCloudVideoView(getContext());

            mContainer.addView(mVodPlayerView, layoutParams);

            // Applied before starting so the options built in init take effect for this play.
            mVodPlayer.setConfig(mVodPlayerConfig);
            mVodPlayer.setPlayerView(mVodPlayerView);
            mVodPlayer.setSubtitleView(mSubtitleView);
            int res = mVodPlayer.startVodPlay(url);
            if (res == 0) {
                callbackSucc(callback);
            } else {
                // The message depends on the code: -5 gives a licence message, -1 a generic play
                // failure, and any other non-zero code, say -2, arrives with msg null.
                callbackFail(callback, res, res == -5 ? "licence 不合法，播放失败" : res == -1 ? "播放失败" : null);
            }
        } else {
            callbackParam(callback, "rect和url参数为必填");
        }
    }

    /**
     * Requires authorisation and an authParams object holding appId, fileId and sign, and plays by
     * file id instead of a URL. Unlike startVodPlay it does not attach the subtitle view.
     */
    @UniJSMethod(uiThread = true)
    public void startPlayWithParams(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "startPlayWithParams: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        if (param.containsKey("rect") && param.containsKey("authParams")){
            JSONObject rect = param.getJSONObject("rect");
            JSONObject authParams = param.getJSONObject("authParams");
            if (authParams.containsKey("appId") && authParams.containsKey("fileId") && authParams.containsKey("sign")) {
                int x = dipToPix(rect.getIntValue("x"));
                int y = dipToPix(rect.getIntValue("y"));
                int w = dipToPix(rect.getIntValue("w"));
                int h = dipToPix(rect.getIntValue("h"));
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
                layoutParams.setMargins(x, y, 0, 0);
                mVodPlayerView = new TXCloudVideoView(getContext());

                mContainer.addView(mVodPlayerView, layoutParams);

                mVodPlayer.setConfig(mVodPlayerConfig);
                mVodPlayer.setPlayerView(mVodPlayerView);

                // appId is read as an int for TXPlayInfoParams; fileId and sign stay strings.
                int appId = authParams.getIntValue("appId");
                String fileId = authParams.getString("fileId");
                String sign = authParams.getString("sign");

                TXPlayInfoParams playInfoParams = new TXPlayInfoParams(appId, fileId, sign);

                mVodPlayer.startVodPlay(playInfoParams);
                callbackSucc(callback);
            } else {
                callbackParam(callback, "authParams: appId、fileId和sign参数为必填");
            }
        } else {
            callbackParam(callback, "rect和authParams参数为必填");
        }
    }

    /**
     * Requires authorisation and a video view from a start call. A given rect replaces the view's
     * size and margins with new pixel values; isFront true raises the view above its siblings and
     * redraws the container.
     */
    @UniJSMethod(uiThread = true)
    public void updatePlayerView(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "updatePlayerView: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }

        if (param.containsKey("rect")){
            JSONObject rect = param.getJSONObject("rect");
            int x = dipToPix(rect.getIntValue("x"));
            int y = dipToPix(rect.getIntValue("y"));
            int w = dipToPix(rect.getIntValue("w"));
            int h = dipToPix(rect.getIntValue("h"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
            layoutParams.setMargins(x, y, 0, 0);
            mVodPlayerView.setLayoutParams(layoutParams);
        }

        boolean isFront = false;
        if (param.containsKey("isFront")) {
            isFront = param.getBooleanValue("isFront");
        }

        if (isFront) {
            mVodPlayerView.bringToFront();
            mContainer.requestLayout();
            mContainer.invalidate();
        }

        callbackSucc(callback);
    }

    /**
     * isClear defaults to false. The view is removed and dropped whatever the player returns, so
     * the next start call builds a fresh one; a non-zero result is reported with that code.
     */
    @UniJSMethod(uiThread = true)
    public void stopPlay(JSONObject param, UniJSCallback callback){
        boolean isClear = false;
        if (param.containsKey("isClear")) {
            isClear = param.getBooleanValue("isClear");
        }
        int res = mVodPlayer.stopPlay(isClear);
        mContainer.removeView(mVodPlayerView);
        mVodPlayerView = null;
        if (res == 0) {
            callbackSucc(callback);
        } else {
            callbackFail(callback, res, "停止播放失败");
        }
    }

    /**
     * Live query of the player state; needs a player from init.
     */
    @UniJSMethod(uiThread = false)
    public void getIsPlaying(JSONObject param, UniJSCallback callback){
        boolean isPlaying = mVodPlayer.isPlaying();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("isPlaying", isPlaying);
        callback.invoke(ret);
    }

    /**
     * Pause and resume report success without checking any player state.
     */
    @UniJSMethod(uiThread = false)
    public void pause(JSONObject param, UniJSCallback callback){
        mVodPlayer.pause();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void resume(JSONObject param, UniJSCallback callback){
        mVodPlayer.resume();
        callbackSucc(callback);
    }

    /**
     * The value is required and passed to the player as a float.
     */
    @UniJSMethod(uiThread = false)
    public void seek(JSONObject param, UniJSCallback callback){
        if (param.containsKey("value")) {
            float value = param.getFloatValue("value");
            mVodPlayer.seek(value);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "value参数为必填");
        }
    }

    /**
     * Time, duration and buffered duration are all reported as floats as the player returns them.
     */
    @UniJSMethod(uiThread = false)
    public void getCurrentPlaybackTime(JSONObject param, UniJSCallback callback){
        float time = mVodPlayer.getCurrentPlaybackTime();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("time", time);
        callback.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void getDuration(JSONObject param, UniJSCallback callback){
        float duration = mVodPlayer.getDuration();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("duration", duration);
        callback.invoke(ret);
    }

    /**
     * Uses the buffered duration but reports it under the key "duration".
     */
    @UniJSMethod(uiThread = false)
    public void getPlayableDuration(JSONObject param, UniJSCallback callback){
        float duration = mVodPlayer.getBufferDuration();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("duration", duration);
        callback.invoke(ret);
    }

    /**
     * Width and height are read from the player, not from the view.
     */
    @UniJSMethod(uiThread = false)
    public void getWidth(JSONObject param, UniJSCallback callback){
        int width = mVodPlayer.getWidth();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("width", width);
        callback.invoke(ret);
    }

    @UniJSMethod(uiThread = false)
    public void getHeight(JSONObject param, UniJSCallback callback){
        int height = mVodPlayer.getHeight();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("height", height);
        callback.invoke(ret);
    }

    /**
     * The time is required and is given to the player for the next start.
     */
    @UniJSMethod(uiThread = false)
    public void setStartTime(JSONObject param, UniJSCallback callback){
        if (param.containsKey("time")) {
            float time = param.getFloatValue("time");
            mVodPlayer.setStartTime(time);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "time参数为必填");
        }
    }

    /**
     * Asynchronous: the callback fires from onSnapshot after the player delivers a bitmap. The
     * image is saved through mDataModel under a random UUID .png name and its path is returned.
     */
    @UniJSMethod(uiThread = true)
    public void snapshot(JSONObject param, UniJSCallback callback){
        mVodPlayer.snapshot(new TXLivePlayer.ITXSnapshotListener() {
            @Override
            public void onSnapshot(Bitmap bitmap) {
                String filePath = "tencent/vodPlayer/snapshot/"+UUID.randomUUID().toString()+".png";
                String path = mDataModel.jsImage(bitmap, filePath);
                JSONObject ret = new JSONObject();
                ret.put("status", true);
                ret.put("path", path);
                callback.invoke(ret);
            }
        });
    }

    /**
     * An absent key turns mirroring off.
     */
    @UniJSMethod(uiThread = true)
    public void setMirror(JSONObject param, UniJSCallback callback){
        boolean isMirror = false;
        if (param.containsKey("isMirror")) {
            isMirror = param.getBooleanValue("isMirror");
        }
        mVodPlayer.setMirror(isMirror);
        callbackSucc(callback);
    }

    /**
     * Rate is required; the float goes to the player unchecked.
     */
    @UniJSMethod(uiThread = false)
    public void setRate(JSONObject param, UniJSCallback callback){
        if (param.containsKey("rate")) {
            float rate = param.getFloatValue("rate");
            mVodPlayer.setRate(rate);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "rate参数为必填");
        }
    }

    /**
     * The index is required; its range is left to the player.
     */
    @UniJSMethod(uiThread = false)
    public void setBitrateIndex(JSONObject param, UniJSCallback callback){
        if (param.containsKey("index")) {
            int index = param.getIntValue("index");
            mVodPlayer.setBitrateIndex(index);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "index参数为必填");
        }
    }

    @UniJSMethod(uiThread = false)
    public void getBitrateIndex(JSONObject param, UniJSCallback callback){
        int index = mVodPlayer.getBitrateIndex();
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("index", index);
        callback.invoke(ret);
    }

    /**
     * The SDK bitrate list is converted to a JSONArray by mDataModel.jsBitrateItemList.
     */
    @UniJSMethod(uiThread = false)
    public void getSupportedBitrates(JSONObject param, UniJSCallback callback){
        ArrayList<TXBitrateItem> list = mVodPlayer.getSupportedBitrates();
        JSONArray bitrateList = mDataModel.jsBitrateItemList(list);
        JSONObject ret = new JSONObject();
        ret.put("status", true);
        ret.put("bitrateList", bitrateList);
        callback.invoke(ret);
    }

    /**
     * The JS mode number is mapped by mDataModel.hyRenderMode before it reaches the player.
     */
    @UniJSMethod(uiThread = true)
    public void setRenderMode(JSONObject param, UniJSCallback callback){
        if (param.containsKey("mode")) {
            int jsmode = param.getIntValue("mode");
            int mode = mDataModel.hyRenderMode(jsmode);
            mVodPlayer.setRenderMode(mode);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "mode参数为必填");
        }
    }

    /**
     * The JS rotation number is mapped by mDataModel.hyRenderRotation before it reaches the
     * player.
     */
    @UniJSMethod(uiThread = true)
    public void setRenderRotation(JSONObject param, UniJSCallback callback){
        if (param.containsKey("rotation")) {
            int jsrotation = param.getIntValue("rotation");
            int rotation = mDataModel.hyRenderRotation(jsrotation);
            mVodPlayer.setRenderRotation(rotation);
            callbackSucc(callback);
        } else {
            callbackParam(callback, "rotation参数为必填");
        }
    }

    /**
     * An absent key unmutes.
     */
    @UniJSMethod(uiThread = false)
    public void setMute(JSONObject param, UniJSCallback callback){
        boolean isMute = false;
        if (param.containsKey("isMute")) {
            isMute = param.getBooleanValue("isMute");
        }
        mVodPlayer.setMute(isMute);
        callbackSucc(callback);
    }

    /**
     * Defaults to 100 when no volume is given.
     */
    @UniJSMethod(uiThread = false)
    public void setAudioPlayoutVolume(JSONObject param, UniJSCallback callback){
        int volume = 100;
        if (param.containsKey("volume")) {
            volume = param.getIntValue("volume");
        }
        mVodPlayer.setAudioPlayoutVolume(volume);
        callbackSucc(callback);
    }

    /**
     * Requires authorisation; hands the static sVodTrtcCloud object to the player.
     */
    @UniJSMethod(uiThread = false)
    public void attachTRTC(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "attachTrtc: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.attachTRTC(sVodTrtcCloud);
        callbackSucc(callback);
    }

    /**
     * Requires authorisation; detaches from the object given to attachTRTC.
     */
    @UniJSMethod(uiThread = false)
    public void detachTRTC(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "detachTRTC: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.detachTRTC();
        callbackSucc(callback);
    }

    /**
     * The four publish methods share one pattern: an auth check, then a direct player call and a
     * success reply.
     */
    @UniJSMethod(uiThread = false)
    public void publishVideo(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "publishVideo: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.publishVideo();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void publishAudio(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "publishAudio: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.publishAudio();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void unpublishVideo(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "unpublishVideo: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.unpublishVideo();
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = false)
    public void unpublishAudio(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "unpublishAudio: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        mVodPlayer.unpublishAudio();
        callbackSucc(callback);
    }

    /**
     * Requires authorisation, a rect and an existing video view. The view is moved out of
     * mContainer into a new floating layout shown as a draggable window at the pixel rect; a tap
     * on it fires the component event onFloatingTap rather than a listener callback.
     */
    @UniJSMethod(uiThread = true)
    public void showFloatingWindow(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "showFloatingWindow: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        if (!param.containsKey("rect")) {
            callbackParam(callback, "rect参数为必填");
            return;
        }

        JSONObject rect = param.getJSONObject("rect");
        int x = dipToPix(rect.getIntValue("x"));
        int y = dipToPix(rect.getIntValue("y"));
        int w = dipToPix(rect.getIntValue("w"));
        int h = dipToPix(rect.getIntValue("h"));

        View view = View.inflate(getContext(), R.layout.vod_player_floating_window, null);
        mVodPlayerFloatingWindowContainer = view.findViewById(R.id.container);

        // Removed first because an Android view can have only one parent; adding it while still
        // inside mContainer would throw.
        mContainer.removeView(mVodPlayerView);
        mVodPlayerFloatingWindowContainer.addView(mVodPlayerView);

        // This window is tied to the Activity, while the PIP window is tied to the Application.
        EasyWindow.with((Activity) getContext()).setContentView(view)
                .setWidth(w)
                .setHeight(h)
                .setGravity(Gravity.TOP | Gravity.LEFT)
                .setXOffset(x)
                .setYOffset(y)
                .setOnClickListener(R.id.container, new EasyWindow.OnClickListener<View>() {
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        HashMap<String, Object> ret = new HashMap<>();
                        fireEvent("onFloatingTap", ret);
                    }
                })
                .setDraggable()
                .show();

        callbackSucc(callback);
    }

    /**
     * Requires authorisation and a prior showFloatingWindow. It puts the view back into
     * mContainer, then cancelAll closes every EasyWindow, the PIP window included.
     */
    @UniJSMethod(uiThread = true)
    public void hideFloatingWindow(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "hideFloatingWindow: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }

        mVodPlayerFloatingWindowContainer.removeView(mVodPlayerView);
        mContainer.addView(mVodPlayerView);

        EasyWindow.cancelAll();
        callbackSucc(callback);
    }

    /**
     * Requires authorisation and a video view. It announces onPIPWillStart, saves the view's
     * params, sizes the view, moves it into a new PIP layout with controls, starts the progress
     * timer and shows a draggable window at Application scope. Each exit path reverses the move
     * and restores the saved params.
     */
    @UniJSMethod(uiThread = true)
    public void startPictureInPicture(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "startPictureInPicture: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }

        if (mVodPlayerListenCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("eventType", "onPIPWillStart");
            mVodPlayerListenCallback.invokeAndKeepAlive(ret);
        }

        // Saved before the resize below so the close, switch and stop paths can restore the
        // original place and size.
        mOldVodPlayerParams = mVodPlayerView.getLayoutParams();

        // Screen size comes from the application context and is used only for the default rect
        // values.
        Context context = getContext().getApplicationContext();
        int screenWidth = RYVodPlayerUtils.getScreenWidth(context);
        int screenHeight = RYVodPlayerUtils.getScreenHeight(context);

        // -1 marks "not given"; each field falls back on its own, so a rect with only w set keeps
        // the default x, y and h.
        int rectX = -1;
        int rectY = -1;
        int rectW = -1;
        int rectH = -1;

        if (param.containsKey("rect")) {
            JSONObject rect = param.getJSONObject("rect");
            rectX = rect.getIntValue("x");
            rectY = rect.getIntValue("y");
            rectW = rect.getIntValue("w");
            rectH = rect.getIntValue("h");
        }

        // Defaults are fractions of the screen, and the height is derived from the width (0.45 /
        // 0.8 gives 9:16). On a 1080x2400 screen: x = 215, y = 479, w = 864, h = 486. Given values
        // go through dipToPix instead.
        int x = rectX > -1 ? dipToPix(rectX) : (int) (screenWidth * 0.2) - 1;
        int y = rectY > -1 ? dipToPix(rectY) : (int) (screenHeight * 0.2) - 1;
        int w = rectW > -1 ? dipToPix(rectW) : (int) (screenWidth * 0.8);
        int h = rectH > -1 ? dipToPix(rectH) : (int) (screenWidth * 0.45);

        // No margins here: inside the PIP window the position comes from the window offsets, not
        // the view's params.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        mVodPlayerView.setLayoutParams(layoutParams);

        View view = View.inflate(getContext(), R.layout.vod_player_pip_window, null);
        mVodPlayerPIPWindowContainer = view.findViewById(R.id.container);
        mIsPipButton = true;

        // The view leaves mContainer before joining the PIP container, since it can have only one
        // parent.
        mContainer.removeView(mVodPlayerView);
        mVodPlayerPIPWindowContainer.addView(mVodPlayerView);

        // Each bringToFront puts that child on top, so the controls and progress bar are drawn
        // over the video view added just before.
        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_close_icon).bringToFront();
        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_switch_icon).bringToFront();
        mVodPlayerPIPWindowContainer.findViewById(R.id.control_bar).bringToFront();
        progressBar = mVodPlayerPIPWindowContainer.findViewById(R.id.progressBar);
        progressBar.bringToFront();
        // Starting percent is time * 100 / duration: 30 of 120 gives 25. A zero duration gives
        // Infinity or NaN in float, cast to Integer.MAX_VALUE or 0, and setProgress clamps to the
        // bar's range.
        float currentTime = mVodPlayer.getCurrentPlaybackTime();
        float duration = mVodPlayer.getDuration();
        int cProgress = (int) (currentTime * 100/duration);
        progressBar.setProgress(cProgress);

        // Cancelling the previous timer keeps a single task polling the player across repeated
        // starts.
        if (timerProgress != null) {
            timerProgress.cancel();
        }
        timerProgress = new Timer();
        // Runs every 1000 ms on the Timer's own thread, starting at once. It raises the bar by the
        // gap to the new percent: old 25 and time 36 of 120 gives 30, an increment of 5. The
        // duration captured at PIP start is reused each tick.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                int oldProgress = progressBar.getProgress();
                // A full bar stops the updates while the timer keeps running; the play and pause
                // buttons reset it to 0 so updates resume.
                if (oldProgress >= 100) {
                    return;
                }
                float currentTime = mVodPlayer.getCurrentPlaybackTime();
                int nProgress = (int) (currentTime * 100/duration) - oldProgress;
                progressBar.incrementProgressBy(nProgress);
            }
        };
        timerProgress.schedule(task, 0, 1000);

        mVodPlayerPIPWindowContainer.requestLayout();
        mVodPlayerPIPWindowContainer.invalidate();

        // Captured here for the switch button, which starts the launch intent from this Activity.
        Activity activity = (Activity) getContext();
        // Built on the Application so the window is not bound to this Activity; all button
        // handlers share mVodPlayerPIPWindowContainer and timerProgress.
        EasyWindow.with((Application) getContext().getApplicationContext())
                .setContentView(view)
                .setWidth(w)
                .setHeight(h)
                .setXOffset(x)
                .setYOffset(y)
                .setGravity(Gravity.TOP | Gravity.LEFT)
                .setOnClickListener(R.id.btn_close_icon, new EasyWindow.OnClickListener<View>() {
                    // Close announces onPIPWillStop, returns the view to mContainer, pauses
                    // playback and shows the play icon. It then restores the saved params, closes
                    // all EasyWindows and stops the timer.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        if (mVodPlayerListenCallback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("eventType", "onPIPWillStop");
                            mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                        }
                        mVodPlayerPIPWindowContainer.removeView(mVodPlayerView);
                        mContainer.addView(mVodPlayerView);
                        mVodPlayer.pause();
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.GONE);
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.VISIBLE);
                        mVodPlayerView.setLayoutParams(mOldVodPlayerParams);
                        EasyWindow.cancelAll();
                        timerProgress.cancel();
                    }
                })
                .setOnClickListener(R.id.btn_switch_icon, new EasyWindow.OnClickListener<View>() {
                    // Switch returns the view like close but keeps playing, then starts the app's
                    // launch intent to bring it to the foreground; with no launch intent only the
                    // view is returned.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        if (mVodPlayerListenCallback != null) {
                            JSONObject ret = new JSONObject();
                            ret.put("eventType", "onPIPWillStop");
                            mVodPlayerListenCallback.invokeAndKeepAlive(ret);
                        }
                        mVodPlayerPIPWindowContainer.removeView(mVodPlayerView);
                        mContainer.addView(mVodPlayerView);
                        mVodPlayerView.setLayoutParams(mOldVodPlayerParams);
                        String packageName = getContext().getPackageName();
                        Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (intent != null) {
                            activity.startActivity(intent);
                        }
                        EasyWindow.cancelAll();
                        timerProgress.cancel();
                    }
                })
                .setOnClickListener(R.id.btn_pause_icon, new EasyWindow.OnClickListener<View>() {
                    // Pausing at a full bar resets it to 0 so the next play starts the count from
                    // empty.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        mVodPlayer.pause();
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.GONE);
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.VISIBLE);
                        int cProgress = progressBar.getProgress();
                        if (cProgress == 100) {
                            progressBar.setProgress(0);
                        }
                    }
                })
                .setOnClickListener(R.id.btn_play_icon, new EasyWindow.OnClickListener<View>() {
                    // Resuming at or past 100 resets the bar, which lets the timer task update it
                    // again.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        mVodPlayer.resume();
                        int cProgress = progressBar.getProgress();
                        if (cProgress >= 100) {
                            progressBar.setProgress(0);
                        }
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.VISIBLE);
                        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.GONE);
                    }
                })
                .setOnClickListener(R.id.btn_kuaitui_icon, new EasyWindow.OnClickListener<View>() {
                    // Steps back 10 and stops at 0: a time of 7 seeks to 0, a time of 25 to 15.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        float currentTime = mVodPlayer.getCurrentPlaybackTime();
                        float nextTime = currentTime < 10 ? 0 : currentTime-10;
                        mVodPlayer.seek(nextTime);
                    }
                })
                .setOnClickListener(R.id.btn_kuaijin_icon, new EasyWindow.OnClickListener<View>() {
                    // Steps forward 10 and stops at the duration: time 115 of 120 gives 125, so it
                    // seeks to 120 and switches to the play icon.
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        float currentTime = mVodPlayer.getCurrentPlaybackTime()+10;
                        float duration = mVodPlayer.getDuration();
                        float nextTime = currentTime > duration ? duration : currentTime;
                        if (currentTime > duration) {
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.VISIBLE);
                        }
                        mVodPlayer.seek(nextTime);
                    }
                })
                .setOnClickListener(R.id.container, new EasyWindow.OnClickListener<View>() {
                    @Override
                    public void onClick(EasyWindow<?> easyWindow, View view) {
                        if (mIsPipButton) {
                            mIsPipButton = false;
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_close_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_switch_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_kuaitui_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_kuaijin_icon).setVisibility(View.GONE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        } else {
                            mIsPipButton = true;
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_close_icon).setVisibility(View.VISIBLE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_switch_icon).setVisibility(View.VISIBLE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_kuaitui_icon).setVisibility(View.VISIBLE);
                            if (mVodPlayer.isPlaying()) {
                                mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.VISIBLE);
                            } else {
                                mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.VISIBLE);
                            }
                            mVodPlayerPIPWindowContainer.findViewById(R.id.btn_kuaijin_icon).setVisibility(View.VISIBLE);
                            mVodPlayerPIPWindowContainer.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setDraggable()
                .show();
        callbackSucc(callback);
    }

    /**
     * Requires authorisation and an active PIP. It mirrors the close button without pausing: it
     * announces onPIPWillStop, returns the view, restores its params, cancels the timer and closes
     * every EasyWindow.
     */
    @UniJSMethod(uiThread = true)
    public void stopPictureInPicture(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "stopPictureInPicture: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }

        if (mVodPlayerListenCallback != null) {
            JSONObject ret = new JSONObject();
            ret.put("eventType", "onPIPWillStop");
            mVodPlayerListenCallback.invokeAndKeepAlive(ret);
        }

        mVodPlayerPIPWindowContainer.removeView(mVodPlayerView);
        mContainer.addView(mVodPlayerView);

        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_pause_icon).setVisibility(View.GONE);
        mVodPlayerPIPWindowContainer.findViewById(R.id.btn_play_icon).setVisibility(View.VISIBLE);

        mVodPlayerView.setLayoutParams(mOldVodPlayerParams);

        timerProgress.cancel();
        EasyWindow.cancelAll();
        callbackSucc(callback);
    }

    /**
     * Sets the keep-screen-on flag on the Activity's window; turnOffScreen clears the same flag.
     */
    @UniJSMethod(uiThread = true)
    public void turnOnScreen(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "turnOnScreen: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        callbackSucc(callback);
    }

    @UniJSMethod(uiThread = true)
    public void turnOffScreen(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "turnOffScreen: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        callbackSucc(callback);
    }

    /**
     * Reads the system brightness setting, 0 to 255, and scales it to 0..1: 128 gives about 0.502.
     * A missing setting replies with code 911 and the exception message.
     */
    @UniJSMethod(uiThread = false)
    public void getBrightness(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "getBrightness: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }
        ContentResolver contentResolver = getContext().getContentResolver();
        float value = 1.0f;
        try {
            value = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
            value = value / 255.0f;
            if (value == -1) {
                value = 1.0f; // 系统亮度
            }
        } catch (Settings.SettingNotFoundException e) {
            callbackFail(callback, e.getLocalizedMessage());
            return;
        }
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("value", value);
        callback.invoke(result);
    }

    /**
     * Sets a brightness for this Activity window only, leaving the system setting unchanged. The
     * value is clamped to 0.01..1, so 1.5 becomes 1 and 0 or any negative value becomes 0.01.
     */
    @UniJSMethod(uiThread = true)
    public void setBrightness(JSONObject param, UniJSCallback callback){
        if (!mIsAuth) {
            String errorMsg = "setBrightness: 请先注册sdktoken, 创建应用并授权，开通该功能";
            callbackParam(callback, errorMsg);
            return;
        }

        if (!param.containsKey("value")) {
            callbackParam(callback, "value参数为必填");
            return;
        }

        float value = param.getFloatValue("value");

        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributesParams = window.getAttributes();
        attributesParams.screenBrightness = value;
        if (attributesParams.screenBrightness > 1) {
            attributesParams.screenBrightness = 1f;
        }
        if (attributesParams.screenBrightness <= 0.01f) {
            attributesParams.screenBrightness = 0.01f;
        }
        window.setAttributes(attributesParams);
        callbackSucc(callback);
    }

    /**
     * Requests read and write storage permission, but only those not yet granted, with request
     * code 100. The request is asynchronous, so init goes on without waiting for the answer.
     */
    private void checkPermissions() {
        // permission check
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissions.isEmpty()) {
            Activity activity = (Activity) getContext();
            String[] permissionsStrings = permissions.toArray(new String[0]);
            ActivityCompat.requestPermissions(activity, permissionsStrings, 100);
        }
    }

    /**
     * Registers the licence URL and key with the SDK singleton for this application context.
     */
    private void setLicenceUrl(String url, String key){
        TXLiveBase.getInstance().setLicence(getContext(), url, key);
    }

    /**
     * Reads the display metrics on every call and scales by densityDpi / 160, dropping the
     * fraction: at 420 dpi the factor is 2.625, so 10 becomes 26.
     */
    public int dipToPix(int dip) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);
        int dpi = metrics.densityDpi;
        float density = (float) dpi / DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dip * density);
    }

    /**
     * Error reply shape {code, msg} sent with invoke, which ends the callback; the two-argument
     * form uses code 110 for parameter errors.
     */
    private void callbackParam(UniJSCallback callback, int code, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    private void callbackParam(UniJSCallback callback, String msg) {
        callbackParam(callback, 110, msg);
    }

    /**
     * Success reply {status}; only with keepAlive set can the callback be invoked again.
     */
    private void callbackSucc(UniJSCallback callback, boolean status, boolean keepAlive) {
        JSONObject ret = new JSONObject();
        ret.put("status", status);
        if (keepAlive) {
            callback.invokeAndKeepAlive(ret);
        } else {
            callback.invoke(ret);
        }
    }

    private void callbackSucc(UniJSCallback callback, boolean status) {
        callbackSucc(callback, status, false);
    }

    private void callbackSucc(UniJSCallback callback) {
        callbackSucc(callback, true, false);
    }

    /**
     * Same reply shape as callbackParam; the two-argument form uses code 911, and startVodPlay and
     * stopPlay pass the SDK's own code.
     */
    private void callbackFail(UniJSCallback callback, int code, String msg) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        callback.invoke(ret);
    }

    private void callbackFail(UniJSCallback callback, String msg) {
        callbackFail(callback, 911, msg);
    }
}
