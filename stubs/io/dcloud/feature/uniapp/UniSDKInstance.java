// Stand-in for uni-app's host (not served by any registry): the instance a page's components and
// modules run in. It holds the page's Activity and hands component events to the host.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /** The host's page receives component events here; the host overrides it. */
    public void fireEvent(String ref, String type, Map<String, Object> data) {
    }
}
