/*
 * Typed field accessors for kotlinx.serialization JsonObject: each OrNull variant returns null
 * when the key is absent or holds the wrong element kind, and each plain variant wraps it in
 * checkNotNull, throwing IllegalStateException that names the key.
 */
package garnorix.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

fun JsonObject.primitiveOrNull(key: String): JsonPrimitive? = this[key] as? JsonPrimitive

fun JsonObject.stringOrNull(key: String): String? {
    val primitive = primitiveOrNull(key) ?: return null
    // Only quoted JSON strings count, so a number or boolean such as 42 returns null rather than
    // its text.
    return if (primitive.isString) primitive.content else null
}

fun JsonObject.string(key: String): String = checkNotNull(stringOrNull(key)) { "Missing string key $key" }

/**
 * Yields null when the content is not a whole number within Int range, for example 3.5.
 */
fun JsonObject.intOrNull(key: String): Int? = primitiveOrNull(key)?.intOrNull

fun JsonObject.int(key: String): Int = checkNotNull(intOrNull(key)) { "Missing int key $key" }

fun JsonObject.longOrNull(key: String): Long? = primitiveOrNull(key)?.longOrNull

fun JsonObject.long(key: String): Long = checkNotNull(longOrNull(key)) { "Missing long key $key" }

fun JsonObject.doubleOrNull(key: String): Double? = primitiveOrNull(key)?.doubleOrNull

fun JsonObject.double(key: String): Double = checkNotNull(doubleOrNull(key)) { "Missing double key $key" }

fun JsonObject.boolOrNull(key: String): Boolean? = primitiveOrNull(key)?.booleanOrNull

fun JsonObject.bool(key: String): Boolean = checkNotNull(boolOrNull(key)) { "Missing bool key $key" }

fun JsonObject.objectOrNull(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.arrayOrNull(key: String): JsonArray? = this[key] as? JsonArray

/**
 * A missing or non-array key gives an empty list, and array elements that are not objects are
 * dropped.
 */
fun JsonObject.objects(key: String): List<JsonObject> = arrayOrNull(key).orEmpty().filterIsInstance<JsonObject>()
