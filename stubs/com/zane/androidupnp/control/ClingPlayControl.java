// A small working replacement for the androidupnp DLNA library (com.zane.androidupnp, not served
// by any registry): AVTransport and RenderingControl SOAP actions on the selected device.
package com.zane.androidupnp.control;

import com.zane.androidupnp.control.callback.ControlCallback;
import com.zane.androidupnp.control.callback.ControlReceiveCallback;
import com.zane.androidupnp.entity.ClingDevice;
import com.zane.androidupnp.entity.ClingPositionResponse;
import com.zane.androidupnp.entity.IResponse;
import com.zane.androidupnp.service.manager.ClingManager;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

public class ClingPlayControl {
    private static final MediaType XML = MediaType.get("text/xml; charset=\"utf-8\"");

    /** SetAVTransportURI, then Play. */
    public void playNew(String url, final ControlCallback callback) {
        avTransport("SetAVTransportURI", "<CurrentURI>" + escape(url) + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>",
                new ControlCallback() {
                    @Override
                    public void success(IResponse response) {
                        play(callback);
                    }

                    @Override
                    public void fail(IResponse response) {
                        callback.fail(response);
                    }
                });
    }

    public void play(ControlCallback callback) {
        avTransport("Play", "<Speed>1</Speed>", callback);
    }

    public void pause(ControlCallback callback) {
        avTransport("Pause", "", callback);
    }

    public void stop(ControlCallback callback) {
        avTransport("Stop", "", callback);
    }

    public void seek(int millis, ControlCallback callback) {
        int s = millis / 1000;
        avTransport("Seek", "<Unit>REL_TIME</Unit><Target>"
                + String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) + "</Target>", callback);
    }

    /** Answers a ClingPositionResponse through receive, or fail. */
    public void getPositionInfo(final ControlReceiveCallback callback) {
        avTransport("GetPositionInfo", "", new ControlCallback() {
            @Override
            public void success(IResponse response) {
                String answer = (String) response.getResponse();
                callback.receive(new ClingPositionResponse(
                        new PositionInfo(element(answer, "TrackDuration"), element(answer, "RelTime"))));
            }

            @Override
            public void fail(IResponse response) {
                callback.fail(response);
            }
        });
    }

    public void setVolume(int volume, ControlCallback callback) {
        invoke("RenderingControl", "SetVolume",
                "<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>" + volume + "</DesiredVolume>", callback);
    }

    private void avTransport(String action, String arguments, ControlCallback callback) {
        invoke("AVTransport", action, "<InstanceID>0</InstanceID>" + arguments, callback);
    }

    /**
     * Posts the action to the selected device's service on the control point's threads; success
     * gets the answer's body (a 200), fail the error (a SOAP fault comes as 500).
     */
    private void invoke(final String serviceName, final String action, final String arguments, final ControlCallback callback) {
        final ClingDevice selected = ClingManager.getInstance().getSelectedDevice();
        final ControlPoint controlPoint = ClingManager.getInstance().getControlPoint();
        if (selected == null || controlPoint == null) {
            callback.fail(() -> "no device selected");
            return;
        }
        controlPoint.execute(() -> {
            String answer;
            try {
                Service service = selected.getDevice().findService(serviceName);
                String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope"
                        + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                        + " xmlns:u=\"" + service.getServiceType() + "\">" + arguments + "</u:" + action
                        + "></s:Body></s:Envelope>";
                answer = controlPoint.call("POST", service.getControlURL(), RequestBody.create(envelope, XML),
                        "SOAPACTION", "\"" + service.getServiceType() + "#" + action + "\"");
            } catch (Exception e) {
                callback.fail(e::toString);
                return;
            }
            callback.success(() -> answer);
        });
    }

    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
