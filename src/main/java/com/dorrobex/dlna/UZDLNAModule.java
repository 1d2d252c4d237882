/*
 * A JavaScript-callable module that finds DLNA/UPnP renderers on the local network and controls
 * playback on one of them. startSearch binds a Cling UPnP service after a short delay. Once the
 * service connects, the registry listener calls onDeviceAdded, which sends the numbered device
 * list to the search callback, or a timeout event fires if nothing is reported. startDLNA uses a
 * number from that list to pick a device, stores it in selectedDevice and in the ClingManager
 * singleton, and starts the URL. The other control methods all refuse to run until a device has
 * been picked.
 */
package com.dorrobex.dlna;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.zane.androidupnp.control.ClingPlayControl;
import com.zane.androidupnp.control.callback.ControlCallback;
import com.zane.androidupnp.control.callback.ControlReceiveCallback;
import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.entity.ClingDeviceList;
import com.zane.androidupnp.entity.ClingPositionResponse;
import com.zane.androidupnp.entity.IDevice;
import com.zane.androidupnp.entity.IResponse;
import com.zane.androidupnp.listener.BrowseRegistryListener;
import com.zane.androidupnp.listener.DeviceListChangedListener;
import com.zane.androidupnp.service.ClingUpnpService;
import com.zane.androidupnp.service.manager.ClingManager;
import com.zane.androidupnp.service.manager.DeviceManager;

import java.util.Collection;

import org.fourthline.cling.model.meta.Device;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DLNA投屏
 */
public class UZDLNAModule extends UZModule implements DeviceListChangedListener {
    /**
     * Callback context of the latest startSearch; findDevice and timeOut events go to it. When it
     * is non-null while no bind is pending, the service is taken to be bound.
     */
    private UZModuleContext searchContext;
    /**
     * The delayed bind of the latest startSearch until it runs; null once it has run or was
     * dropped. A bind that is no longer this one does nothing when it comes due.
     */
    private Runnable pendingBind;

    public UZDLNAModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Created with the looper of the thread that builds the module; it schedules and cancels the
     * search timeout.
     */
    private Handler handler = new Handler();
    /**
     * Posted timeOut seconds after the bind. It is cancelled when a device is reported, so the JS
     * side gets "timeOut" only if no device arrived in time.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(timeoutRunnable);
            successPublicEvenType(searchContext, "timeOut");
        }
    };

    /**
     * js  调用搜索共享设备：
     * api.require('UZDLNAModule').startSearch({timeOut:5}/成功/ function(ret, err){
     * if(ret){
     * if(ret.evenType=="findDevice"){
     * alert(JSON.stringify(ret));/成功获取：例: {"status":true,"evenType":"findDevice","data":[{"xh:0","name":"Lelink5COD5"}]/  xh(number):局域网内匹配的投屏设备标识，
     * }
     * if(ret.evenType=="timeOut"){
     * alert("timeOut");/超时/
     * }
     * }
     * else{
     * alert(JSON.stringify(err));/ err.msg(string):错误描述
     * }
     * });
     */
    public void jsmethod_startSearch(final UZModuleContext moduleContext) {
        // The earlier search's timeout is cancelled, and its bind too if it has not run yet. A
        // non-null searchContext with no pending bind means the service is still bound from an
        // earlier search. Unbind it and clear both singletons first, so a repeated call does not
        // leave a second binding or stale devices behind.
        handler.removeCallbacks(timeoutRunnable);
        if (searchContext != null && pendingBind == null) {
            context().unbindService(mUpnpServiceConnection);
            ClingManager.getInstance().destroy();
            ClingDeviceList.getInstance().destroy();
        }
        // The new context replaces the old one, so events from here on go to the latest caller.
        searchContext = moduleContext;
        // Routes the registry listener's device-change calls to this module; the listener is added
        // to the registry in onServiceConnected.
        mBrowseRegistryListener.setOnDeviceListChangedListener(this);

        // The bind is delayed 300 ms. The Runnable is stored in pendingBind before it is posted,
        // so a later startSearch or onClean can make it stale.
        runOnUiThreadDelay(pendingBind = new Runnable() {
            @Override
            public void run() {
                // A newer startSearch replaced pendingBind, or onClean cleared it, so this queued
                // bind must not bind the service.
                if (pendingBind != this) {
                    return;
                }
                pendingBind = null;
                /**
                 * 5s over time
                 */
                int timeOut = moduleContext.optInt("timeOut", 5);
                Intent upnpServiceIntent = new Intent(context(), ClingUpnpService.class);
                context().bindService(upnpServiceIntent, mUpnpServiceConnection, Context.BIND_AUTO_CREATE);
                // The timeout counts from the bind, not from the call. With timeOut 5 it fires
                // 5000 ms after the bind, about 5300 ms after startSearch.
                handler.postDelayed(timeoutRunnable, timeOut * 1000);
            }
        }, 300);
    }


