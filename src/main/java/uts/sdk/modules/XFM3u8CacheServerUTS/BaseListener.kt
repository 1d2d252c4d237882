/*
 * Listener notified when a download starts, or when it fails with a possibly null error.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

interface BaseListener {

	// 下载出错
	fun onError(errorMsg: Throwable?);

	// 开始下载
	fun onStart();
}
