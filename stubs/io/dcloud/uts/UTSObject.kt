// Stand-in for the UTS runtime (not served by any registry): the object types a script value
// becomes on Android, the callback a script function becomes, and the object-literal helper.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject {
	private val values = LinkedHashMap<String, Any?>()

	operator fun set(key: String, value: Any?) {
		values[key] = value
	}

	fun toMap(): kotlin.collections.Map<String, Any?> = LinkedHashMap(values)
}

@Suppress("FunctionName")
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject {
	val obj = UTSJSONObject()
	for (pair in pairs) {
		obj[pair.first] = pair.second
	}
	return obj
}

/** A script function handed to native code; the runtime implements it. */
abstract class UTSCallback {
	abstract operator fun invoke(vararg args: Any?): Any?
}

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
