/*
 * Makes the url-derived folder names: 32 hex characters, two per digest byte.
 */
package uts.sdk.modules.XFM3u8CacheServerUTS.utils

import java.security.MessageDigest

object MD5Utils {

	// Lowercase hex MD5 of the UTF-8 text.
	fun encode(text: String): String {
		return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
	}
}
