/*
 * Checks StateRestorer as the saved-state backend of a SavedStateRegistryOwner: Owner pairs a
 * LifecycleRegistry with a restorer whose controller serves as savedStateRegistry. A provider's
 * bundle, saved from one owner by performSave, is passed to a fresh owner's performRestore and
 * read back by key. A view given an owner with setOwner must resolve it through the view-tree
 * lookup. The second test pins the lifecycle limits: attach throws once the owner is CREATED, and
 * a restore after STARTED throws with the state named in its message.
 */
package app.restore

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StateRestorerTest {

    private class Owner : SavedStateRegistryOwner {
        /**
         * createUnsafe skips the main-thread checks of a normal LifecycleRegistry, so the tests
         * can set states directly.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        /**
         * registry is declared first, so it already exists if create reads lifecycle through this.
         */
        val restorer = StateRestorer.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry get() = restorer.controller
    }

    @Test
    fun savedStateComesBackThroughTheRegistry() {
        val first = Owner()
        first.restorer.performRestore(null)
        first.savedStateRegistry.registerSavedStateProvider("k") { Bundle().apply { putInt("v", 7) } }
        val saved = Bundle()
        first.restorer.performSave(saved)
        val second = Owner()
        second.restorer.performRestore(saved)
        assertEquals(7, second.savedStateRegistry.consumeRestoredStateForKey("k")!!.getInt("v"))

        val view = View(RuntimeEnvironment.getApplication())
        view.setOwner(second)
        assertSame(second, view.findViewTreeSavedStateRegistryOwner())
        // Passing null removes the owner again.
        view.setOwner(null)
        assertNull(view.findViewTreeSavedStateRegistryOwner())
    }

    @Test
    fun attachAndRestoreRefuseLateLifecycleStates() {
        val created = Owner()
        created.registry.currentState = Lifecycle.State.CREATED
        // A fresh owner is INITIALIZED; after moving it to CREATED, attach must throw.
        assertThrows(IllegalStateException::class.java) { created.restorer.attach() }
        val started = Owner()
        // The first restore at INITIALIZED succeeds; only the repeat after the move to STARTED
        // throws.
        started.restorer.performRestore(null)
        started.registry.currentState = Lifecycle.State.STARTED
        val e = assertThrows(IllegalStateException::class.java) { started.restorer.performRestore(null) }
        assertTrue(e.message!!.contains("STARTED"))
    }
}
