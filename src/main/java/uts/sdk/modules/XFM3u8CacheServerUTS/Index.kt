/*
 * Exposes an M3U8 download cache to script callers: it configures and starts a local HTTP server,
 * starts and pauses downloads, reports whether a download has finished, measures and deletes
 * cached files, and forwards download events. Every operation goes through the M3U8Downloader
 * singleton and M3U8DownloaderConfig, so the save directory, thread count and timeout set by one
 * call stay in place for later calls. Results reach the caller as a UTS object passed to success
 * or fail and then to complete. Each ByJs function copies a JSON-shaped options object into the
 * typed options and calls the matching function. Cached entries are named by MD5Utils.encode of
 * the URL, and that same value is returned as videoId.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import io.dcloud.uts.Date
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.plus
import io.dcloud.uts.resolveUTSKeyIterator
import io.dcloud.uts.toFixed

import java.io.File

import uts.sdk.modules.XFM3u8CacheServerUTS.bean.M3U8Task
import uts.sdk.modules.XFM3u8CacheServerUTS.server.M3U8HttpServer
import uts.sdk.modules.XFM3u8CacheServerUTS.utils.FileOperator
import uts.sdk.modules.XFM3u8CacheServerUTS.utils.MD5Utils

/**
 * Sets the save directory and the port, then restarts the server. The directory defaults to the
 * app cache dir plus "/M3u8Downloader", and the port defaults to 8686. No callback is invoked
 * here; IBaseControlServer invokes them when the server reports its outcome.
 */
val startServer = fun(options: StartServerOptions){
	val appContext = UTSAndroid.getAppContext()!!
	if(options.path == null){
		var cachePath = appContext.getCacheDir().getPath();
		cachePath = "$cachePath/M3u8Downloader";
		M3U8DownloaderConfig.build(appContext).setSaveDir(cachePath).setDebugMode(false);
	} else {
		M3U8DownloaderConfig.build(appContext).setSaveDir(options.path!!).setDebugMode(false);
	}
	if(options.port == null){
		// The port is written into a static field rather than passed to the server, so it must be
		// set before startM3u8Server runs.
		M3U8HttpServer.DEFAULT_PORT = 8686;
	}else{
		M3U8HttpServer.DEFAULT_PORT = options.port as Int;
	}
	// The running server is stopped first, so each call starts a fresh server with the settings
	// written just above.
	M3U8Downloader.getInstance().stopM3u8Server();
	M3U8Downloader.getInstance().startM3u8Server(IBaseControlServer(options)); 
}

/**
 * Reports status true without inspecting any outcome of stopM3u8Server, and fail is never invoked.
 */
val stopServer = fun(options:M3u8CacheOptions){

    M3U8Downloader.getInstance().stopM3u8Server();
	val data = _uO(
        "status" to true
    )
    options.success?.invoke(data)
    options.complete?.invoke(data)
}


val start = fun(options: StartOptions){
	// Null, zero or negative values keep the default. For example, threadCount -2 leaves 5
	// threads, and connTimeout 0 leaves 15.
	var threadCount = 5;
	if(options.threadCount != null ){
		if((options.threadCount as Int) > 0){
			threadCount = options.threadCount as Int;
		}
	}
	
	var connTimeout = 15;
	if(options.connTimeout != null ){
		if((options.connTimeout as Int) > 0){
			connTimeout = options.connTimeout as Int;
		}
	}
	
	var headers =  _uO();
	if(options.headers != null){
		headers = options.headers as UTSJSONObject;
	}
	
	// Each header value is cast to String, so a non-string value such as a number throws here,
	// before any download starts.
	val headersMap = Map<String,String>()
	val jsonMap = headers.toMap()
	for (key in resolveUTSKeyIterator(jsonMap.keys)) {
	    val value = jsonMap[key] as String
		headersMap.set(key,value);
	}
	
	val appContext = UTSAndroid.getAppContext()!!
	M3U8DownloaderConfig.build(appContext)
			.setThreadCount(threadCount)
			.setConnTimeout(connTimeout * 1000);
	val isExist = M3U8Downloader.getInstance().checkM3U8IsExist(options.url)
	// A URL that checkM3U8IsExist reports as already downloaded goes to fail with "Already
	// downloaded completion", and no download is requested.
	if(isExist){
		val data = _uO(
			"status" to false,
			"videoId" to MD5Utils.encode(options.url),
			"errMsg" to "Already downloaded completion"
		)
		options.fail?.invoke(data)
		
		options.complete?.invoke(data)
		return;
	}
	
	M3U8Downloader.getInstance().download(options.url,headersMap);
	
	// Success means only that the download was requested; progress and completion arrive through
	// the listener installed by eventListener.
	val data = _uO(
		"status" to true,
		"videoId" to MD5Utils.encode(options.url)
	)
	options.success?.invoke(data)
	
	options.complete?.invoke(data)
}