    /**
     * The whole known list is rebuilt on each addition, so the JS side always gets every device
     * and not only the new one. xh is the position in iteration order, which startDLNA walks the
     * same way; two devices give xh 0 and 1.
     */
    public void onDeviceAdded(IDevice device) {
        Collection<ClingDevice> devices = ClingDeviceList.getInstance().getClingDeviceList();
        // With an empty list no event is sent and the timeout stays armed.
        if (devices.size() == 0) {
            return;
        }
        // The first reported device stops the timeout. Later additions still send findDevice with
        // the full list.
        handler.removeCallbacks(timeoutRunnable);
        JSONArray jsonArray = new JSONArray();
        int index = 0;
        for (ClingDevice clingDevice : devices) {
            Device<?, ?, ?> upnpDevice = clingDevice.getDevice();
            JSONObject object = new JSONObject();
            setJSONObject(object, "xh", index);
            setJSONObject(object, "name", upnpDevice.getDetails().getFriendlyName());
            jsonArray.put(object);
            index++;
        }
        successPublicEvenType(searchContext, "findDevice", "data", jsonArray);
    }

    /**
     * Removals send nothing, so the JS side keeps the last list it was sent.
     */
    @Override
    public void onDeviceRemoved(IDevice device) {

    }

    @Override
    protected void onClean() {
        super.onClean();
        // The timeout and a bind still pending are dropped. Only unbind if a search has bound the
        // service; otherwise no binding exists.
        handler.removeCallbacks(timeoutRunnable);
        if (searchContext != null && pendingBind == null) {
            context().unbindService(mUpnpServiceConnection);
            ClingManager.getInstance().destroy();
            ClingDeviceList.getInstance().destroy();
        }
        // Clearing pendingBind makes a bind that is still queued exit at its identity check
        // instead of binding after cleanup.
        pendingBind = null;
    }

