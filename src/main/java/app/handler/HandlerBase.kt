/*
 * Sealed root type joining ProviderBase and ExtensionSupport, adding no members.
 */
package app.handler

import app.core.ExtensionSupport
import app.core.ProviderBase

sealed class HandlerBase : ProviderBase(), ExtensionSupport {
}