/**
 * Uses the same existence check as start, so pausing a URL that is already fully downloaded goes
 * to fail instead of calling pause.
 */
val pause = fun(options: DownloadOptions){

	val isExist = M3U8Downloader.getInstance().checkM3U8IsExist(options.url)
	if(isExist){
		val data = _uO(
			"status" to false,
			"videoId" to MD5Utils.encode(options.url),
			"errMsg" to "Already downloaded completion"
		)
		options.fail?.invoke(data)
		
		options.complete?.invoke(data)
		return;
	}
	M3U8Downloader.getInstance().pause(options.url);
	
	val data = _uO(
		"status" to true,
		"videoId" to MD5Utils.encode(options.url)
	)
	options.success?.invoke(data)
	
	options.complete?.invoke(data)
}

val isDownloadFinish = fun(options: DownloadOptions){

	val isExist = M3U8Downloader.getInstance().checkM3U8IsExist(options.url)
	
	if(isExist){
		
		//创建本地可以访问的前缀
		var localHttpUrl = M3U8Downloader.getInstance().createLocalHttpUrl(options.url)
		
		val data = _uO(
			"status" to true,
			"videoId" to MD5Utils.encode(options.url),
			"localUrl" to localHttpUrl
		)
		options.success?.invoke(data)
		
		options.complete?.invoke(data)
		
	}else{
		val data = _uO(
			"status" to false,
			"videoId" to MD5Utils.encode(options.url),
			"errMsg" to "download incomplete"
		)
		options.fail?.invoke(data)
		options.complete?.invoke(data)
	}
}

/**
 * Measures sizes under M3U8DownloaderConfig.getTempPath(). A null path or a missing directory is
 * reported as size 0 with status true, not as a failure.
 */
val getCacheSize = fun(options: FileCacheOptions){
	val webRootPath = M3U8DownloaderConfig.getTempPath();
	
	var cacheSize: Number = 0;
	
	if(webRootPath == null){
		val data = _uO(
			"status" to true,
			"cacheSize" to cacheSize
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}
	val webRootFile = File(webRootPath);
	//不存在根目录
	if(!webRootFile.exists()){
		val data = _uO(
			"status" to true,
			"cacheSize" to cacheSize
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}
	
	//获取指定url的缓存大小
	if(options.url != null){
		// With a url, only the subdirectory named by that URL's MD5 is measured; without one, the
		// whole temp directory is measured.
		val m3u8Name = MD5Utils.encode(options.url!!);
		val m3u8File = File(webRootFile,m3u8Name);
		cacheSize = FileOperator.getDirSize(m3u8File)
		val data = _uO(
			"status" to true,
			"cacheSize" to cacheSize.toFixed(2)
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}else{
		//获取全部缓存大小
		cacheSize = FileOperator.getDirSize(webRootFile)
		val data = _uO(
			"status" to true,
			"cacheSize" to cacheSize.toFixed(2)
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}

}

/**
 * When the temp path is null or missing, success is still invoked but with status false and an
 * errMsg, so callers must check status rather than rely on fail.
 */
val clearCache = fun(options: FileCacheOptions){
	
	val webRootPath = M3U8DownloaderConfig.getTempPath();
	
	if(webRootPath == null){
		val data = _uO(
			"status" to false,
			"errMsg" to "The web root path is not set"
		)
		options.success?.invoke(data)
		
		options.complete?.invoke(data)
		
		return;
	}
	val webRootFile = File(webRootPath);
	//不存在根目录
	if(!webRootFile.exists()){
		val data = _uO(
			"status" to false,
			"errMsg" to "The web root path is not set"
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}
	
	//删除指定url的缓存
	if(options.url != null){
		val m3u8Name = MD5Utils.encode(options.url!!);
		val m3u8File = File(webRootFile,m3u8Name);
		// Deletes only the entry named by the URL's MD5, leaving other cached videos in place.
		FileOperator.deleteFile(m3u8File);
		val data = _uO(
			"status" to true
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}else{
		//删除所有
		FileOperator.deleteFile(webRootFile);
		val data = _uO(
			"status" to true
		)
		options.success?.invoke(data)
		options.complete?.invoke(data)
		return;
	}

}



/**
 * Installs a listener on the downloader singleton. Each event is turned into a ListenerResult
 * carrying a timestamp, the event name, URL, videoId and state, and is passed to process.
 */
fun eventListener(options: ListenerOptions){
	class IIOnDownloadListener : OnM3U8DownloadListener {
		private var listenerOptions: ListenerOptions;
		public constructor(listenerOptions: ListenerOptions) : super() {
			this.listenerOptions = listenerOptions;
		}
		
		override fun onDownloadSuccess(m3U8Task : M3U8Task) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadSuccess",
				url = m3U8Task.url,
				videoId =  m3U8Task.videoId,
				state =  m3U8Task.state,
				totalSize = m3U8Task.getFormatTotalSize(),
				progress = "100"
			);
			listenerOptions.process?.invoke(result)
		}
		
		override fun onDownloadPending(m3U8Task : M3U8Task) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadPending",
				url = m3U8Task.url,
				videoId =  m3U8Task.videoId,
				state =  m3U8Task.state
			);
			listenerOptions.process?.invoke(result)
		}
		
		override fun onDownloadPause(m3U8Task : M3U8Task) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadPause",
				url =  m3U8Task.url,
				videoId =  m3U8Task.videoId,
				state =  m3U8Task.state
			);
			listenerOptions.process?.invoke(result)
		}


		override fun onDownloadProgress(m3U8Task : M3U8Task) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadProgress",
				url =  m3U8Task.url,
				videoId =  m3U8Task.videoId,
				state =  m3U8Task.state,
				progress = (m3U8Task.progress * 100) + ""
			);
			listenerOptions.process?.invoke(result)
		}


		override fun onDownloadPrepare( m3U8Task :  M3U8Task) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadPrepare",
				url = m3U8Task.url,
				videoId =  m3U8Task.videoId,
				state =  m3U8Task.state
			);
			listenerOptions.process?.invoke(result)
		}


		override fun onDownloadError( m3U8Task :  M3U8Task,  errorMessage :  Throwable) {
			var result:  ListenerResult = ListenerResult(
				timeStamp = Date().getTime(),
				type = "onDownloadError",
				url = m3U8Task.url,
				videoId = m3U8Task.videoId,
				state =  m3U8Task.state,
				error =  errorMessage.message
			);
			listenerOptions.process?.invoke(result)
		}
	}
	M3U8Downloader.getInstance().setOnM3U8DownloadListener(IIOnDownloadListener(options));
	
}

