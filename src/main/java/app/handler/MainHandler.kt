package app.handler

import android.os.Handler

/**
 * The main looper's handler, wrapped as the one [HandlerBase].
 */
class MainHandler(val handler: Handler) : HandlerBase()
