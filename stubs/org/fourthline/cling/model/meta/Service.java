// A small working replacement for Cling's device model (org.fourthline.cling, not served by any
// registry): one service of a device, with its control and event URLs resolved against LOCATION.
package org.fourthline.cling.model.meta;

import java.net.URL;

public class Service {
    private final String serviceType;
    private final URL controlURL;
    private final URL eventSubURL;

    public Service(String serviceType, URL controlURL, URL eventSubURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
        this.eventSubURL = eventSubURL;
    }

    /** The full type, e.g. urn:schemas-upnp-org:service:AVTransport:1. */
    public String getServiceType() {
        // Cling returns a ServiceType object here, while this stub returns the raw string.
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }

    public URL getEventSubURL() {
        return eventSubURL;
    }
}
