package garnorix.example

import garnorix.error.TechnicalException
import garnorix.error.errorCode
import garnorix.log.FileLogger
import garnorix.log.LoggingWorker
import garnorix.log.markTrail
import java.io.IOException
import kmpcommon.log.Crumb
import kmpcommon.log.Logger
import kotlinx.coroutines.runBlocking
import okio.Path.Companion.toPath

/**
 * Logs into the folder named by the one argument, as an app would, then prints the error's code
 * and the log files to attach to an issue.
 */
fun main(args: Array<String>) = runBlocking {
    val worker = LoggingWorker(args.single().toPath())
    val logger = FileLogger(worker).fork(listOf(Crumb("player"), Crumb("load")))
    logger.log(Logger.Level.INFO, "loading the queue", null)

    val error = TechnicalException("db", "open failed", cause = IOException("No space left on device"))
        .markTrail(logger)
    logger.log(Logger.Level.ERROR, "queue not loaded", error)
    // The innermost classified cause wins: "disk_full", not "db".
    println(error.errorCode())

    worker.flush()
    worker.filePaths().forEach(::println)
}
