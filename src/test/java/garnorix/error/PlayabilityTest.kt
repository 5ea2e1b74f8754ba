/*
 * Checks that playabilityOf maps status strings to client actions: three sign-in statuses, ERROR
 * to retry later, a content check to unavailable, and null for anything else, lowercase "ok" and
 * null among them.
 */
package garnorix.error

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PlayabilityTest {

    @Test
    fun `statuses map to the client's action`() {
        for (status in listOf("LOGIN_REQUIRED", "AGE_CHECK_REQUIRED", "AGE_VERIFICATION_REQUIRED")) {
            assertEquals(Playability.SignInRequired, playabilityOf(status), status)
        }
        assertEquals(Playability.RetryLater, playabilityOf("ERROR"))
        assertEquals(Playability.Unavailable, playabilityOf("CONTENT_CHECK_REQUIRED"))
        assertNull(playabilityOf("ok"))
        assertNull(playabilityOf("E1"))
        assertNull(playabilityOf(null))
    }
}
