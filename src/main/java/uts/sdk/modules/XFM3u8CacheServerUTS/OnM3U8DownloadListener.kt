/*
 * M3U8Downloader calls these while holding its lock, so a slow handler delays every download
 * thread and caller. A task that runs reports prepare, then progress once per finished file, and
 * ends with success, error or pause.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import uts.sdk.modules.XFM3u8CacheServerUTS.bean.M3U8Task

/**
 * Download events of M3U8Downloader. They arrive one at a time, on the thread where they happen.
 */
abstract class OnM3U8DownloadListener {

	abstract fun onDownloadSuccess(m3U8Task: M3U8Task)

	abstract fun onDownloadPending(m3U8Task: M3U8Task)

	abstract fun onDownloadPause(m3U8Task: M3U8Task)

	// progress and totalSize tell how far the download is
	abstract fun onDownloadProgress(m3U8Task: M3U8Task)

	abstract fun onDownloadPrepare(m3U8Task: M3U8Task)

	abstract fun onDownloadError(m3U8Task: M3U8Task, errorMsg: Throwable)
}
