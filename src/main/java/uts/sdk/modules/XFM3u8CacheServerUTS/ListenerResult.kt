package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * One downloader event: type names the listener method, state is the task's M3U8Task state,
 * progress is a percentage as text and totalSize the downloaded size in readable units.
 */
open class ListenerResult(
	@JsonNotNull
	open var timeStamp: Number,
	@JsonNotNull
	open var type: String,
	@JsonNotNull
	open var url: String,
	@JsonNotNull
	open var videoId: String,
	@JsonNotNull
	open var state: Number,
	open var totalSize: String? = null
	,
	open var progress: String? = null
	,
	open var error: String? = null
	,
) : UTSObject() {
}
