// Stand-in for uni-app's host (not served by any registry): the base class of a view component.
package io.dcloud.feature.uniapp.ui.component;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

public abstract class UniVContainer extends AbsVContainer {
    public UniVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        super(instance, parent, data);
    }
}
