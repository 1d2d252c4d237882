/*
 * Exposes the inherited onCreate setup under the extra method onCreateByJs.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import android.app.Application

open class AppHookProxyByJs : AppHookProxy() {
    open fun onCreateByJs(application : Application) {
        this.onCreate(application)
    }
}
