/*
 * Options carrying the callback that receives each download event as a ListenerResult.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.UTSObject

open class ListenerOptions(
	/**
	 * 下载事件的回调函数
	 */
	open var process: ((res: ListenerResult) -> Unit)? = null
	,
) : UTSObject() {
}
