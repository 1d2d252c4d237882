/*
 * Exposes the player SDK's video preload manager to uni-app JavaScript as a module. init validates
 * the options, sets the licence and optionally runs a server check that decides mIsAuth. It then
 * prepares the doc and cache folders and obtains the TXVodPreloadManager instance. Every later
 * method first checks mIsAuth and answers with a code-110 message when it is false.
 * setPreloadManagerListener must run before a preload starts, because the listener it builds is
 * handed to each start call and relays onStart, onComplete and onError through one kept-alive JS
 * callback. Replies are JSON objects: status for success, code plus msg for errors.
 */
package com.garviren.tencentvodplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXLiveBase;
import com.tencent.rtmp.TXPlayInfoParams;
import com.tencent.rtmp.TXPlayerGlobalSetting;
import com.tencent.rtmp.downloader.ITXVodFilePreloadListener;
import com.tencent.rtmp.downloader.TXVodPreloadManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频资源管理类,当然,并不是真正意义上的下载
 */
public class RYVodPreloadManager extends UniModule {

    // 初始化状态
    private boolean mIsAuth;
    // hy数据格式化
    private RYVodPreloadManagerDataModel mDataModel;

    // doc路径
    private String mDocPath;

    // 视频资源管理类实例
    private TXVodPreloadManager mPreloadManager;
    // 预加载任务状态监听器
    private ITXVodFilePreloadListener mPreloadManagerListener;
    // 监听回调
    private UniJSCallback mPreloadManagerListenCallback;

