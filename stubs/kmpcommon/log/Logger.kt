// Stand-in for the outside package kmpcommon (its logger types), which no registry serves.
package kmpcommon.log

/** One crumb of a logger's trail, such as the screen or the request a line comes from. */
class Crumb(val tag: String)

interface Logger {
    enum class Level { INFO, ERROR }

    /** The crumbs this logger was made with, outermost first. */
    val trail: List<Crumb>

    fun log(level: Level, message: String, error: Throwable?)
}

/**
 * A [Logger] whose trail is [crumbs]; [path] joins their tags for the log line.
 */
abstract class CrumbLogger(crumbs: List<Crumb>) : Logger {
    override val trail: List<Crumb> = crumbs

    val path: String = crumbs.joinToString("/") { it.tag }

    /** A logger of the same kind whose trail is [crumbs]. */
    abstract fun fork(crumbs: List<Crumb>): CrumbLogger
}
