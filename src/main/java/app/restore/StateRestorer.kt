/*
 * Wraps a SavedStateRegistry for one owner: attach hooks the registry and a Recreator observer
 * onto the owner's lifecycle, performRestore feeds a saved Bundle into the registry, and
 * performSave writes the registry's state out. Attaching must happen while the owner is still
 * INITIALIZED, and restoring must happen before it reaches STARTED.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.restore

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Attaches a [SavedStateRegistry] to the lifecycle of its owner and restores or saves its state.
 */
class StateRestorer private constructor(private val owner: SavedStateRegistryOwner) {
    val controller: SavedStateRegistry = SavedStateRegistry()
    /**
     * Set once attach has run, so performRestore attaches lazily only when nothing called attach
     * first.
     */
    private var restored = false

    fun attach() {
        val lifecycle: Lifecycle = owner.lifecycle
        check(lifecycle.currentState == Lifecycle.State.INITIALIZED) { "Restarter must be created only during owner's initialization stage" }
        lifecycle.addObserver(Recreator(owner))
        controller.performAttach(lifecycle)
        restored = true
    }

    fun performRestore(bundle: Bundle?) {
        if (!restored) {
            attach()
        }
        val lifecycle: Lifecycle = owner.lifecycle
        check(!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) { "performRestore cannot be called when owner is ${lifecycle.currentState}" }
        controller.performRestore(bundle)
    }

    fun performSave(outBundle: Bundle) {
        controller.performSave(outBundle)
    }

    companion object {
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): StateRestorer {
            return StateRestorer(owner)
        }
    }
}
