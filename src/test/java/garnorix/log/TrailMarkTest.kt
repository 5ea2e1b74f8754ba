/*
 * Checks that markTrail adds one TrailMark suppressed exception carrying the logger's trail path,
 * even when called twice, and that trailMark returns the trail of the deepest marked throwable in
 * the cause chain.
 */
package garnorix.log

import java.nio.file.Path
import kmpcommon.log.Crumb
import okio.Path.Companion.toOkioPath
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TrailMarkTest {

    @TempDir
    lateinit var tmp: Path

    @Test
    fun `markTrail attaches one mark and trailMark finds the deepest`() {
        val root = FileLogger(LoggingWorker(tmp.toOkioPath()))
        val inner = root.fork(listOf(Crumb("player"), Crumb("load")))

        val error = IllegalStateException("boom").markTrail(inner).markTrail(inner)
        val marks = error.suppressedExceptions.filterIsInstance<TrailMark>()
        assertEquals(listOf("player/load"), marks.map { it.message })

        val outer = RuntimeException(error).markTrail(root.fork(listOf(Crumb("screen"))))
        // The outer throwable is marked with screen, yet the inner player/load trail is returned.
        assertEquals(inner.trail, outer.trailMark())

        // A null logger adds no mark.
        assertEquals(0, RuntimeException().markTrail(null).suppressedExceptions.size)
        assertNull(IllegalStateException("no mark").trailMark())
    }
}
