package garnorix.error

import kmphttp.isTransportFailure

interface CodedError {
    val code: String
    val userMessage: String?
}

/**
 * Walks the cause chain (at most 100 levels) and returns the deepest CodedError found.
 * Transport failures and out-of-space errors are classified as TransportFailure/DiskFullException.
 */
fun Throwable.codedError(): CodedError? {
    var deepest: CodedError? = null
    var depth = 0
    var c: Throwable? = this
    // Later matches overwrite earlier ones, so the innermost classified cause wins. The depth cap
    // also ends a cause chain that loops back on itself.
    while (c != null && depth++ < 100) {
        when {
            c is CodedError -> deepest = c
            c.isTransportFailure() -> deepest = TransportFailure
            c.isOutOfSpace() -> deepest = DiskFullException(cause = c)
        }
        c = c.cause
    }
    return deepest
}

fun Throwable.errorCode(): String? = codedError()?.code
