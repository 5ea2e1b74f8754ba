package garnorix.log

import kmpcommon.log.Logger
import kmpcommon.nowMs
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import okio.Buffer
import okio.BufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer

/**
 * The worker behind [FileLogger]. It takes lines from [enqueue] and writes them to disk — one at a
 * time on a background dispatcher, so it never blocks the thread that called `log()`.
 *
 * Your code only ever calls [enqueue] and [flush]. Everything else (the background work, the file,
 * rotation, how a line is formatted) is hidden inside. That means you can't open the file twice or
 * write half a line, because only this one object ever touches the file.
 *
 * @param directory where the log file lives.
 * @param fileName main log file name.
 * @param maxFileBytes rotate a file once it gets this big.
 * @param keepFiles total files kept (current + rotated). With 1 only the current file is kept and
 * it is deleted on rollover.
 * @param queueCapacity at most this many lines wait in memory; past this size the oldest gets
 * dropped first so the app never freezes.
 */
class LoggingWorker(
    directory: Path,
    private val fs: FileSystem = FileSystem.SYSTEM,
    private val fileName: String = "ymusic.log",
    private val maxFileBytes: Long = 5L * 1024 * 1024,
    private val keepFiles: Int = 3,
    queueCapacity: Int = 100,
) {

    private val dir: Path = directory
    private val current: Path = dir.resolve(fileName)

    /** One pending log entry; the worker formats it when writing. */
    private class Line(
        val ts: Long,
        val level: Logger.Level,
        val path: String,
        val message: String,
        val error: Throwable?,
    )

    /** "Flush now" - the caller waits on [done]. */
    private class Flush(val done: CompletableDeferred<Unit>)

    // Buffered + DROP_OLDEST: never blocks the caller, never crashes when full.
    private val lines = Channel<Line>(queueCapacity, BufferOverflow.DROP_OLDEST)
    private val commands = Channel<Flush>(Channel.UNLIMITED)

    /**
     * Effectively single-threaded: both coroutines below run one at a time, so sink, written and
     * dead need no locks.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    // Only ever touched on the worker dispatcher — single writer, so no locks needed.
    private var sink: BufferedSink? = null
    private var written = 0L
    private var dead = false

    init {
        // keepFiles 0 would make rotate() address a negative slot; maxFileBytes 0 would rotate
        // after every line.
        require(keepFiles >= 1)
        require(maxFileBytes > 0)

        scope.launch {
            try {
                for (line in lines) writeLine(line)
            } finally {
                closeSink()
            }
        }
        scope.launch {
            for (cmd in commands) {
                // Steps back behind the line writer's pending turn, which writes every line
                // enqueued before this flush, so none is left unwritten when done completes.
                yield()
                // A failed flush still completes done, so flush() callers are never stranded by a
                // disk error.
                runCatching { sink?.flush() } // never trust the disk
                cmd.done.complete(Unit)
            }
        }
    }

    /**
     * Hand off one finished line. Never blocks and never throws — the oldest pending line is dropped
     * instead. Safe from any thread, including dying ones (uncaught-exception hook).
     */
    fun enqueue(level: Logger.Level, path: String, message: String, error: Throwable?) {
        // With DROP_OLDEST, trySend never suspends; a full queue evicts the oldest line rather
        // than failing.
        runCatching { lines.trySend(Line(Clock.System.nowMs(), level, path, message, error)) }
    }

    /** Wait until every line already enqueued has been written and flushed to the OS. */
    suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        commands.send(Flush(done))
        done.await()
    }

    /**
     * The log files ([keepFiles] at most), oldest rotated one first and the current one last,
     * skipping any that do not exist yet — for uploading as issue attachments.
     */
    fun filePaths(): List<String> =
        (keepFiles - 1 downTo 0)
            .fold(ArrayList<String>(keepFiles)) { acc, i ->
                val p = fileAt(i)
                // Counting down yields oldest first; with keepFiles 3: name.2, name.1, then name.
                if (fs.exists(p)) acc.add(p.toString())
                acc
            }

    // === worker dispatcher only from here on ===

    private fun writeLine(line: Line) {
        // Once a write has failed, every later line is dropped for this worker's lifetime.
        if (dead) return
        runCatching {
            val s = openSink()
            val buf = s.buffer
            val start = buf.size
            writeTimestamp(buf, line.ts)
            buf.writeByte(' '.code)
            buf.writeUtf8(line.level.name)
            if (line.path.isNotEmpty()) {
                buf.writeByte(' '.code)
                buf.writeUtf8(line.path)
            }
            buf.writeUtf8(": ")
            buf.writeUtf8(line.message)
            line.error?.let { err ->
                buf.writeByte('\n'.code)
                val stack = err.stackTraceToString()
                // Cuts the trace at 2000 UTF-16 chars; the closing newline is still written.
                if (stack.length > 2000) {
                    buf.writeUtf8(stack, 0, 2000)
                } else {
                    buf.writeUtf8(stack)
                }
            }
            buf.writeByte('\n'.code)
            // Track the file size from the bytes just added, without asking the file system again.
            written += buf.size - start
            // Flushing per line keeps the file current if the process dies.
            s.flush()
            // Checked after writing, so a file can end up past maxFileBytes by one line.
            if (written >= maxFileBytes) rotate()
        }.onFailure {
            // Out of disk / lost permission. The log file is not worth crashing over:
            // stop trying, and free the sink so the log file is not held.
            dead = true
            closeSink()
        }
    }

    private fun openSink(): BufferedSink {
        sink?.let { return it }
        fs.createDirectories(dir)
        // Resumes counting from the existing file's size; an unknown size counts as 0.
        written = if (fs.exists(current)) fs.metadata(current).size ?: 0L else 0L
        // A file already past its limit is rotated before writing into it.
        if (written >= maxFileBytes) rotate()
        return fs.appendingSink(current).buffer().also { sink = it }
    }

    /**
     * Shift the files down: `.1 → .2`, `.2 → .3`, …, current → `.1`. The last slot is deleted
     * first, leaving at most [keepFiles] files. One rename per shift: readers either see the whole
     * old file or the whole new one — never half of either.
     */
    private fun rotate() {
        closeSink()
        // With keepFiles 1 this slot is current itself, so rollover just deletes it.
        fileAt(keepFiles - 1).let { if (fs.exists(it)) fs.delete(it, false) }
        // Highest index first so no rename lands on a file not yet moved; keepFiles 3 gives only
        // .1 → .2 here.
        for (i in keepFiles - 2 downTo 1) {
            val from = fileAt(i)
            if (fs.exists(from)) fs.atomicMove(from, fileAt(i + 1))
        }
        if (keepFiles > 1 && fs.exists(current)) fs.atomicMove(current, fileAt(1))
        // No fresh file is created: openSink() runs again only when a line actually needs writing.
        written = 0
    }

    private fun fileAt(index: Int): Path =
        if (index == 0) current else dir.resolve("$fileName.$index")

    private fun closeSink() {
        val s = sink ?: return
        // Cleared first, so a failing flush or close never leaves a broken sink for openSink() to
        // reuse.
        sink = null
        runCatching { s.flush() }
        runCatching { s.close() }
    }

    private companion object {
        // "HH.mm.ss.SSS" in local time, written straight into the buffer.
        fun writeTimestamp(buf: Buffer, epochMs: Long) {
            val t = Instant.fromEpochMilliseconds(epochMs)
                .toLocalDateTime(TimeZone.currentSystemDefault())
            buf.writePad2(t.hour); buf.writeByte('.'.code)
            buf.writePad2(t.minute); buf.writeByte('.'.code)
            buf.writePad2(t.second); buf.writeByte('.'.code)
            // Nanoseconds to millis, e.g. 5_123_000 → "005".
            buf.writePad3(t.nanosecond / 1_000_000)
        }

        fun Buffer.writePad2(n: Int) {
            writeByte('0'.code + n / 10)
            writeByte('0'.code + n % 10)
        }

        fun Buffer.writePad3(n: Int) {
            writeByte('0'.code + n / 100)
            writeByte('0'.code + n / 10 % 10)
            writeByte('0'.code + n % 10)
        }
    }
}
