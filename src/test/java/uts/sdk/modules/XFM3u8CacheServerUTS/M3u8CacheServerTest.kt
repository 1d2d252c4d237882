/*
 * Checks the HLS download cache module end to end against a loopback origin server that serves
 * files written into a temp folder. Each entry point is called with success, fail and complete
 * callbacks through answer. answer returns the first answer, tagged with the callback it came
 * through, and checks that complete repeated it. Download progress is read from the events list,
 * which the one listener registered in setUp fills, and await polls that list because downloads
 * run on their own threads. The gate latch holds any origin request under /slow/, so a test can
 * catch a download mid-segment, pause it or let it time out. tearDown opens the gate before
 * stopping everything.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import android.app.Application
import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uts.sdk.modules.XFM3u8CacheServerUTS.server.M3U8HttpServer
import uts.sdk.modules.XFM3u8CacheServerUTS.utils.MD5Utils

@RunWith(RobolectricTestRunner::class)
class M3u8CacheServerTest {
	private val loopback = InetAddress.getByName("127.0.0.1")
	private val src = Files.createTempDirectory("hls").toFile()
	/**
	 * Origin handler threads and download threads append to these while tests read them, hence the
	 * synchronized lists.
	 */
	private val hits = Collections.synchronizedList(ArrayList<String>())
	private val events = Collections.synchronizedList(ArrayList<String>())
	/**
	 * Counted down once, by a test or by tearDown; requests under /slow/ wait on it.
	 */
	private val gate = CountDownLatch(1)
	/**
	 * The plain success answer; tests add videoId, localUrl or cacheSize to it.
	 */
	private val ok = mapOf("status" to true, "via" to "success")
	private val app: Application get() = RuntimeEnvironment.getApplication()
	/**
	 * Set by the app hook in setUp to cacheDir/M3u8Downloader, as onCreateSavesUnderTheCacheDir
	 * checks.
	 */
	private val saveDir get() = File(M3U8DownloaderConfig.getTempPath()!!)
	private lateinit var origin: HttpServer
	private lateinit var base: String
	// The sample's key and segments, in playlist order.
	private lateinit var files: List<ByteArray>

	@Before
	fun setUp() {
		UTSAndroid.setAppContext(app)
		AppHookProxy().onCreate(app)
		origin = HttpServer.create(InetSocketAddress(loopback, 0), 0)
		// A pooled executor lets other requests run while a /slow/ one waits on the gate.
		origin.executor = Executors.newCachedThreadPool()
		origin.createContext("/") { exchange ->
			val path = exchange.requestURI.path
			hits.add(path)
			if (path.startsWith("/slow/")) {
				// At most 5 seconds, so a test that never opens the gate still gets its request
				// answered.
				gate.await(5, TimeUnit.SECONDS)
			}
			val file = File(src, path)
			// Every request must carry the headers given to start.
			if (file.isFile && exchange.requestHeaders.getFirst("X-Demo") == "1") {
				exchange.sendResponseHeaders(200, file.length())
				exchange.responseBody.use { it.write(file.readBytes()) }
			} else {
				// A file that exists but was asked for without X-Demo: 1 also lands here, so a
				// download succeeds only if the playlist, key and segment requests all carry
				// start's headers.
				exchange.sendResponseHeaders(404, -1)
			}
			exchange.close()
		}
		origin.start()
		base = "http://127.0.0.1:" + origin.address.port
		eventListenerByJs(ListenerOptionsJSONObject().apply {
			// Each event becomes "type url progress-or-error", for example "onDownloadProgress
			// <url> 50.0"; events with neither show null.
			process = callback<ListenerResult> { events.add(it.type + " " + it.url + " " + (it.progress ?: it.error)) }
		})
	}

	@After
	fun tearDown() {
		// Opening the gate first lets held origin requests finish before the origin stops.
		gate.countDown()
		stopServerByJs(M3u8CacheOptionsJSONObject())
		origin.stop(0)
		src.deleteRecursively()
	}

	private fun <T> callback(body: (T) -> Unit) = object : UTSCallback() {
		@Suppress("UNCHECKED_CAST")
		override fun invoke(vararg args: Any?): Any? {
			body(args[0] as T)
			return null
		}
	}

	// Runs one entry point and returns its one answer, with "via" telling success or fail.
	private fun answer(call: (UTSCallback, UTSCallback, UTSCallback) -> Unit): Map<String, Any?> {
		val out = ArrayList<Map<String, Any?>>()
		// Each callback tags its payload with the name it was called by.
		fun to(via: String) = callback<UTSJSONObject> { out.add(it.toMap() + ("via" to via)) }
		call(to("success"), to("fail"), to("complete"))
		// Exactly one complete must arrive, carrying the same payload as the first answer, which
		// is the success or fail one.
		assertEquals(out[0] - "via", out.single { it["via"] == "complete" } - "via")
		return out[0]
	}

	private fun startServer(port: Int?, path: String? = null) = answer { ok, ko, done ->
		startServerByJs(StartServerOptionsJSONObject().also { it.port = port; it.path = path; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun stopServer() = answer { ok, ko, done ->
		stopServerByJs(M3u8CacheOptionsJSONObject().also { it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun start(url: String, threads: Int = 2, timeout: Int = 5) = answer { ok, ko, done ->
		startByJs(StartOptionsJSONObject().also {
			it.url = url; it.headers = _uO("X-Demo" to "1"); it.threadCount = threads; it.connTimeout = timeout
			it.success = ok; it.fail = ko; it.complete = done
		})
	}

	private fun byUrl(entry: (DownloadOptionsJSONObject) -> Unit, url: String) = answer { ok, ko, done ->
		entry(DownloadOptionsJSONObject().also { it.url = url; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun cache(entry: (FileCacheOptionsJSONObject) -> Unit, url: String?) = answer { ok, ko, done ->
		entry(FileCacheOptionsJSONObject().also { it.url = url; it.success = ok; it.fail = ko; it.complete = done })
	}

	/**
	 * Binds an ephemeral port and releases it at once, so a server can bind it next.
	 */
	private fun freePort() = ServerSocket(0, 50, loopback).use { it.localPort }

	private fun serve(path: String, body: ByteArray) = body.also { File(src, path).apply { parentFile!!.mkdirs() }.writeBytes(it) }

	private fun playlist(name: String, vararg uris: String): String {
		// Each URI gets a 2-second EXTINF line; with no URIs the playlist is only the header and
		// ENDLIST.
		serve(name, ("#EXTM3U\n" + uris.joinToString("") { "#EXTINF:2,\n$it\n" } + "#EXT-X-ENDLIST\n").toByteArray())
		return "$base/$name"
	}

	// Two segments; the second waits at the origin until the gate opens.
	private fun slow(): String {
		serve("a.ts", Random.nextBytes(1000))
		serve("slow/b.ts", Random.nextBytes(1000))
		return playlist("slow.m3u8", "a.ts", "slow/b.ts")
	}

	// A master playlist whose first variant has a key and relative, rooted and absolute segment URIs.
	private fun sample(): String {
		// Kept in playlist order, key first, so localUrlPlaysFromTheLocalServer can compare the
		// local bytes with them in order.
		files = listOf("k.key" to 16, "v/s0.ts" to 20_000, "seg/s1.ts" to 20_000, "v/s2.ts" to 20_000).map { serve(it.first, Random.nextBytes(it.second)) }
		// Only the first variant is fetched, so w/index.m3u8 needs no file.
		serve("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nv/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=9\nw/index.m3u8\n".toByteArray())
		// The key URI is relative to v/ and resolves to /k.key; s0 is relative, s1 rooted and s2
		// absolute.
		serve("v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"../k.key\"\n" +
				"#EXTINF:2,\ns0.ts\n#EXTINF:2,\n/seg/s1.ts\n#EXTINF:2,\n$base/v/s2.ts\n#EXT-X-ENDLIST\n").toByteArray())
		return "$base/master.m3u8"
	}

	private fun download(url: String = sample()) = url.also { start(it); await("onDownloadSuccess", it) }

	// A copy first: download threads add events while this reads.
	private fun of(url: String) = ArrayList(events).filter { it.contains(" $url ") }

	private fun await(what: String, url: String) {
		// Polls every 10 ms for up to 10 seconds, and a failure lists every event seen.
		val end = System.currentTimeMillis() + 10_000
		while (of(url).none { it.startsWith(what) }) {
			assertTrue("no $what in $events", System.currentTimeMillis() < end)
			Thread.sleep(10)
		}
	}

	/**
	 * videoId is the MD5 of the download URL, the same id that names its folder on the local
	 * server.
	 */
	private fun fail(url: String, errMsg: String) = mapOf("status" to false, "videoId" to MD5Utils.encode(url), "errMsg" to errMsg, "via" to "fail")

	/**
	 * Reads only the status, so a 404 gives 404 instead of the exception readText would throw.
	 */
	private fun status(url: URL) = (url.openConnection() as HttpURLConnection).responseCode

	@Test
	fun onCreateSavesUnderTheCacheDir() {
		for (hook in listOf<(Application) -> Unit>(AppHookProxy()::onCreate, AppHookProxyByJs()::onCreateByJs)) {
			M3U8DownloaderConfig.setSaveDir(src.path)
			hook(app)
			// Whatever save dir was set before, both hooks put it back under the cache dir.
			assertEquals(app.cacheDir.path + "/M3u8Downloader", M3U8DownloaderConfig.getTempPath())
		}
	}

	@Test
	fun startServerServesItsPathOrFailsOnATakenPort() {
		val port = freePort()
		serve("root/a.txt", "hi".toByteArray())
		// With a path given, the server serves that folder: root/a.txt is at /a.txt.
		assertEquals(ok, startServer(port, "$src/root"))
		assertEquals("hi", URL("http://127.0.0.1:$port/a.txt").readText())
		// No port and no path: 8686 over the cache dir, held here (or elsewhere), so the start fails.
		val held = runCatching { ServerSocket(8686, 50, loopback) }.getOrNull()
		try {
			val answer = startServer(null)
			assertEquals(listOf("fail", false), listOf(answer["via"], answer["status"]))
			assertNotNull(answer["errMsg"])
		} finally {
			held?.close()
		}
		assertEquals(8686, M3U8HttpServer.DEFAULT_PORT)
		assertEquals(app.cacheDir.path + "/M3u8Downloader", M3U8DownloaderConfig.getTempPath())
	}

	@Test
	fun stopServerFreesThePort() {
		val port = freePort()
		startServer(port)
		assertEquals(ok, stopServer())
		// The bind throws if the stopped server still held the port.
		ServerSocket(port, 50, loopback).close()
	}

	@Test
	fun startDownloadsTheFirstVariantWithItsKeyAndSegmentsOnce() {
		val url = sample()
		assertEquals(ok + ("videoId" to MD5Utils.encode(url)), start(url))
		await("onDownloadSuccess", url)
		// Sorted because two threads fetch in any order; each file appears once, and the second
		// variant's playlist never.
		assertEquals(listOf("/k.key", "/master.m3u8", "/seg/s1.ts", "/v/index.m3u8", "/v/s0.ts", "/v/s2.ts"), hits.sorted())
		// A finished URL is refused on a second start.
		assertEquals(fail(url, "Already downloaded completion"), start(url))
	}

	@Test
	fun pauseStopsARunningDownloadAndStartResumesIt() {
		val url = slow()
		// One thread, so a.ts is done and slow/b.ts is held at the gate when the first progress
		// event arrives.
		start(url, 1)
		await("onDownloadProgress", url)
		assertEquals(ok + ("videoId" to MD5Utils.encode(url)), byUrl(::pauseByJs, url))
		// The pause event has arrived by the time pause answers.
		assertEquals("onDownloadPause $url null", events.last())
		assertEquals(fail(url, "download incomplete"), byUrl(::isDownloadFinishByJs, url))
		gate.countDown()
		start(url, 1)
		await("onDownloadSuccess", url)
		// drop(10) cuts "onDownload" off each type; after resuming, two progress events come
		// before success.
		assertEquals(listOf("Prepare", "Progress", "Pause", "Prepare", "Progress", "Progress", "Success"), events.map { it.split(' ')[0].drop(10) })
		// a.ts is not fetched again, while slow/b.ts is fetched twice, once by the paused run and
		// once by the resumed one.
		assertEquals(listOf(1, 2), listOf("/a.ts", "/slow/b.ts").map { path -> hits.count { it == path } })
	}

	@Test
	fun isDownloadFinishAnswersTheLocalUrlOnceDownloaded() {
		val port = freePort()
		startServer(port)
		val url = sample()
		val id = MD5Utils.encode(url)
		assertEquals(fail(url, "download incomplete"), byUrl(::isDownloadFinishByJs, url))
		download(url)
		// The local URL is the local server's port, the videoId folder and local.m3u8.
		assertEquals(ok + ("videoId" to id) + ("localUrl" to "http://127.0.0.1:$port/$id/local.m3u8"), byUrl(::isDownloadFinishByJs, url))
	}

	@Test
	fun getCacheSizeMeasuresOneDownloadOrTheWholeSaveDir() {
		val url = download()
		File(saveDir, "other/big").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1 shl 20))
		// The key and three segments are 16 + 3 × 20,000 = 60,016 bytes, about 0.057 MiB, answered
		// as "0.06" with the playlists; adding the 1,048,576-byte file gives "1.06".
		assertEquals(ok + ("cacheSize" to "0.06"), cache(::getCacheSizeByJs, url))
		assertEquals(ok + ("cacheSize" to "1.06"), cache(::getCacheSizeByJs, null))
	}

	@Test
	fun clearCacheRemovesOnlyThatDownload() {
		val url = download()
		File(saveDir, "other").mkdirs()
		assertEquals(ok, cache(::clearCacheByJs, url))
		// Only the unrelated folder is left.
		assertEquals(listOf("other"), saveDir.list()!!.toList())
		assertEquals(fail(url, "download incomplete"), byUrl(::isDownloadFinishByJs, url))
	}

	@Test
	fun eventListenerReportsEveryStepOfTheQueue() {
		val slow = slow()
		val other = "$base/other.m3u8"
		val missing = "$base/missing.m3u8"
		start(slow, 1)
		await("onDownloadProgress", slow)
		start(other)
		start(missing)
		byUrl(::pauseByJs, other)
		// Opening the gate lets slow finish; the queue then runs missing, while other stays paused
		// and never prepares.
		gate.countDown()
		await("onDownloadError", missing)
		// Each start made while another download runs is reported as pending, and missing prepares
		// only after slow's success, so one download runs at a time.
		assertEquals(listOf("onDownloadPrepare $slow null", "onDownloadProgress $slow 50.0", "onDownloadPending $other null",
				"onDownloadPending $missing null", "onDownloadPause $other null", "onDownloadProgress $slow 100.0",
				"onDownloadSuccess $slow 100", "onDownloadPrepare $missing null", "onDownloadError $missing HTTP 404 $missing"), events)
	}

	@Test
	fun localUrlPlaysFromTheLocalServer() {
		startServer(freePort())
		val local = URL(byUrl(::isDownloadFinishByJs, download())["localUrl"] as String)
		// Names are taken from URI="..." attributes and from non-comment lines, in playlist order:
		// the key, then the three segments.
		val names = local.readText().lines().mapNotNull { Regex("URI=\"(.*)\"").find(it)?.groupValues?.get(1) ?: it.takeUnless { it.isEmpty() || it.startsWith("#") } }
		val urls = names.map { URL(local, it) }
		// Every name resolves to the local server, so nothing plays from the origin.
		assertTrue(names.toString(), urls.all { it.authority == local.authority })
		assertEquals(files.map { it.toList() }, urls.map { it.readBytes().toList() })
		assertEquals(404, status(URL(local, "missing.ts")))
	}

	@Test
	fun failedSegmentsEndTheirDownloadAndTheQueueGoesOn() {
		val slow = slow()
		val broken = playlist("broken.m3u8", "a.ts", "gone.ts")
		start(broken, 1)
		// connTimeout (seconds) bounds the wait for the held segment.
		start(slow, 1, 1)
		await("onDownloadError", slow)
		// broken fails on its missing segment, and slow fails on the 1-second read timeout well
		// before the gate's 5 seconds.
		assertEquals(listOf("onDownloadError $broken HTTP 404 $base/gone.ts", "onDownloadError $slow Read timed out"), events.filter { it.startsWith("onDownloadError") })
		assertEquals(fail(broken, "download incomplete"), byUrl(::isDownloadFinishByJs, broken))
	}

	@Test
	fun emptyFinishedAndRepeatedDownloads() {
		val empty = playlist("empty.m3u8")
		start(empty)
		await("onDownloadSuccess", empty)
		// An empty playlist goes straight from prepare to success, with no progress event.
		assertEquals(listOf("onDownloadPrepare $empty null", "onDownloadSuccess $empty 100"), events)
		assertEquals(fail(empty, "Already downloaded completion"), byUrl(::pauseByJs, empty))
		val slow = slow()
		start(slow, 1)
		start(slow, 1)
		await("onDownloadProgress", slow)
		// The second start of a running URL added no second prepare.
		assertEquals(listOf("onDownloadPrepare $slow null", "onDownloadProgress $slow 50.0"), of(slow))
	}

	@Test
	fun serverMovesOnRestartAndServesNothingOutsideTheSaveDir() {
		val first = freePort()
		val port = freePort()
		startServer(first)
		startServer(port)
		// The first port is free again, so the second start moved the server rather than adding
		// one.
		ServerSocket(first, 50, loopback).close()
		File(saveDir, "in.txt").apply { parentFile!!.mkdirs() }.writeText("in")
		File(app.cacheDir, "secret").writeText("out")
		val root = "http://127.0.0.1:$port/"
		// %2e%2e steps out of the web root, the save dir, and M3u8Downloader steps back in, so the
		// file is served.
		assertEquals("in", URL(root + "%2e%2e/M3u8Downloader/in.txt").readText())
		// A file outside the save dir and the root itself both answer 404.
		assertEquals(listOf(404, 404), listOf(status(URL(root + "%2e%2e/secret")), status(URL(root))))
	}

	@Test
	fun cacheCallsOnAMissingSaveDir() {
		File(saveDir, "x").mkdirs()
		assertEquals(ok, cache(::clearCacheByJs, null))
		// Clearing with no URL removes the whole save dir.
		assertFalse(saveDir.exists())
		// With no save dir, cacheSize is the number 0, not a formatted string.
		assertEquals(ok + ("cacheSize" to 0), cache(::getCacheSizeByJs, null))
		// With the save dir gone, a clear is refused with status false, yet the answer still comes
		// through success.
		assertEquals(mapOf("status" to false, "errMsg" to "The web root path is not set", "via" to "success"), cache(::clearCacheByJs, null))
	}
}
