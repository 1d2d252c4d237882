// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): reaches the bound service's control point; searches renderers, keeps the
// selected one and subscribes to its services.
package com.zane.androidupnp.service.manager;

import android.content.Context;

import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.service.ClingUpnpService;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.registry.Registry;

public class ClingManager {
    public static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final ClingManager INSTANCE = new ClingManager();
    private volatile ClingUpnpService mUpnpService;
    private volatile DeviceManager mDeviceManager;

    public static ClingManager getInstance() {
        return INSTANCE;
    }

    public void setUpnpService(ClingUpnpService upnpService) {
        mUpnpService = upnpService;
    }

    public void setDeviceManager(DeviceManager deviceManager) {
        mDeviceManager = deviceManager;
    }

    public Registry getRegistry() {
        return mUpnpService.getRegistry();
    }

    /** Null while no service is bound. */
    public ControlPoint getControlPoint() {
        ClingUpnpService service = mUpnpService;
        return service == null ? null : service.getControlPoint();
    }

    /** SSDP search for media renderers; each new one reaches the registry's listeners. */
    public void searchDevices() {
        mUpnpService.getControlPoint().search(MEDIA_RENDERER);
    }

    public void setSelectedDevice(ClingDevice device) {
        mDeviceManager.setSelectedDevice(device);
    }

    /** Null while none is selected. */
    public ClingDevice getSelectedDevice() {
        DeviceManager deviceManager = mDeviceManager;
        return deviceManager == null ? null : deviceManager.getSelectedDevice();
    }

    public void registerAVTransport(Context context) {
        subscribe("AVTransport");
    }

    public void registerRenderingControl(Context context) {
        subscribe("RenderingControl");
    }

    /**
     * GENA SUBSCRIBE to a service of the selected device. Nothing here reads events, so no event
     * receiver runs: CALLBACK names a placeholder and the answer's SID is not kept.
     */
    private void subscribe(final String serviceName) {
        final ControlPoint controlPoint = getControlPoint();
        final ClingDevice selected = getSelectedDevice();
        if (controlPoint == null || selected == null) {
            return;
        }
        controlPoint.execute(() -> {
            try {
                controlPoint.call("SUBSCRIBE", selected.getDevice().findService(serviceName).getEventSubURL(), null,
                        "CALLBACK", "<http://127.0.0.1/>", "NT", "upnp:event", "TIMEOUT", "Second-1800");
            } catch (Exception e) {
                // A refused subscription changes nothing here.
            }
        });
    }

    /** Ends the search and forgets the found devices, the listeners and the selection. */
    public void destroy() {
        ClingUpnpService service = mUpnpService;
        if (service != null) {
            service.getControlPoint().stop();
            service.getRegistry().shutdown();
        }
        mUpnpService = null;
        mDeviceManager = null;
    }
}
