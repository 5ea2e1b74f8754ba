/*
 * Checks the JsonObject readers against one parsed object: typed getters return their value, the
 * OrNull forms give null for a wrong type or JSON null, and a required getter throws
 * IllegalStateException naming a missing key.
 */
package garnorix.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JsonObjectsTest {

    private val json = Json.parseToJsonElement(
        """{"s":"x","n":5,"big":5000000000,"d":1.5,"b":true,"nul":null,"o":{"k":1},"a":[{"i":1},2,"s",{"i":2}]}"""
    ).jsonObject

    @Test
    fun `typed readers read their type`() {
        assertEquals("x", json.string("s"))
        assertEquals(5, json.int("n"))
        // 5000000000 is past the Int range, so only the long reader can read it.
        assertEquals(5_000_000_000L, json.long("big"))
        assertEquals(1.5, json.double("d"))
        assertEquals(true, json.bool("b"))
        assertEquals(1, json.objectOrNull("o")?.int("k"))
        // The array mixes objects with 2 and "s"; only the two objects are read, giving i values 1
        // and 2.
        assertEquals(listOf(1, 2), json.objects("a").map { it.int("i") })
    }

    @Test
    fun `numbers, nulls and missing keys`() {
        assertNull(json.stringOrNull("n"))
        assertNull(json.stringOrNull("nul"))
        assertNull(json.intOrNull("nul"))
        val missing = assertFailsWith<IllegalStateException> { json.string("gone") }
        assertTrue("gone" in missing.message.orEmpty())
        // A missing array key gives an empty list, not an exception.
        assertEquals(emptyList(), json.objects("gone"))
    }
}
