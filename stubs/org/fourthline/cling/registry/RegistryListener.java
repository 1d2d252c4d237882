// A small working replacement for Cling's registry (org.fourthline.cling, not served by any
// registry): what hears of each new device.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

/**
 * Cling instead has separate remote and local device callbacks.
 */
public interface RegistryListener {
    void deviceAdded(Registry registry, Device<?, ?, ?> device);
}
