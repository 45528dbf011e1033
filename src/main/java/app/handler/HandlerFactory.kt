/*
 * Builds Handlers for a given Looper, optionally asynchronous so their messages are not held back
 * by synchronization barriers, and exposes a main-thread dispatcher created when the object is
 * first loaded. createHandler picks the async route by API level and falls back to a plain Handler
 * when no async route is found.
 */
package app.handler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object HandlerFactory {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val mainDispatcher: HandlerBase? = runCatching {
        MainHandler(createHandler(Looper.getMainLooper(), true))
    }.getOrNull()

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        if (async) {
            // From API 28 the static createAsync factory exists and is called through reflection;
            // older releases try the three-argument constructor that takes an async flag.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
            else {
                // Reflective lookup of the async Handler constructor; plain Handler when it is absent
                val ctor = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (ignored: NoSuchMethodException) {
                    return Handler(looper)
                }
                // Passes a null callback and true as the async flag.
                ctor.newInstance(looper, null, true)
            }
        }
        return Handler(looper)
    }
}
