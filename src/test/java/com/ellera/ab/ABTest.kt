/*
 * Tests AB over FlagsmithAB against a local FlagsmithStub, which the companion starts once for the
 * whole class and stops after all tests. Each test first calls init, which builds a new
 * FlagsmithAB from a key, a user id and an API URL and passes it to AB.init, so no test relies on
 * another's setup. The checks cover environment values of each type, user values that change with
 * traits, JSON parsing, and the defaults that come back for disabled, unknown, malformed,
 * unauthorised or unreachable flags.
 */
package com.ellera.ab

import com.ellera.ab.impl.FlagsmithAB
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.FlagsmithStub
import stubs.loadEnvironment

data class Theme(val color: String = "none", val size: Int = 0)

class ABTest {
    companion object {
        private val stub = FlagsmithStub(loadEnvironment())

        @JvmStatic
        @AfterAll
        fun stop() = stub.stop()
    }

    /**
     * With no arguments this gives a client without a user, pointed at the stub with the key it
     * accepts.
     */
    private fun init(uid: String? = null, key: String = "stub-env-key", url: String = stub.apiUrl) =
        AB.init(FlagsmithAB(key, uid, url), true)

    @Test
    fun environmentFlags() {
        init()
        assertTrue(AB.isABEnabled("banner_text", true))
        assertEquals("Hello", AB.getABString("banner_text", null, true))
        assertEquals(42, AB.getABInt("max_items", 0, true))
        assertEquals(86400L, AB.getABLong("cache_ttl", 0L, true))
        assertEquals(1.5f, AB.getABFloat("discount_rate", 0f, true))
        assertTrue(AB.getABBoolean("dark_mode", false, true))
    }

    @Test
    fun userFlagsAndTraits() {
        init("user-1")
        assertFalse(AB.getABBoolean("dark_mode", true, false))
        assertEquals(42, AB.getABInt("max_items", 0, false))
        // Setting plan to premium makes the stub's identity request match a segment, so max_items
        // goes from 42 to 100; after destroy the same read gives 42 again.
        AB.setProfile(mapOf("plan" to "premium"))
        assertEquals(100, AB.getABInt("max_items", 0, false))
        AB.destroy()
        assertEquals(42, AB.getABInt("max_items", 0, false))
    }

    @Test
    fun jsonValue() {
        init()
        assertEquals(Theme("blue", 12), AB.getABJson("theme", Theme(), true))
    }

    @Test
    fun disabledUnknownOrMalformedGiveTheDefault() {
        init()
        assertEquals("none", AB.getABString("legacy_banner", "none", true))
        assertEquals(7, AB.getABInt("no_such_flag", 7, true))
        assertEquals(Theme(), AB.getABJson("broken_theme", Theme(), true))
    }

    @Test
    fun userWithoutOwnStringFallsBackToGlobal() {
        init("user-1")
        assertEquals("Hello", AB.getABString("banner_text", null, false))
    }

    @Test
    fun wrongKeyOrUnreachableServerGiveDefaults() {
        init(key = "wrong-key")
        assertEquals("none", AB.getABString("banner_text", "none", true))
        // Nothing is expected to listen on port 1 of the loopback address, so each read falls back
        // to the default passed in.
        init(url = "http://127.0.0.1:1/api/v1/")
        assertFalse(AB.isABEnabled("dark_mode", true))
        assertEquals(3, AB.getABInt("max_items", 3, true))
    }
}
