/*
 * Callback reporting whether a download finished successfully, with an optional error message.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

interface BaseControlServer {

    // 下载完成
    fun onComplete(result: Boolean, errMsg: String?);
}
