/*
 * Lets the wrapped sequence be iterated once: the atomic swap to null gives only the first caller
 * an iterator, and later calls throw.
 */
package sequences

import java.util.concurrent.atomic.AtomicReference

internal class ConsumableSequence<T>(sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    override fun iterator(): Iterator<T> =
        sequenceRef.getAndSet(null)?.iterator() ?: throw IllegalStateException("This sequence can be consumed only once.")
}