    /**
     * 初始化
     *
     * @param params
     *      @key cacheFolderPath String 缓存目录, 完整地址=docPath+cacheFolderPath(最后带/)
     *      @key maxCacheSizeMB Integer 缓存最大容量 { 单位为兆 } 0 不进行缓存控制
     *      @key isCheckPermission Boolean 控制存储读写权限验证 { 默认true }
     *      @key licence JSON 播放器SDK licence 【必填】
     *          @key url String 播放器SDK licence地址 【必填】
     *          @key key String 播放器SDK licence授权秘钥 【必填】
     *      @key isServerAuth Boolean 控制校验服务端授权 { 默认 false }
     *      @key appId String 创建的应用{appid} 【启用isServerAuth时必填, 其余不必填】
     *      @key docPath String - 必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject params, final UniJSCallback callback) {
        // 权限默认检测
        if (params.containsKey("isCheckPermission")) {
            // An explicit false skips the check entirely. A present true or an absent key both
            // lead to checkPermissions.
            if (params.getBooleanValue("isCheckPermission")) {
                // 设置为true时检测
                this.checkPermissions();
            }
        } else {
            // 未设置则视为需要检测
            this.checkPermissions();
        }

        // license设置
        if (params.containsKey("licence")) {

            // The licence is read before any other setting, so a missing or incomplete licence
            // ends init before mIsAuth, the doc path or the preload manager are set. Whatever an
            // earlier init left in those fields stays as it was.
            JSONObject licence = params.getJSONObject("licence");
            if (licence.containsKey("url") && licence.containsKey("key")) {
                // 设置授权秘钥
                this.setLicenceUrl(licence.getString("url"), licence.getString("key"));
            } else {
                this.callbackParam(callback, "licence的url和key参数为必填");
                return;
            }
        } else {
            this.callbackParam(callback, "licence参数为必填");
            return;
        }

        // 服务端认证设置
        boolean isServerAuth = false;
        if (params.containsKey("isServerAuth")) {
            isServerAuth = params.getBooleanValue("isServerAuth");
        }

        // The result of checkAuth is the only way mIsAuth becomes true. With server auth off it is
        // false, so every exposed method other than init rejects its call with the beta-feature
        // message.
        if (isServerAuth) {
            // 启用服务端认证

            // 启用校验时 appid必传
            if (!params.containsKey("appId")) {
                this.callbackParam(callback, "启用isServerAuth设置时appId参数为必填");
                return;
            }

            String appId = params.getString("appId");
            // The auth request body carries the appId, the host app's package name and the fixed
            // module name vodplayer.
            String packageName = mWXSDKInstance.getContext().getPackageName();

            // 认证
            JSONObject data = new JSONObject();
            data.put("appId", appId);
            data.put("packageName", packageName);
            data.put("module", "vodplayer");
            // checkAuth returns a boolean directly, so init, which runs off the UI thread
            // (uiThread = false), waits for it before going on.
            this.mIsAuth = RYVodPlayerUtils.getInstance().checkAuth("/app/vodplayer/auth", data);
        } else {

            this.mIsAuth = false;
        }

        // 数据格式化对象
        this.mDataModel = RYVodPreloadManagerDataModel.getInstance();

        // doc路径存储
        if (params.containsKey("docPath")) {
            // 基本路径
            this.mDocPath = params.getString("docPath");
            // 设置更新 docPath 需要为 plus.io.convertLocalFileSystemURL('_doc') 的系统路径
            if (!this.mDataModel.setPath(this.mDocPath)){
                // setPath also creates the directory when it is missing, so false here means that
                // mkdirs failed.
                this.callbackParam(callback, "docPath路径初始化失败");
                return;
            }
        } else {
            this.callbackParam(callback, "docPath为必填项, 必须为plus.io.convertLocalFileSystemURL('_doc')的系统路径");
            return;
        }

        // 文件缓存目录和大小 传了才管控
        if (params.containsKey("cacheFolderPath")) {
            String cacheFolder = params.getString("cacheFolderPath");
            // The two strings are joined with no separator added. For example, docPath "/x/doc/"
            // plus "cache/" gives "/x/doc/cache/", while "/x/doc" plus "cache/" would give
            // "/x/doccache/".
            String newCacheFolder = this.mDocPath+cacheFolder; // 转换为doc路径
            File cache = new File(newCacheFolder);
            if (!cache.exists()) {
                // mkdirs also creates missing parent folders. A failure stops init before the
                // static cache path is changed.
                if (!cache.mkdirs()) {
                    this.callbackParam(callback, "缓存目录cacheFolderPath初始化失败");
                    return;
                }
            }
            // 设置缓存路径
            TXPlayerGlobalSetting.setCacheFolderPath(newCacheFolder);
        }
        // The size limit is applied whether or not a folder was given. Both are static player
        // settings shared by every later task, not per-task options.
        if (params.containsKey("maxCacheSizeMB")) {
            // 设置最大缓存容量 0表示不做容量管控
            TXPlayerGlobalSetting.setMaxCacheSize(params.getIntValue("maxCacheSizeMB"));
        }

        // 获取视频资源管理类实例 TXVodPreloadManager
        this.mPreloadManager = TXVodPreloadManager.getInstance(mUniSDKInstance.getContext().getApplicationContext());

        // 返回成功
        this.callbackSucc(callback);
    }

    /**
     * 销毁
     *
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void destroy(JSONObject param, final UniJSCallback callback) {
        // destroy is gated by mIsAuth as well, so without a successful server check these
        // references are never cleared.
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        // Only this module's references are dropped, since the manager came from a getInstance
        // call. init must run again before startPreload or stopPreload can use the fields.
        this.mDataModel = null;
        this.mPreloadManager = null;

        // 返回成功
        this.callbackSucc(callback);
    }

    /**
     * 预加载管理类监听器 全局唯一
     * @param callback
     */
    @UniJSMethod(uiThread = false)
    public void setPreloadManagerListener(JSONObject param, UniJSCallback callback) {
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        // There is a single callback slot per module, and a second call replaces it. Tasks started
        // earlier keep their old listener object, but it reads this field, so their events reach
        // the newest callback.
        this.mPreloadManagerListenCallback = callback;
        // The listener is only stored here. It reaches the SDK when a start method passes it, so
        // tasks started before this call received a null listener.
        mPreloadManagerListener = new ITXVodFilePreloadListener() {
            @Override
            public void onStart(int taskID, String fileId, String url, Bundle extraInfo) {
                // Runs the base class's onStart before the event is forwarded to JS.
                super.onStart(taskID, fileId, url, extraInfo);

                // The outer field is read on every event, which lets removePreloadManagerListener
                // silence tasks that already hold this listener.
                if (RYVodPreloadManager.this.mPreloadManagerListenCallback == null) {
                    return;
                }

                // onStart 第二个参数传递 fileId
                JSONObject rdata = new JSONObject();
                rdata.put("eventType", "onStart");
                rdata.put("taskId", taskID);
                rdata.put("fileId", fileId);
                rdata.put("url", url);
                // invokeAndKeepAlive leaves the JS callback usable, so one registration receives
                // every later event and not just the first.
                RYVodPreloadManager.this.mPreloadManagerListenCallback.invokeAndKeepAlive(rdata);
            }
            @Override
            public void onComplete(int taskID, String url) {
                if (RYVodPreloadManager.this.mPreloadManagerListenCallback == null) {
                    return;
                }
                JSONObject rdata = new JSONObject();
                rdata.put("eventType", "onComplete");
                rdata.put("taskId", taskID);
                rdata.put("url", url);
                RYVodPreloadManager.this.mPreloadManagerListenCallback.invokeAndKeepAlive(rdata);
            }
            @Override
            public void onError(int taskID, String url, int code, String msg) {
                if (RYVodPreloadManager.this.mPreloadManagerListenCallback == null) {
                    return;
                }
                JSONObject rdata = new JSONObject();
                rdata.put("eventType", "onError");
                rdata.put("taskId", taskID);
                rdata.put("url", url);
                // The SDK's error code and message are nested under error, apart from the
                // top-level taskId and url.
                JSONObject rerror = new JSONObject();
                rerror.put("code", code);
                rerror.put("msg", msg);
                rdata.put("error", rerror);
                RYVodPreloadManager.this.mPreloadManagerListenCallback.invokeAndKeepAlive(rdata);
            }
        };

        // The registration is acknowledged through the same kept-alive callback. The JS side
        // therefore first gets {status: true}, then event objects that are told apart by
        // eventType.
        JSONObject rdata = new JSONObject();
        rdata.put("status", true);
        RYVodPreloadManager.this.mPreloadManagerListenCallback.invokeAndKeepAlive(rdata);
    }

