/*
 * Holds one download's url, headers, state, progress and size. Because equality uses only the url,
 * the queue finds a url already queued whatever its state or headers.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS.bean

import java.util.Locale

import uts.sdk.modules.XFM3u8CacheServerUTS.utils.MD5Utils

/**
 * One download, named by its url: two tasks of the same url are equal.
 */
class M3U8Task(val url: String) {

	/**
	 * Also the name of the task's folder under the save directory.
	 */
	val videoId: String = MD5Utils.encode(url)
	var state: Int = DEFAULT
	// 0..1, the share of the playlist's files on disk
	var progress: Float = 0f
	// bytes on disk so far
	var totalSize: Long = 0
	var headers: Map<String, String> = emptyMap()

	/**
	 * Below 1024 bytes the size is whole bytes. Otherwise it is divided by 1024 until it is under
	 * 1024 or reaches GB, so 1536 gives 1.50KB and 5242880 gives 5.00MB. Locale.ROOT keeps the
	 * decimal point a dot.
	 */
	fun getFormatTotalSize(): String {
		if (totalSize < 1024) {
			return totalSize.toString() + "B"
		}
		var size = totalSize / 1024.0
		var unit = 0
		while (size >= 1024 && unit < 2) {
			size /= 1024
			unit++
		}
		return String.format(Locale.ROOT, "%.2f%s", size, arrayOf("KB", "MB", "GB")[unit])
	}

	override fun equals(other: Any?): Boolean {
		return other is M3U8Task && other.url == url
	}

	override fun hashCode(): Int {
		return url.hashCode()
	}

	companion object {
		const val DEFAULT = 0
		const val PENDING = 1
		const val PREPARE = 2
		const val DOWNLOADING = 3
		const val SUCCESS = 4
		const val ERROR = 5
		const val PAUSE = 6
	}
}
