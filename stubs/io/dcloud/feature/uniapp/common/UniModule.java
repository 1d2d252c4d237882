// Stand-in for uni-app's host (not served by any registry): the base of a script-callable module.
// The host sets both instance fields to the page's instance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;
    public UniSDKInstance mWXSDKInstance;
}
