// Stand-in for uni-app's host (not served by any registry): a component that holds child views.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class AbsVContainer {
    private final UniSDKInstance mInstance;
    private final AbsVContainer mParent;
    private final AbsComponentData mData;
    private View mHost;

    public AbsVContainer(UniSDKInstance instance, AbsVContainer parent, AbsComponentData data) {
        mInstance = instance;
        mParent = parent;
        mData = data;
    }

    protected abstract View initComponentHostView(Context context);

    /** The host creates the component's view once, then places it in the page. */
    public View getHostView() {
        if (mHost == null) {
            mHost = initComponentHostView(getContext());
        }
        return mHost;
    }

    public Context getContext() {
        return mInstance.getContext();
    }

    public UniSDKInstance getInstance() {
        return mInstance;
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void fireEvent(String type, Map<String, Object> data) {
        mInstance.fireEvent(mData == null ? null : mData.getRef(), type, data);
    }
}