    /**
     * 销毁预加载管理类监听器
     */
    @UniJSMethod(uiThread = false)
    public void removePreloadManagerListener(JSONObject param, UniJSCallback callback) {
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        // Clearing the callback stops events from listeners still held by running tasks, because
        // each handler returns early on null.
        if (this.mPreloadManagerListenCallback != null) {
            this.mPreloadManagerListenCallback = null;
        }
        // Later start calls will pass a null listener until setPreloadManagerListener runs again.
        mPreloadManagerListener = null;
        this.callbackSucc(callback);
    }

    /**
     * 开始下载任务
     */
    @UniJSMethod(uiThread = true)
    public void startPreload(JSONObject params, UniJSCallback callback) {
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        String url;
        int preloadSize;
        // Both keys must be present. The values are passed to the SDK with no range check.
        if (params.containsKey("url") && params.containsKey("preloadSize")) {
            url = params.getString("url");
            preloadSize = params.getIntValue("preloadSize");
        } else {
            this.callbackParam(callback, "url和preloadSize参数为必填");
            return;
        }

        // When preferredResolution is absent, -1 is what the SDK receives.
        long preferredResolution = -1;
        if (params.containsKey("preferredResolution")) {
            preferredResolution = params.getLongValue("preferredResolution");
        }
        // Unlike the other methods, this one runs on the UI thread (uiThread = true). It relies on
        // mPreloadManager from a successful init and on the listener set earlier. The returned
        // taskId is the value that stopPreload later expects.
        int taskId = mPreloadManager.startPreload(url, preloadSize, preferredResolution, mPreloadManagerListener);

        JSONObject rData = new JSONObject();
        rData.put("status", true);
        rData.put("taskId", taskId);
        // The reply is a one-shot invoke carrying the taskId, separate from the kept-alive event
        // callback.
        callback.invoke(rData);
    }

