/*
 * Reads ThreadLocalRandomSource.impl on a separate thread and asserts that it is the same instance
 * ThreadLocalRandom.current() returns on the test thread.
 */
package app.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.concurrent.thread
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: kotlin.random.Random's setup probes android.os.Build, which fails outside a sandbox.
@RunWith(RobolectricTestRunner::class)
class ThreadLocalRandomSourceTest {

    @Test
    fun drawsFromTheCallingThreadsThreadLocalRandom() {
        val source = ThreadLocalRandomSource()
        var impl: Random? = null
        // join waits for the thread to finish, so impl is already set when the assertion reads it.
        thread { impl = source.impl }.join()
        assertSame(ThreadLocalRandom.current(), impl)
    }
}