    /**
     * 开始投屏，可重新设置当前播放地址
     * 成功：
     * {status:true}
     */
    public void jsmethod_startDLNA(final UZModuleContext moduleContext) {
        // Reads the same singleton list that onDeviceAdded numbered; before any device is found
        // this reports an error.
        Collection<ClingDevice> devices = ClingDeviceList.getInstance().getClingDeviceList();
        if (devices.size() == 0) {
            errorPublic(moduleContext, "没有发现设备");
            return;
        }
        // xh defaults to 0 and must lie in [0, size). With three devices, 3 or -1 are rejected.
        final int xh = moduleContext.optInt("xh", 0);
        if (xh < 0 || xh >= devices.size()) {
            errorPublic(moduleContext, "xh no find");
            return;
        }
        String url = moduleContext.optString("url");
        if (TextUtils.isEmpty(url)) {
            errorPublic(moduleContext, "url is null");
            return;
        }
        // A Collection has no index access, so the device is found by counting iterations. This
        // matches the numbers from onDeviceAdded as long as the iteration order has not changed.
        int index = 0;
        for (ClingDevice clingDevice : devices) {
            if (index == xh) {
                selectedDevice = clingDevice;
                break;
            }
            index++;
        }
        // The device is recorded here before playback is tried, so selectedDevice stays set even
        // if playNew fails.
        ClingManager.getInstance().setSelectedDevice(selectedDevice);
        // On success the AV transport and rendering control are registered before answering. A
        // failure is sent through success with status false, not through the error callback.
        mClingPlayControl.playNew(url, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                ClingManager.getInstance()
                        .registerAVTransport(context());
                ClingManager.getInstance()
                        .registerRenderingControl(context());
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });

    }

    /**
     * Guard for every control method: null until startDLNA picks a device, and null again after
     * any stopDLNA result.
     */
    private ClingDevice selectedDevice = null;

    /**
     * 离开投屏
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_stopDLNA(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        mClingPlayControl.stop(new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
                // selectedDevice is cleared on failure as well. After any stop attempt, the
                // controls report "not started" until startDLNA runs again.
                selectedDevice = null;
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
                selectedDevice = null;
            }
        });

    }

    /**
     * 暂停播放
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_pause(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        // Like the other controls, a failed pause answers with status false through the success
        // callback.
        mClingPlayControl.pause(new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });

    }

    /**
     * 开始播放部
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_play(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        mClingPlayControl.play(new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });

    }

    /**
     * 获取当前播放进度：
     * <p>
     * 成功：
     * {status:true，data{Duration:duration,CurrentPosition:position} }
     * Duration(number):总时长（秒，
     * CurrentPosition(number):当前进度 （秒）
     * <p>
     * api.require('UZDLNAModule').getPosition({}, function(ret, err) {
     * if (ret) {
     * alert(JSON.stringify(ret));
     * }
     * });
     */
    public void jsmethod_getPosition(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        // Only receive and fail answer the caller; the plain success callback sends nothing.
        mClingPlayControl.getPositionInfo(new ControlReceiveCallback() {
            @Override
            public void receive(IResponse response) {
                // The cast relies on this callback receiving a position response.
                ClingPositionResponse positionResponse = (ClingPositionResponse) response;
                JSONObject object = new JSONObject();
                // Duration is taken as seconds straight from the response. CurrentPosition is a
                // time string converted by formartTime.
                setJSONObject(object, "Duration", positionResponse.getResponse().getTrackDurationSeconds());
                setJSONObject(object, "CurrentPosition", formartTime(positionResponse.getResponse().getRelTime()));
                successPublic(moduleContext, "data", object);
            }

            @Override
            public void success(IResponse response) {

            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });
    }

    /**
     * Turns an "H:M:S" or "M:S" string into seconds, e.g. "01:02:03" gives 3600+120+3 = 3723 and
     * "02:03" gives 123. Null, empty or any other number of parts gives 0.
     */
    public int formartTime(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        String[] times = str.split(":");
        if (times.length == 3) {
            return Integer.parseInt(times[0]) * 60 * 60 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
        } else if (times.length == 2) {
            return Integer.parseInt(times[0]) * 60 + Integer.parseInt(times[1]);
        }
        return 0;
    }


    /**
     * 设置当前播放进度：
     * api.require('UZDLNAModule').seek({process:1}/（number）当前播放进度 , function(ret, err){
     * if(ret){
     * alert(ret.status);/成功/
     * }
     * });
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_seek(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        // process is in seconds and is sent in milliseconds, e.g. 90 becomes 90000.
        int process = moduleContext.optInt("process");
        mClingPlayControl.seek(process * 1000, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });
    }

    /**
     * 设置音量：
     * api.require('UZDLNAModule').volume({volume:1}/（number）0~100 ,function(ret, err){
     * if(ret){
     * alert(ret.status);/成功/
     * }
     * });
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_volume(final UZModuleContext moduleContext) {
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        // Volume defaults to 50 and is passed on unchanged; no range is enforced here.
        int volume = moduleContext.optInt("volume", 50);
        mClingPlayControl.setVolume(volume, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });
    }

    /**
     * 播放指定地址
     * <p>
     * api.require('UZDLNAModule').playUrl({url:'http://xxxx'}/（string）视频播放地址, function(ret, err){
     * if(ret){
     * alert(ret.status);/成功/
     * }
     * });
     * <p>
     * 成功：
     * {status:true}
     */
    public void jsmethod_playUrl(final UZModuleContext moduleContext) {
        // Plays a new URL on the device already picked, without picking again. It repeats the
        // registrations startDLNA makes on success.
        if (selectedDevice == null) {
            errorPublic(moduleContext, "没有开始投屏");
            return;
        }
        String url = moduleContext.optString("url");
        if (TextUtils.isEmpty(url)) {
            errorPublic(moduleContext, "url is null");
            return;
        }
        mClingPlayControl.playNew(url, new ControlCallback() {
            @Override
            public void success(IResponse response) {
                ClingManager.getInstance()
                        .registerAVTransport(context());
                ClingManager.getInstance()
                        .registerRenderingControl(context());
                successPublic(moduleContext, true);
            }

            @Override
            public void fail(IResponse response) {
                successPublic(moduleContext, false);
            }
        });
    }


    /**
     * One play control is shared by every playback method of this module.
     */
    private ClingPlayControl mClingPlayControl = new ClingPlayControl();

    /**
     * Receives registry events once added in onServiceConnected; its change callbacks are pointed
     * at this module in startSearch.
     */
    private BrowseRegistryListener mBrowseRegistryListener = new BrowseRegistryListener();

    /**
     * On connection the bound service is handed to the ClingManager singleton together with a new
     * DeviceManager. The registry listener is then added and a device search started, so discovery
     * starts only after a bind.
     */
    private ServiceConnection mUpnpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ClingUpnpService.LocalBinder binder = (ClingUpnpService.LocalBinder) service;
            ClingUpnpService upnpService = binder.getService();
            ClingManager clingUpnpServiceManager = ClingManager.getInstance();
            clingUpnpServiceManager.setUpnpService(upnpService);
            clingUpnpServiceManager.setDeviceManager(new DeviceManager());
            clingUpnpServiceManager.getRegistry().addListener(mBrowseRegistryListener);
            clingUpnpServiceManager.searchDevices();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // With searchContext cleared, later search events reach no caller, because the result
            // helpers skip a null context.
            ClingManager.getInstance().setUpnpService(null);
            searchContext = null;
        }
    };


    /**
     * 成功执行默认方法
     *
     * @param moduleContext
     * @param status        true 成功
     *                      false 失败
     */
    public void successPublic(UZModuleContext moduleContext, boolean status) {
        // Sends only {"status": status}; used by the controls for both success and failure.
        JSONObject result = new JSONObject();
        try {
            result.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(result, false);
        }
    }

    /**
     * status is always true; the extra key is left out when it is null or empty.
     */
    public void successPublic(UZModuleContext moduleContext, String key, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                result.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(result, false);
        }
    }

    /**
     * Event with no payload, e.g. the "timeOut" event.
     */
    public void successPublicEvenType(UZModuleContext moduleContext, String evenType) {
        successPublicEvenType(moduleContext, evenType, null, null);
    }

    /**
     * Adds the evenType field that the JS side checks to tell findDevice from timeOut.
     */
    public void successPublicEvenType(UZModuleContext moduleContext, String evenType, String key, Object value) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", true);
            result.put("evenType", evenType);
            if (!TextUtils.isEmpty(key)) {
                result.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(result, false);
        }
    }

    /**
     * status false goes in the result and the message under err.msg; nothing is sent for a null
     * context.
     */
    public void errorPublic(UZModuleContext moduleContext, String errorMsg) {
        JSONObject result = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            result.put("status", false);
            err.put("msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(result, err, false);
        }
    }

    /**
     * 存入json
     *
     * @param jsonObject
     * @param key
     * @param value
     */
    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        // A JSONException, such as a non-finite double, is printed and the key is left unset.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
