// A small working replacement for Cling's device model (org.fourthline.cling, not served by any
// registry): a UPnP device read from its description, with its UDN, details and services.
package org.fourthline.cling.model.meta;

import java.util.ArrayList;
import java.util.List;

/** The type parameters only keep Cling's signature (Device<?, ?, ?>); nothing uses them. */
public class Device<DI, D, S> {
    private final String udn;
    private final DeviceDetails details;
    private final List<Service> services = new ArrayList<>();

    public Device(String udn, DeviceDetails details) {
        this.udn = udn;
        this.details = details;
    }

    public String getUdn() {
        return udn;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public void addService(Service service) {
        services.add(service);
    }

    /** The first service whose type names the given one (e.g. "AVTransport"), or null. */
    public Service findService(String name) {
        // This matches a substring of a plain type string, while Cling's findService takes a
        // ServiceType or ServiceId object.
        for (Service service : services) {
            if (service.getServiceType().contains(":" + name + ":")) {
                return service;
            }
        }
        return null;
    }
}
