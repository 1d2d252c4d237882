// A small working replacement for Cling's device model (org.fourthline.cling, not served by any
// registry): the details of a device description, here only its friendly name.
package org.fourthline.cling.model.meta;

/**
 * This holds only the friendly name, while Cling's DeviceDetails also carries manufacturer and
 * model details.
 */
public class DeviceDetails {
    private final String friendlyName;

    public DeviceDetails(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
