/*
 * NanoHTTPD serves the download folder on loopback, with playlist and segment MIME types.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS.server

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * Serves the files under root on 127.0.0.1 by their path; anything else answers 404.
 */
class M3U8HttpServer(root: String) : NanoHTTPD("127.0.0.1", DEFAULT_PORT) {

	private val root = File(root).canonicalFile

	override fun serve(session: IHTTPSession): Response {
		// The request path is made canonical before the prefix check, so a path whose .. leads out
		// of root, or root itself, answers 404.
		val file = File(root, session.uri).canonicalFile
		if (!file.isFile || !file.path.startsWith(root.path + File.separator)) {
			return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
		}
		// Files other than .m3u8 and .ts, key files included, go out as octet-stream.
		val mime = when (file.extension) {
			"m3u8" -> "application/vnd.apple.mpegurl"
			"ts" -> "video/mp2t"
			else -> "application/octet-stream"
		}
		return newFixedLengthResponse(Response.Status.OK, mime, FileInputStream(file), file.length())
	}

	companion object {
		// The port the next server listens on.
		@JvmField
		var DEFAULT_PORT: Int = 8686
	}
}