/**
 * Wraps the JSON object's callbacks in lambdas that forward to them, so the typed startServer can
 * store them in IBaseControlServer.
 */
fun startServerByJs(options: StartServerOptionsJSONObject) {
	val stateOptions : StartServerOptions = StartServerOptions(
		port = options.port,path = options.path,
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
    startServer(stateOptions)
}

fun stopServerByJs(options: M3u8CacheOptionsJSONObject) {
	val value = M3u8CacheOptions(
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	stopServer(value)
}




/**
 * process is wrapped the same way, so every event from the installed listener reaches the JSON
 * object's process callback.
 */
fun eventListenerByJs(options: ListenerOptionsJSONObject) {
	val value = ListenerOptions(
		process = {
			 options.process?.invoke(it)
		}
	)
	eventListener(value)
}

fun startByJs(options: StartOptionsJSONObject) {
	var startOptions : StartOptions = StartOptions(
		url = options.url,
		headers = options.headers,
		threadCount = options.threadCount,
		connTimeout = options.connTimeout,
		success = {
			options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	start(startOptions)
}

fun pauseByJs(options: DownloadOptionsJSONObject) {
	var downloadOptions : DownloadOptions = DownloadOptions(
		url = options.url,
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	pause(downloadOptions)
}

fun isDownloadFinishByJs(options: DownloadOptionsJSONObject) {
	var downloadOptions : DownloadOptions = DownloadOptions(
		url = options.url,
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	isDownloadFinish(downloadOptions)
}

fun getCacheSizeByJs(options: FileCacheOptionsJSONObject) {
	var fileCacheOptions : FileCacheOptions = FileCacheOptions(
		url = options.url,
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	getCacheSize(fileCacheOptions)
}

fun clearCacheByJs(options: FileCacheOptionsJSONObject) {
	var fileCacheOptions : FileCacheOptions = FileCacheOptions(
		url = options.url,
		success = {
			 options.success?.invoke(it)
		},
		fail = {
			options.fail?.invoke(it)
		},
		complete = {
			options.complete?.invoke(it)
		}
	)
	clearCache(fileCacheOptions)
}

/**
 * Turns the server's onComplete report into callbacks. A true result sends status true to success
 * and then complete; a false result sends status false with errMsg to fail and then complete.
 */
class IBaseControlServer : BaseControlServer {
	/**
	 * Declared nullable but assigned in the only constructor, so the !! reads below find it set.
	 */
	private var options: StartServerOptions? = null;
	constructor(options: StartServerOptions){
		this.options = options;
	}
	override fun onComplete (result : Boolean, errMsg : String?){
		if(result){
			val data = _uO(
				"status" to true
			)
			options!!.success?.invoke(data)
			options!!.complete?.invoke(data)
		}else{
			val data = _uO(
				"status" to false,
				"errMsg" to errMsg
			)
			options!!.fail?.invoke(data)
			options!!.complete?.invoke(data)
		}
		
	}
}
