package garnorix.log

import kmpcommon.log.Crumb

/**
 * Carries a breadcrumb trail as a suppressed exception; its message is the crumb tags joined
 * by `/`.
 */
class TrailMark(val trail: List<Crumb>) : Exception(
    trail.joinToString("/") { it.tag }
)
