/*
 * On application creation, points the M3U8 downloader's save directory at a M3u8Downloader folder
 * inside the app cache, with debug mode off.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS

import android.app.Application
import io.dcloud.uts.UTSAndroidHookProxy

open class AppHookProxy : UTSAndroidHookProxy {

	override fun onCreate(application: Application) {
		val sPath: String = application.getCacheDir().getPath() + "/M3u8Downloader";
		M3U8DownloaderConfig.build(application).setSaveDir(sPath).setDebugMode(false);
	}
}
