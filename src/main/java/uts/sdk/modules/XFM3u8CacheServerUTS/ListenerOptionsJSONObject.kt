/*
 * The listener options as a UTSJSONObject, with the event callback typed UTSCallback.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class ListenerOptionsJSONObject : UTSJSONObject() {
	/**
	 * 下载事件的回调函数
	 */
	open var process: UTSCallback? = null
}
