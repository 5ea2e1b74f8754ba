package garnorix.log

import kmpcommon.log.Crumb
import kmpcommon.log.Logger

/**
 * Carries a breadcrumb trail as a suppressed exception; its message is the crumb tags joined
 * by `/`.
 */
class TrailMark(val trail: List<Crumb>) : Exception(
    trail.joinToString("/") { it.tag }
)

/**
 * Attaches [TrailMark] to `this`'s suppressed list, skipping a null logger, and dedupes so an
 * outer rethrow doesn't double-attach
 */
fun Throwable.markTrail(logger: Logger?): Throwable {
    // The dedupe checks only this throwable's own suppressed list, not its causes.
    if (logger != null && suppressedExceptions.none { it is TrailMark }) {
        addSuppressed(TrailMark(logger.trail))
    }
    return this
}

/** Returns the trail of the deepest [TrailMark] along `this`'s cause chain, or null.
 * Caps at 100 hops so a cyclic cause chain can't hang a crash hook
 */
fun Throwable.trailMark(): List<Crumb>? {
    var deepest: List<Crumb>? = null
    var hops = 0
    var t: Throwable? = this
    while (t != null && hops++ < 100) {
        // Deeper causes overwrite earlier hits, so the innermost mark's trail wins.
        for (s in t.suppressedExceptions) if (s is TrailMark) deepest = s.trail
        t = t.cause
    }
    return deepest
}
