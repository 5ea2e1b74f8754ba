/*
 * Exception carrying an explicit error code, which is prefixed in brackets to its message.
 */
package garnorix.error

class TechnicalException(
    override val code: String,
    message: String,
    override val userMessage: String? = null,
    cause: Throwable? = null,
) : Exception("[$code] $message", cause), CodedError
