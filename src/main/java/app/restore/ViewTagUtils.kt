package app.restore

import android.view.View

/**
 * Passing null clears the tag stored under TagIds.savedStateOwner.
 */
fun View.setOwner(owner: SavedStateOwner?) {
    return setTag(TagIds.savedStateOwner, owner)
}
