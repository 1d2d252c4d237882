// Stand-in for the UTS runtime (not served by any registry): the script built-ins (Date, Map,
// number formatting and string concatenation) as compiled UTS code calls them.
package io.dcloud.uts

open class Date {
	private val time = System.currentTimeMillis()

	fun getTime(): Number = time
}

open class Map<K, V> : LinkedHashMap<K, V>()

fun <T> resolveUTSKeyIterator(keys: Iterable<T>): Iterable<T> = keys

fun Number.toFixed(digits: Number): String = String.format(java.util.Locale.ROOT, "%." + digits.toInt() + "f", this.toDouble())

operator fun Number.plus(other: String): String = this.toString() + other
