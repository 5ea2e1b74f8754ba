/*
 * Checks LoggingWorker and FileLogger writing into a temporary folder: the line format with time,
 * level, trail path and stack trace, that flush returns only once earlier lines are on disk,
 * size-based rotation with a cap on kept files, and that a failed write is swallowed. The log
 * helper writes its messages through a fresh FileLogger and then flushes, so each assertion reads
 * a settled file.
 */
package garnorix.log

import java.io.File
import java.nio.file.Path
import kmpcommon.log.Crumb
import kmpcommon.log.Logger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class LoggingWorkerTest {

    @TempDir
    lateinit var tmp: Path

    /**
     * Matches the line's time stamp: three two-digit fields and three digits, joined by dots.
     */
    private val time = """\d\d\.\d\d\.\d\d\.\d{3}"""

    private fun text(path: String) = File(path).readText()

    private fun LoggingWorker.log(vararg messages: String) = runBlocking {
        val logger = FileLogger(this@log)
        for (m in messages) logger.log(Logger.Level.INFO, m, null)
        flush()
    }

    @Test
    fun `a logger and its fork write lines into one file`() = runBlocking {
        val worker = LoggingWorker(tmp.toOkioPath(), fileName = "app.log")
        val logger = FileLogger(worker)
        logger.log(Logger.Level.INFO, "started", null)
        logger.fork(listOf(Crumb("player"), Crumb("load")))
            .log(Logger.Level.ERROR, "failed", IllegalStateException("boom"))
        worker.flush()

        val file = tmp.resolve("app.log").toString()
        assertEquals(listOf(file), worker.filePaths())
        val lines = text(file).lines()
        // The root logger has an empty path, so the colon follows the level directly.
        assertTrue(Regex("$time INFO: started").matches(lines[0]), lines[0])
        assertTrue(Regex("$time ERROR player/load: failed").matches(lines[1]), lines[1])
        // The error follows on its own line as its toString, then its stack frames.
        assertEquals("java.lang.IllegalStateException: boom", lines[2])
        assertTrue(lines[3].trim().startsWith("at "), lines[3])
    }

    @Test
    fun `flush waits for the line logged just before it, every time`() {
        val worker = LoggingWorker(tmp.toOkioPath(), fileName = "app.log")
        val file = tmp.resolve("app.log").toString()
        for (i in 1..500) {
            // The helper flushes after each line, so the file must end with this line at once; 500
            // rounds catch a flush that returns before the write lands.
            worker.log("line $i")
            assertTrue(text(file).endsWith("INFO: line $i\n"), "flush $i")
        }
    }

    @Test
    fun `files rotate past maxFileBytes and keepFiles stay`() {
        // Each line is 21 bytes, so the second line in a file rotates it.
        File(tmp.toFile(), "app.log").writeText("x".repeat(40) + "\n")
        val worker = LoggingWorker(tmp.toOkioPath(), fileName = "app.log", maxFileBytes = 30, keepFiles = 3)
        val (current, one, two) = listOf("app.log", "app.log.1", "app.log.2").map { tmp.resolve(it).toString() }

        // The file already past the limit moves to .1 before the first line is written.
        worker.log("a", "b", "c")
        // filePaths lists the oldest file first; once a and b (42 bytes) fill a file, it rotates
        // to .1, the old file moves to .2, and c starts a new current file.
        assertEquals(listOf(two, one, current), worker.filePaths())
        assertEquals("x".repeat(40) + "\n", text(two))
        assertTrue(Regex("$time INFO: a\n$time INFO: b\n").matches(text(one)), text(one))
        assertTrue(text(current).endsWith("INFO: c\n"))

        // d brings the current file to 42 bytes, so it rotates to .1, a and b move to .2 and the
        // oldest file drops as keepFiles is 3; no current file exists until the next line.
        worker.log("d")
        assertEquals(listOf(two, one), worker.filePaths())
        assertTrue(text(two).endsWith("INFO: b\n"))
        assertTrue(text(one).endsWith("INFO: d\n"))

        // With keepFiles 1 no rotated file is kept, so the rollover after the first line leaves no
        // file at all.
        val single = LoggingWorker(tmp.toOkioPath(), fileName = "one.log", maxFileBytes = 1, keepFiles = 1)
        single.log("gone on rollover")
        assertEquals(emptyList(), single.filePaths())
        assertTrue(!tmp.resolve("one.log").toFile().exists())
    }

    @Test
    fun `a failed write neither throws nor strands flush`() {
        // A regular file stands where the log folder must go, so every write beneath it fails.
        val blocked = tmp.resolve("file").toFile().apply { writeText("") }
        val worker = LoggingWorker(blocked.toPath().resolve("logs").toOkioPath())
        // The timeout turns a flush that never returns into a test failure instead of a hang.
        runBlocking { withTimeout(5_000) { worker.log("lost", "lost too") } }
        assertEquals(emptyList(), worker.filePaths())
    }
}
