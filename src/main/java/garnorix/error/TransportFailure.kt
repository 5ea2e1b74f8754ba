/*
 * Singleton CodedError with code network and no user-facing message.
 */
package garnorix.error

internal object TransportFailure : CodedError {
    override val code: String = "network"
    override val userMessage: String? = null
}
