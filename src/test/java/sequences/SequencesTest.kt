/*
 * Pins Kotlin sequence behaviour. map runs lazily and again on each terminal operation. The copies
 * made by toList, toMutableList, toCollection and asIterable hold the mapped elements. Once-only
 * sequences, made from an iterator or with constrainOnce, allow a single iteration even when that
 * pass runs on another thread.
 */
package sequences

import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {

    @Test
    fun mapIsLazyAndTheCopiesHoldItsElements() {
        var calls = 0
        val mapped = sequenceOf(1, 2, 3).map { calls++; it * 2 }
        // No element is mapped until a terminal operation runs.
        assertEquals(0, calls)
        assertEquals(listOf(2, 4, 6), mapped.toList())
        assertEquals(listOf(2, 4, 6, 8), mapped.toMutableList().apply { add(8) })
        val set = HashSet<Int>()
        // toCollection fills and returns the collection it was given.
        assertSame(set, mapped.toCollection(set))
        assertEquals(setOf(2, 4, 6), set)
        assertEquals(listOf(2, 4, 6), mapped.asIterable().toList())
        // The list toList returns here rejects add at runtime.
        assertThrows(UnsupportedOperationException::class.java) { (mapped.toList() as MutableList<Int>).add(8) }
    }

    @Test
    fun onceOnlySequencesAllowOnePassFromAnyThread() {
        val fromIterator = listOf(1, 2).iterator().asSequence()
        fromIterator.iterator().next()
        // Taking one element already used the single pass, so a second iteration throws even
        // though the first never finished.
        assertThrows(IllegalStateException::class.java) { fromIterator.toList() }
        val once = sequenceOf(1, 2).constrainOnce()
        // constrainOnce on an already constrained sequence returns that same sequence.
        assertSame(once, once.constrainOnce())
        val iterable = once.asIterable()
        var got: List<Int>? = null
        // The one allowed pass runs on another thread; join makes got visible here afterwards.
        thread { got = iterable.toList() }.join()
        assertEquals(listOf(1, 2), got)
        assertThrows(IllegalStateException::class.java) { iterable.toList() }
    }
}
