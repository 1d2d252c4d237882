// Stand-in for the UTS runtime's Android host (not served by any registry): the app-start hook a
// module registers, and the application context the host hands to modules.
package io.dcloud.uts

import android.app.Application
import android.content.Context

interface UTSAndroidHookProxy {
	fun onCreate(application: Application)
}

object UTSAndroid {
	private var appContext: Context? = null

	@JvmStatic
	fun setAppContext(context: Context?) {
		appContext = context
	}

	@JvmStatic
	fun getAppContext(): Context? = appContext
}
