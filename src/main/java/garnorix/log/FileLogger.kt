package garnorix.log

import kmpcommon.log.Crumb
import kmpcommon.log.CrumbLogger
import kmpcommon.log.Logger

/**
 * File-backed [CrumbLogger]. Renders a single line per log:
 * ```
 * HH.mm.ss.SSS LEVEL path: message
 * <error stack, if any>
 * ```
 *
 * The crumb `path` carries the source of the line inline. Lines are pushed into [worker]; the
 * actual disk I/O happens on the worker's dispatcher.
 *
 * One-arg constructor for production wiring; a private two-arg constructor backs [fork].
 */
class FileLogger private constructor(
    private val worker: LoggingWorker,
    crumbs: List<Crumb>,
) : CrumbLogger(crumbs) {

    constructor(worker: LoggingWorker) : this(worker, emptyList())

    /**
     * Forks share the one worker, so every forked logger writes into the same file.
     */
    override fun fork(crumbs: List<Crumb>): CrumbLogger = FileLogger(worker, crumbs)

    override fun log(level: Logger.Level, message: String, error: Throwable?) {
        // Only queues the line; formatting and disk I/O happen later on the worker.
        worker.enqueue(level, path, message, error)
    }
}
