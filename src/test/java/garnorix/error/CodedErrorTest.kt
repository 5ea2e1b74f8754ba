/*
 * Checks how an error code is read from a throwable's cause chain: a coded cause deeper in the
 * chain wins over outer ones, a ConnectException counts as network, an out-of-space failure
 * becomes a DiskFullException, and a chain that loops still gives an answer.
 */
package garnorix.error

import java.io.IOException
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class CodedErrorTest {

    @Test
    fun `the innermost classified cause gives the code`() {
        val db = TechnicalException("db", "open failed")
        assertEquals("[db] open failed", db.message)
        // The outer exception has its own code "outer", yet the wrapped "db" code is returned, as
        // the deeper one.
        assertEquals("db", TechnicalException("outer", "wrapped", cause = db).errorCode())
        assertEquals("network", TechnicalException("api", "failed", cause = ConnectException()).errorCode())
        // Neither exception carries a code, so the result is null rather than a default.
        assertNull(RuntimeException(IllegalStateException("no code")).errorCode())
    }

    @Test
    fun `out of space gives disk_full around the original`() {
        val full = IOException("No space left on device")
        val coded = RuntimeException(full).codedError()
        assertTrue(coded is DiskFullException)
        assertEquals("disk_full", coded.code)
        // The original IOException stays reachable as the cause, so no detail is lost by the
        // wrapping.
        assertSame(full, coded.cause)
    }

    @Test
    fun `a cause chain that loops back still ends`() {
        val a = RuntimeException("a")
        val b = RuntimeException("b", a)
        // This makes the cycle a, b, a; errorCode must stop and return null rather than walk the
        // chain forever.
        a.initCause(b)
        assertNull(a.errorCode())
    }

    /**
     * Only its class name can mark it as out of space, as it has no message.
     */
    class SQLiteFullException : Exception()

    @Test
    fun `out of space is told by class name or message`() {
        assertTrue(SQLiteFullException().isOutOfSpace())
        for (text in listOf("write: ENOSPC", "No space left on device", "SQLITE_FULL: disk full")) {
            assertTrue(IOException(text).isOutOfSpace(), text)
        }
        assertFalse(IOException("Permission denied").isOutOfSpace())
        /**
         * A message of null is not out of space.
         */
        assertFalse(IOException().isOutOfSpace())
    }
}
