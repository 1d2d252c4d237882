package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * url is required; headers (string values), threadCount and connTimeout (seconds) are optional.
 */
open class StartOptions(
	@JsonNotNull
	open var url: String,
	open var headers: UTSJSONObject? = null
	,
	open var threadCount: Number? = null
	,
	open var connTimeout: Number? = null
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
