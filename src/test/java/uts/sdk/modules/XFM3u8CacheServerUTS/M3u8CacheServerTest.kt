package uts.sdk.modules.XFM3u8CacheServerUTS

import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import java.io.File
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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class M3u8CacheServerTest {
	private val loopback = InetAddress.getByName("127.0.0.1")
	private val src = Files.createTempDirectory("hls").toFile()
	private val hits = Collections.synchronizedList(ArrayList<String>())
	private val events = Collections.synchronizedList(ArrayList<String>())
	private val gate = CountDownLatch(1)
	private lateinit var origin: HttpServer
	private lateinit var base: String

	@Before
	fun setUp() {
		val app = RuntimeEnvironment.getApplication()
		UTSAndroid.setAppContext(app)
		AppHookProxy().onCreate(app)
		origin = HttpServer.create(InetSocketAddress(loopback, 0), 0)
		origin.executor = Executors.newCachedThreadPool()
		origin.createContext("/") { exchange ->
			val path = exchange.requestURI.path
			hits.add(path)
			if (path.startsWith("/slow/")) {
				gate.await(5, TimeUnit.SECONDS)
			}
			val file = File(src, path)
			// Every request must carry the headers given to start.
			if (file.isFile && exchange.requestHeaders.getFirst("X-Demo") == "1") {
				exchange.sendResponseHeaders(200, file.length())
				exchange.responseBody.use { it.write(file.readBytes()) }
			} else {
				exchange.sendResponseHeaders(404, -1)
			}
			exchange.close()
		}
		origin.start()
		base = "http://127.0.0.1:" + origin.address.port
		eventListenerByJs(ListenerOptionsJSONObject().apply {
			process = callback<ListenerResult> { events.add(it.type + " " + it.url + " " + (it.progress ?: it.error)) }
		})
	}

	@After
	fun tearDown() {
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
		fun to(via: String) = callback<UTSJSONObject> { out.add(it.toMap() + ("via" to via)) }
		call(to("success"), to("fail"), to("complete"))
		assertEquals(out[0] - "via", out.single { it["via"] == "complete" } - "via")
		return out[0]
	}

	private fun startServer(port: Int) = answer { ok, ko, done ->
		startServerByJs(StartServerOptionsJSONObject().also { it.port = port; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun start(url: String, threads: Int = 2) = answer { ok, ko, done ->
		startByJs(StartOptionsJSONObject().also { it.url = url; it.headers = _uO("X-Demo" to "1"); it.threadCount = threads; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun byUrl(entry: (DownloadOptionsJSONObject) -> Unit, url: String) = answer { ok, ko, done ->
		entry(DownloadOptionsJSONObject().also { it.url = url; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun cache(entry: (FileCacheOptionsJSONObject) -> Unit, url: String?) = answer { ok, ko, done ->
		entry(FileCacheOptionsJSONObject().also { it.url = url; it.success = ok; it.fail = ko; it.complete = done })
	}

	private fun freePort() = ServerSocket(0, 50, loopback).use { it.localPort }

	private fun serve(path: String, body: ByteArray) = body.also { File(src, path).apply { parentFile!!.mkdirs() }.writeBytes(it) }

	private fun of(url: String) = events.filter { it.contains(" $url ") }

	private fun await(what: String) {
		val end = System.currentTimeMillis() + 10_000
		while (events.none { it.startsWith(what) }) {
			assertTrue("no $what in $events", System.currentTimeMillis() < end)
			Thread.sleep(10)
		}
	}

	@Test
	fun serverStartsStopsAndFailsOnATakenPort() {
		val port = freePort()
		assertEquals(mapOf("status" to true, "via" to "success"), startServer(port))
		assertEquals(mapOf("status" to true, "via" to "success"), answer { ok, ko, done ->
			stopServerByJs(M3u8CacheOptionsJSONObject().also { it.success = ok; it.fail = ko; it.complete = done })
		})
		// Binding succeeds only because stopServer freed the port; holding it makes startServer fail.
		ServerSocket(port, 50, loopback).use {
			val answer = startServer(port)
			assertEquals("fail", answer["via"])
			assertEquals(false, answer["status"])
			assertNotNull(answer["errMsg"])
		}
	}

	@Test
	fun downloadsServesMeasuresAndClearsAPlaylist() {
		val key = serve("k.key", Random.nextBytes(16))
		val segments = listOf("v/s0.ts", "seg/s1.ts", "v/s2.ts").map { serve(it, Random.nextBytes(20_000)) }
		serve("master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\nv/index.m3u8\n".toByteArray())
		serve("v/index.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-KEY:METHOD=AES-128,URI=\"../k.key\"\n" +
				"#EXTINF:2,\ns0.ts\n#EXTINF:2,\n/seg/s1.ts\n#EXTINF:2,\n$base/v/s2.ts\n#EXT-X-ENDLIST\n").toByteArray())
		startServer(freePort())
		val url = "$base/master.m3u8"
		assertEquals("success", start(url)["via"])
		await("onDownloadSuccess")
		assertEquals(listOf("onDownloadPrepare", "onDownloadProgress", "onDownloadProgress", "onDownloadProgress",
				"onDownloadProgress", "onDownloadSuccess").map { "$it $url" },
				events.map { it.substringBeforeLast(' ') })
		assertEquals("100.0", events[4].substringAfterLast(' '))

		val finished = byUrl(::isDownloadFinishByJs, url)
		val localUrl = URL(finished["localUrl"] as String)
		assertTrue(localUrl.path.startsWith("/" + finished["videoId"] + "/"))
		val playlist = localUrl.readText()
		val names = playlist.lines().mapNotNull { Regex("URI=\"(.*)\"").find(it)?.groupValues?.get(1) ?: it.takeUnless { it.isEmpty() || it.startsWith("#") } }
		assertEquals((listOf(key) + segments).map { it.toList() }, names.map { URL(localUrl, it).readBytes().toList() })
		assertEquals(mapOf("status" to false, "videoId" to finished["videoId"], "errMsg" to "Already downloaded completion", "via" to "fail"), start(url))

		val size = cache(::getCacheSizeByJs, url)["cacheSize"] as String
		assertEquals("0.06", size)
		assertTrue((cache(::getCacheSizeByJs, null)["cacheSize"] as String).toDouble() >= size.toDouble())
		assertEquals(mapOf("status" to true, "via" to "success"), cache(::clearCacheByJs, url))
		assertEquals("download incomplete", byUrl(::isDownloadFinishByJs, url)["errMsg"])
		assertEquals("0.00", cache(::getCacheSizeByJs, url)["cacheSize"])
	}

	@Test
	fun pausesQueuesFailsOnAMissingPlaylistAndResumes() {
		serve("a.ts", Random.nextBytes(1000))
		serve("slow/b.ts", Random.nextBytes(1000))
		serve("slow.m3u8", "#EXTM3U\n#EXTINF:2,\na.ts\n#EXTINF:2,\nslow/b.ts\n".toByteArray())
		val slow = "$base/slow.m3u8"
		val missing = "$base/missing.m3u8"
		start(slow, 1)
		await("onDownloadProgress")
		start(missing)
		assertEquals("success", byUrl(::pauseByJs, slow)["via"])
		await("onDownloadError")
		assertEquals(listOf("onDownloadPrepare $slow null", "onDownloadProgress $slow 50.0", "onDownloadPending $missing null",
				"onDownloadPause $slow null", "onDownloadPrepare $missing null", "onDownloadError $missing HTTP 404 $missing"), events)
		gate.countDown()
		start(slow, 1)
		await("onDownloadSuccess")
		assertEquals(listOf("onDownloadPrepare", "onDownloadProgress", "onDownloadProgress", "onDownloadSuccess"),
				of(slow).drop(3).map { it.split(' ')[0] })
		assertEquals(1, hits.count { it == "/a.ts" })
		assertEquals(2, hits.count { it == "/slow/b.ts" })
	}
}