    /**
     * 开始下载任务 - 使用 TXPlayInfoParams 信息
     */
    @UniJSMethod(uiThread = false)
    public void startPreloadWithModel(JSONObject params, UniJSCallback callback) {
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        if (!params.containsKey("authParams") || !params.containsKey("preloadSize")) {
            this.callbackParam(callback, "authParams和preloadSize参数为必填");
            return;
        }

        JSONObject authParams = params.getJSONObject("authParams");
        // preloadSize is read as a float here, whereas startPreload reads it as an int.
        float preloadSize = params.getFloatValue("preloadSize");

        int appId;
        // appId is required even when a url is given, although only the fileId branch passes it
        // on.
        if (authParams.containsKey("appId")) {
            appId = authParams.getIntValue("appId");
        }else {
            this.callbackParam(callback, "authParams的appId参数为必填");
            return;
        }

        // 传入参数
        TXPlayInfoParams infoParams;
        // When both url and fileId are present, the url wins and fileId and sign are ignored.
        if (authParams.containsKey("url") || authParams.containsKey("fileId")) {
            if (authParams.containsKey("url")) {
                String url = authParams.getString("url");
                infoParams = new TXPlayInfoParams(url);
            } else {
                String fileId = authParams.getString("fileId");
                // sign has no presence check, so an absent key yields null.
                String sign = authParams.getString("sign");
                infoParams = new TXPlayInfoParams(appId, fileId, sign);
            }
        } else {
            this.callbackParam(callback, "authParams的url和fileId参数不能同时为空");
            return;
        }

        // 内容分类
        int mediaType = 0;
        if (authParams.containsKey("mediaType")) {
            mediaType = authParams.getIntValue("mediaType");
        }
        // A missing mediaType defaults to 0. hyMediaType keeps 0 to 4 and turns anything else, for
        // example 9, into -911, which is then set as is.
        infoParams.setMediaType(this.mDataModel.hyMediaType(mediaType));

        // mp4内容加密
        if (authParams.containsKey("mp4EncryptionLevel")) {
            int encryptedMp4Level = authParams.getIntValue("mp4EncryptionLevel");
            // The integer from JS is set directly, without a mapping step.
            infoParams.setEncryptedMp4Level(encryptedMp4Level);
        }

        // 请求头
        if (authParams.containsKey("headers")) {
            JSONObject headers = authParams.getJSONObject("headers");
            Map<String, String> headersMap = new HashMap<>();
            // Each value goes through getString, so a number such as 5 arrives as the header value
            // "5".
            for (String key : headers.keySet()) {
                String value = headers.getString(key);
                headersMap.put(key, value);
            }
            infoParams.setHeaders(headersMap);
        }

        // 首选音轨
        if (authParams.containsKey("preferAudioTrack")) {
            infoParams.setPreferAudioTrack(authParams.getString("preferAudioTrack"));
        }

        long preferredResolution = -1;
        if (params.containsKey("preferredResolution")) {
            preferredResolution = params.getLongValue("preferredResolution");
        }

        // Apart from the mediaType default and mapping, the same preconditions hold as in
        // startPreload: init must have succeeded, and the listener must be set before this call
        // for events to flow.
        int taskId = mPreloadManager.startPreload(infoParams, preloadSize, preferredResolution, mPreloadManagerListener);

        JSONObject rData = new JSONObject();
        rData.put("status", true);
        rData.put("taskId", taskId);
        callback.invoke(rData);
    }

    /**
     * 停止预下载任务
     */
    @UniJSMethod(uiThread = false)
    public void stopPreload(JSONObject params, UniJSCallback callback) {
        if (!this.mIsAuth) {
            this.callbackParam(callback, "内测功能, 请先注册sdktoken, 创建应用并授权，开通该功能");
            return;
        }

        int taskId;
        // taskId is expected to come from an earlier start reply.
        if (params.containsKey("taskId")) {
            taskId = params.getIntValue("taskId");
        }else {
            this.callbackParam(callback, "taskId参数为必填");
            return;
        }

        mPreloadManager.stopPreload(taskId);
        this.callbackSucc(callback);
    }

