/*
 * Extension functions on Sequence: conversion to Iterable, mapping through TransformingSequence,
 * and copying items into collections.
 */
package sequences

public fun <T> Sequence<T>.asIterable(): Iterable<T> {
    // Each iterator() on the Iterable calls the sequence again, so a once-only sequence fails the
    // second time.
    return Iterable { iterator() }
}

public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    return TransformingSequence(this, transform)
}

public fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

public fun <T> Sequence<T>.toList(): List<T> {
    // Copies into a new ArrayList and returns a read-only view of it.
    return java.util.Collections.unmodifiableList(this.toMutableList())
}


public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return toCollection(ArrayList<T>())
}
