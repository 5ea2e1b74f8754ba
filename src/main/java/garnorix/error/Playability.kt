package garnorix.error

enum class Playability { SignInRequired, Unavailable, RetryLater }

// Statuses that need an account or an age check.
private val SIGN_IN_STATUSES =
    setOf("LOGIN_REQUIRED", "AGE_CHECK_REQUIRED", "AGE_VERIFICATION_REQUIRED")

// Any other UPPER_SNAKE status is treated as unavailable.
private val PLAYABILITY_STATUS = Regex("[A-Z][A-Z_]*")

/**
 * Maps a playability status code to the client's action. `ERROR` is the one that should retry.
 * `null` or an unrecognised code maps to `null`.
 */
fun playabilityOf(code: String?): Playability? =
    when {
        code == null -> null
        code in SIGN_IN_STATUSES -> Playability.SignInRequired
        // Must stay above the regex check, because ERROR also matches it and would map to
        // Unavailable.
        code == "ERROR" -> Playability.RetryLater
        // The whole code must match, so "ok" or "E1" map to null.
        PLAYABILITY_STATUS.matches(code) -> Playability.Unavailable
        else -> null
    }
