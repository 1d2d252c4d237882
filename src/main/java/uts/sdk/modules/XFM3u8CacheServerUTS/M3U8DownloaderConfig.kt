/*
 * One object holds the settings for every download, and each setter returns it so calls chain. The
 * downloader reads threadCount when a task begins and connTimeout on each connection, so a change
 * applies from then on.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import android.content.Context

/**
 * The one download configuration: build returns it with every setting made so far.
 */
object M3U8DownloaderConfig {

	internal var saveDir: String? = null
	internal var debugMode = false
	internal var threadCount = 5
	// connect and read timeout, in milliseconds
	internal var connTimeout = 15000

	@Suppress("UNUSED_PARAMETER")
	fun build(context: Context): M3U8DownloaderConfig {
		return this
	}

	fun setSaveDir(saveDir: String): M3U8DownloaderConfig {
		this.saveDir = saveDir
		return this
	}

	fun setDebugMode(debugMode: Boolean): M3U8DownloaderConfig {
		this.debugMode = debugMode
		return this
	}

	fun setThreadCount(threadCount: Int): M3U8DownloaderConfig {
		this.threadCount = threadCount
		return this
	}

	fun setConnTimeout(connTimeout: Int): M3U8DownloaderConfig {
		this.connTimeout = connTimeout
		return this
	}

	// The save directory, null until one is set.
	fun getTempPath(): String? {
		return saveDir
	}
}
