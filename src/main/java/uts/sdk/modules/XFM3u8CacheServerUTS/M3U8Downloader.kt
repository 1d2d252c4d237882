/*
 * Keeps a queue of playlist downloads and works only on its head. begin gives each head a fresh
 * thread pool, whose first job fetches the playlist, maps every remote file to a local name and
 * queues one job per file. Download threads report through guard and ifRunning, which check the
 * running task under the lock, so the work of a paused, failed or finished task is dropped without
 * events. Success, error and pause of the head all end in next, which stops the pool and begins
 * whatever poll returns.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import uts.sdk.modules.XFM3u8CacheServerUTS.bean.M3U8Task
import uts.sdk.modules.XFM3u8CacheServerUTS.server.M3U8HttpServer
import uts.sdk.modules.XFM3u8CacheServerUTS.utils.MD5Utils

/**
 * Downloads one playlist at a time, the head of the queue, with threadCount threads into
 * <save dir>/<md5 of url>/. Listener events are sent under this object's lock, so one at a time and
 * in order, on the thread where they happen: the caller's for pending and pause, a download
 * thread for the others.
 */
class M3U8Downloader private constructor() {

	private val queue = DownloadQueue()
	private var listener: OnM3U8DownloadListener? = null
	private var server: M3U8HttpServer? = null
	// The task being downloaded. A download thread whose task is no longer this one stops.
	@Volatile
	private var running: M3U8Task? = null
	private var pool: ExecutorService? = null
	/**
	 * Files finished for the running task. It is reset by begin and changed only inside ifRunning.
	 */
	private var done = 0

	fun setOnM3U8DownloadListener(listener: OnM3U8DownloadListener) {
		this.listener = listener
	}

	/**
	 * Tasks compare by url, so a url already queued is ignored, even with new headers.
	 */
	@Synchronized
	fun download(url: String, headers: Map<String, String>) {
		val task = M3U8Task(url)
		if (queue.contains(task)) {
			return
		}
		task.headers = headers
		queue.offer(task)
		if (queue.isHead(task)) {
			begin(task)
		} else {
			task.state = M3U8Task.PENDING
			listener?.onDownloadPending(task)
		}
	}

	@Synchronized
	fun pause(url: String) {
		// A url that is not queued is ignored. Pausing the head stops its transfers through next;
		// pausing a waiting task only removes it.
		val task = queue.getTask(url) ?: return
		task.state = M3U8Task.PAUSE
		listener?.onDownloadPause(task)
		if (queue.isHead(task)) {
			next()
		} else {
			queue.remove(task)
		}
	}

	/**
	 * The folder is the md5 of the url, the same as the task's videoId, so this checks for the
	 * playlist that prepare writes on success.
	 */
	fun checkM3U8IsExist(url: String): Boolean {
		return File(M3U8DownloaderConfig.getTempPath(), MD5Utils.encode(url) + "/" + PLAYLIST).exists()
	}

	/**
	 * DEFAULT_PORT is read on each call, so the url names the running server's port only while
	 * that field is left unchanged.
	 */
	fun createLocalHttpUrl(url: String): String {
		return "http://127.0.0.1:" + M3U8HttpServer.DEFAULT_PORT + "/" + MD5Utils.encode(url) + "/" + PLAYLIST
	}

	@Synchronized
	fun startM3u8Server(server: BaseControlServer) {
		try {
			// With no save directory set, !! throws inside the try, and the caller gets
			// onComplete(false) with the exception's text.
			val httpServer = M3U8HttpServer(M3U8DownloaderConfig.getTempPath()!!)
			httpServer.start()
			this.server = httpServer
		} catch (e: Exception) {
			server.onComplete(false, e.message ?: e.toString())
			return
		}
		server.onComplete(true, null)
	}

	@Synchronized
	fun stopM3u8Server() {
		server?.stop()
		server = null
	}

	private fun begin(task: M3U8Task) {
		// threadCount is read when each task begins; a value below one makes newFixedThreadPool
		// throw IllegalArgumentException.
		val threads = Executors.newFixedThreadPool(M3U8DownloaderConfig.threadCount)
		running = task
		pool = threads
		done = 0
		threads.execute { guard(task) { prepare(task, threads) } }
	}

	// Stops the head's transfers and starts the next task, if any.
	private fun next() {
		running = null
		// shutdownNow interrupts the old pool's threads. Together with running set to null, this
		// stops their transfers at the next buffer.
		pool?.shutdownNow()
		pool = null
		queue.poll()?.let { begin(it) }
	}

	private inline fun ifRunning(task: M3U8Task, block: () -> Unit) {
		synchronized(this) {
			if (running === task) {
				block()
			}
		}
	}

	private fun guard(task: M3U8Task, block: () -> Unit) {
		try {
			block()
		} catch (e: Throwable) {
			// A paused task's threads fail with the paused exception and land here, but running
			// has moved on, so no error event is sent for them.
			ifRunning(task) {
				if (M3U8DownloaderConfig.debugMode) {
					Log.w("M3U8Downloader", task.url, e)
				}
				task.state = M3U8Task.ERROR
				listener?.onDownloadError(task, e)
				next()
			}
		}
	}

