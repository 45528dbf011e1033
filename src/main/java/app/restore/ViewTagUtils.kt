package app.restore

import android.view.View
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Passing null clears the tag stored under R.id.view_tree_saved_state_registry_owner.
 */
fun View.setOwner(owner: SavedStateRegistryOwner?) {
    return setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
