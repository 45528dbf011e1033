/*
 * Unit tests of FetchSettings.Builder. build captures the builder's values at that moment, and
 * later setter calls leave settings already built unchanged. The defaults are 60 for the fetch
 * timeout and 43200 for the minimum fetch interval, and zero is accepted. A negative value throws
 * IllegalArgumentException and keeps the value set before.
 */
package app.config

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FetchSettingsTest {

    @Test
    fun builtSettingsKeepTheBuildersValuesOfTheirTime() {
        val builder = FetchSettings.Builder()
        val defaults = builder.build()
        val zeros = builder.setFetchTimeout(0).setMinimumFetchInterval(0).build()
        // Both objects were built before this change, so neither of them should follow it.
        builder.setFetchTimeout(5).setMinimumFetchInterval(7)
        assertEquals(listOf(60L, 43200L), listOf(defaults.fetchTimeout, defaults.minimumFetchInterval))
        assertEquals(listOf(0L, 0L), listOf(zeros.fetchTimeout, zeros.minimumFetchInterval))
    }

    @Test
    fun negativeValuesAreRejectedLeavingTheBuilderUnchanged() {
        val builder = FetchSettings.Builder().setFetchTimeout(5).setMinimumFetchInterval(7)
        assertThrows(IllegalArgumentException::class.java) { builder.setFetchTimeout(-1) }
        assertThrows(IllegalArgumentException::class.java) { builder.setMinimumFetchInterval(-1) }
        val settings = builder.build()
        assertEquals(listOf(5L, 7L), listOf(settings.fetchTimeout, settings.minimumFetchInterval))
    }
}
