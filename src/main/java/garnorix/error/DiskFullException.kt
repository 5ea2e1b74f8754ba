/*
 * Models full storage as a CodedError with code disk_full, detected by exception class name or
 * message text.
 */
package garnorix.error

class DiskFullException(
    cause: Throwable? = null,
) : Exception("storage is full", cause), CodedError {
    override val code: String = "disk_full"
    override val userMessage: String? = null
}

fun Throwable.isOutOfSpace(): Boolean {
    if (this::class.simpleName == "SQLiteFullException") return true
    // Without a message, only the class-name check above can match.
    val text = message ?: return false
    return "ENOSPC" in text || "No space left on device" in text || "SQLITE_FULL" in text
}
