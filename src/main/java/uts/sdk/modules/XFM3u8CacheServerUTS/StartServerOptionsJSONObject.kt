/*
 * StartServerOptions as a UTSJSONObject, with UTSCallback callbacks; port and path may stay null.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartServerOptionsJSONObject : UTSJSONObject() {
	open var port: Number? = null
	open var path: String? = null
	/**
	 * 接口调用成功后的回调函数
	 */
	open var success: UTSCallback? = null
	/**
	 * 接口调用失败的回调函数
	 */
	open var fail: UTSCallback? = null
	/**
	 * 接口调用结束的回调函数（调用成功、失败都会执行）
	 */
	open var complete: UTSCallback? = null
}
