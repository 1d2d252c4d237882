package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.UTSObject

/**
 * port and path are optional: with no port the server listens on 8686, with no path files go
 * under the app cache directory.
 */
open class StartServerOptions(
	open var port: Number? = null
	,
	open var path: String? = null
	,
	/**
	 * 接口调用成功后的回调函数
	 */
	open var success: ((res:Any) -> Unit)? = null
	,
	/**
	 * 接口调用失败的回调函数
	 */
	open var fail: ((res:Any) -> Unit)? = null
	,
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）
	 */
	open var complete: ((res:Any) -> Unit)? = null
	,
) : UTSObject() {
}