	private fun prepare(task: M3U8Task, threads: ExecutorService) {
		ifRunning(task) {
			task.state = M3U8Task.PREPARE
			listener?.onDownloadPrepare(task)
		}
		// base becomes the variant's final url, so segment URIs resolve against the media playlist
		// and not the master.
		var (base, lines) = fetchPlaylist(URL(task.url), task)
		// A master playlist: follow its first variant.
		val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
		if (variant >= 0) {
			val uri = lines.drop(variant + 1).first { it.isNotBlank() && !it.startsWith("#") }
			fetchPlaylist(URL(base, uri.trim()), task).let { base = it.first; lines = it.second }
		}
		// remote url -> local file name
		val files = LinkedHashMap<String, String>()
		// A key line keeps its text with only the quoted URI replaced. Other tags and blank lines
		// stay as they are, and any remaining line is a segment URI replaced by its local name.
		val local = lines.map { raw ->
			val line = raw.trim()
			val key = KEY_URI.find(line)
			if (line.startsWith("#EXT-X-KEY") && key != null) {
				line.replaceRange(key.groups[1]!!.range, localName(files, URL(base, key.groupValues[1]), ".key"))
			} else if (line.isEmpty() || line.startsWith("#")) {
				line
			} else {
				localName(files, URL(base, line), ".ts")
			}
		}
		val dir = File(M3U8DownloaderConfig.getTempPath(), task.videoId)
		dir.mkdirs()
		val finish = {
			File(dir, PLAYLIST).writeText(local.joinToString("\n", postfix = "\n"))
			task.state = M3U8Task.SUCCESS
			listener?.onDownloadSuccess(task)
			next()
		}
		// A playlist with no segments or keys finishes at once.
		if (files.isEmpty()) {
			ifRunning(task, finish)
		}
		for ((remote, name) in files) {
			threads.execute {
				guard(task) {
					val size = fetchFile(task, URL(remote), File(dir, name))
					ifRunning(task) {
						// With three files, progress goes 0.33, 0.67 and 1.0, and the third
						// completion writes the playlist and reports success.
						done++
						task.totalSize += size
						task.progress = done / files.size.toFloat()
						task.state = M3U8Task.DOWNLOADING
						listener?.onDownloadProgress(task)
						if (done == files.size) {
							finish()
						}
					}
				}
			}
		}
	}

	/**
	 * Numbers files in first-seen order across keys and segments together: a key then two segments
	 * become 0.key, 1.ts and 2.ts. A repeated url keeps its first name.
	 */
	private fun localName(files: MutableMap<String, String>, url: URL, extension: String): String {
		return files.getOrPut(url.toString()) { files.size.toString() + extension }
	}

	private fun open(url: URL, task: M3U8Task): HttpURLConnection {
		val connection = url.openConnection() as HttpURLConnection
		connection.connectTimeout = M3U8DownloaderConfig.connTimeout
		connection.readTimeout = M3U8DownloaderConfig.connTimeout
		for ((name, value) in task.headers) {
			connection.setRequestProperty(name, value)
		}
		// Any status but 200, 206 included, throws; guard reports it as the task's error.
		if (connection.responseCode != HttpURLConnection.HTTP_OK) {
			throw IOException("HTTP " + connection.responseCode + " " + url)
		}
		return connection
	}

	// The playlist's lines and its url after redirects, which relative URIs are resolved against.
	private fun fetchPlaylist(url: URL, task: M3U8Task): Pair<URL, List<String>> {
		val connection = open(url, task)
		return Pair(connection.url, connection.inputStream.bufferedReader().use { it.readLines() })
	}

	// A file already on disk is kept, so a paused download resumes where it stopped.
	private fun fetchFile(task: M3U8Task, url: URL, file: File): Long {
		if (!file.exists()) {
			// The part file is created in the target folder so renameTo moves it within one
			// directory. The delete in finally removes it after a failed copy and finds nothing
			// after a rename.
			val part = File.createTempFile(file.name, null, file.parentFile)
			try {
				open(url, task).inputStream.use { input ->
					part.outputStream().use { output ->
						val buffer = ByteArray(8192)
						var count = input.read(buffer)
						while (count >= 0) {
							// Checked once per buffer, so a pause or next stops the transfer
							// within one read.
							if (running !== task) {
								throw InterruptedIOException("paused")
							}
							output.write(buffer, 0, count)
							count = input.read(buffer)
						}
					}
				}
				part.renameTo(file)
			} finally {
				part.delete()
			}
		}
		// A file already on disk adds its full length to totalSize.
		return file.length()
	}

	companion object {
		// The local playlist's name in the download folder.
		const val PLAYLIST = "local.m3u8"
		/**
		 * Captures the quoted value of URI="..." on a key line.
		 */
		private val KEY_URI = Regex("URI=\"([^\"]*)\"")
		private val instance = M3U8Downloader()

		fun getInstance(): M3U8Downloader {
			return instance
		}
	}
}