    /**
     * 权限检测
     */
    private void checkPermissions() {
        List<String> permissionsToRequest = new ArrayList<>();

        // 检查存储读取权限
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        // 检查存储写入权限
        if (ActivityCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 请求权限
        if (!permissionsToRequest.isEmpty()) {
            // The context is cast to Activity, and request code 100 is used. The request returns
            // at once, so init goes on without waiting for the user's answer.
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), permissionsToRequest.toArray(new String[0]), 100);
        }
    }

    /**
     * 设置授权地址和授权key
     *
     * @param url licence地址
     * @param key licence授权秘钥
     */
    private void setLicenceUrl(String url, String key) {
        // Registers the licence url and key with the SDK for the whole app context.
        TXLiveBase.getInstance().setLicence(mWXSDKInstance.getContext(), url, key);
    }

    /**
     * 回调消息
     *
     * @param callback UniJSCallback
     * @param code     Integer
     * @param errMsg   String
     */
    private void callbackParam(UniJSCallback callback, int code, String errMsg) {
        // Error replies have the shape {code, msg} and are delivered once through invoke.
        JSONObject rData = new JSONObject();
        rData.put("code", code);
        rData.put("msg", errMsg);
        callback.invoke(rData);
    }

    /**
     * 同步回调消息
     *
     * @param code   Integer
     * @param errMsg String
     */
    private JSONObject callbackParamSync(int code, String errMsg) {
        // Builds the same code and msg object without invoking anything, for a caller to return
        // directly.
        JSONObject rData = new JSONObject();
        rData.put("code", code);
        rData.put("msg", errMsg);
        return rData;
    }

    /**
     * 回调消息 - 参数错误
     *
     * @param callback UniJSCallback
     * @param errMsg   String
     */
    private void callbackParam(UniJSCallback callback, String errMsg) {
        // Code 110 marks parameter, setup and mIsAuth errors. Every early return in the exposed
        // methods goes through this overload.
        this.callbackParam(callback, 110, errMsg);
    }

    /**
     * 同步回调消息 - 参数错误
     *
     * @param errMsg String
     */
    private JSONObject callbackParamSync(String errMsg) {
        return this.callbackParamSync(110, errMsg);
    }

    /**
     * 回调消息
     *
     * @param callback    UniJSCallback
     * @param status      Boolean
     * @param isKeepAlive Boolean
     */
    private void callbackSucc(UniJSCallback callback, boolean status, boolean isKeepAlive) {
        // isKeepAlive chooses between a one-shot invoke and invokeAndKeepAlive, which leaves the
        // callback open for more calls.
        JSONObject rData = new JSONObject();
        rData.put("status", status);
        if (isKeepAlive) {
            callback.invokeAndKeepAlive(rData);
        } else {
            callback.invoke(rData);
        }
    }

    /**
     * 同步回调消息
     *
     * @param status Boolean
     */
    private JSONObject callbackSuccSync(boolean status) {
        JSONObject rData = new JSONObject();
        rData.put("status", status);
        return rData;
    }
    private void callbackSucc(UniJSCallback callback, boolean status) {
        this.callbackSucc(callback, status, false);
    }
    private void callbackSucc(UniJSCallback callback) {
        // This is the plain {status: true} reply sent by init, destroy,
        // removePreloadManagerListener and stopPreload.
        this.callbackSucc(callback, true, false);
    }
    private JSONObject callbackSuccSync() {
        return this.callbackSuccSync(true);
    }

    /**
     * 回调消息
     *
     * @param callback UniJSCallback
     * @param code     Integer
     * @param errMsg   String
     */
    private void callbackFail(UniJSCallback callback, int code, String errMsg) {
        JSONObject rData = new JSONObject();
        rData.put("code", code);
        rData.put("msg", errMsg);
        callback.invoke(rData);
    }

    /**
     * 同步回调消息
     *
     * @param code   Integer
     * @param errMsg String
     */
    private JSONObject callbackFailSync(int code, String errMsg) {
        JSONObject rData = new JSONObject();
        rData.put("code", code);
        rData.put("msg", errMsg);
        return rData;
    }

    /**
     * 回调消息 - 失败
     *
     * @param callback UniJSCallback
     * @param errMsg   String
     */
    private void callbackFail(UniJSCallback callback, String errMsg) {
        // Code 911 marks failures, distinct from the 110 used for parameter errors.
        this.callbackFail(callback, 911, errMsg);
    }

    /**
     * 同步回调消息 - 失败
     *
     * @param errMsg String
     */
    private JSONObject callbackFailSync(String errMsg) {
        return this.callbackFailSync(911, errMsg);
    }
}
