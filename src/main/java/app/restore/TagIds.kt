package app.restore

import androidx.savedstate.R

object TagIds {
    /**
     * The tag that ViewTreeSavedStateRegistryOwner reads.
     */
    @JvmField
    val savedStateOwner = R.id.view_tree_saved_state_registry_owner
}
