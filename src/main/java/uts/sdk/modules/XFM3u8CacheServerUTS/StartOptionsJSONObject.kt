/*
 * StartOptions as a UTSJSONObject: the same fields with callbacks typed UTSCallback, and every
 * field but url may stay null.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class StartOptionsJSONObject : UTSJSONObject() {
	/**
	 * Reading url before it is assigned throws UninitializedPropertyAccessException.
	 */
	open lateinit var url: String
	open var headers: UTSJSONObject? = null
	open var threadCount: Number? = null
	open var connTimeout: Number? = null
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
