/*
 * Measures and removes download folders.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS.utils

import java.io.File

object FileOperator {

	// Size of the files under file, in megabytes; 0 when it does not exist.
	fun getDirSize(file: File): Number {
		// 3145728 bytes in all gives 3.0.
		return file.walk().filter { it.isFile }.sumOf { it.length() } / (1024.0 * 1024.0)
	}

	fun deleteFile(file: File) {
		file.deleteRecursively()
	}
}
