// A small working replacement for Cling's registry (org.fourthline.cling, not served by any
// registry): the devices the control point has found, told to its listeners once each.
package org.fourthline.cling.registry;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.Device;

public class Registry {
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Devices never expire here, so no removal is ever reported. Cling drops remote devices once
     * their max-age runs out and tells its listeners.
     */
    private final Set<String> udns = ConcurrentHashMap.newKeySet();

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
    }

    /** Adds a device whose UDN is new and tells every listener; a known UDN is ignored. */
    public void addDevice(Device<?, ?, ?> device) {
        if (udns.add(device.getUdn())) {
            for (RegistryListener listener : listeners) {
                listener.deviceAdded(this, device);
            }
        }
    }

    /** Forgets every device and listener. */
    public void shutdown() {
        listeners.clear();
        udns.clear();
    }
}
