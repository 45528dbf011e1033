package app.restore

import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

typealias StateRegistry = SavedStateRegistry

typealias SavedStateOwner = SavedStateRegistryOwner
