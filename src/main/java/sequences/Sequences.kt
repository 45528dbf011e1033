/*
 * Turns an iterator into a sequence that can be iterated once, and adds the once-only rule to any
 * sequence.
 */
package sequences

public fun <T> Iterator<T>.asSequence(): Sequence<T> = object : Sequence<T> {
    override fun iterator(): Iterator<T> = this@asSequence
}.constrainOnce()

public fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    // A sequence that is already consumable is returned as is, not wrapped twice.
    return if (this is ConsumableSequence<*>) this else ConsumableSequence(this)
}
