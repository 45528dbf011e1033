package support

import android.content.Context
import com.nordanix.meterd.ConfigStore
import com.sun.net.httpserver.HttpServer
import stubserver.StubServer
import java.io.File
import java.net.InetSocketAddress

/**
 * One stub server for the whole run (DemoApi caches its token across tests), and the settings
 * that point the app at it.
 */
object StubSupport {
    val port: Int by lazy { StubServer(File("stubs/data")).start(0) }

    fun pointAppAtServer(context: Context) {
        ConfigStore.putString(context, "base_url", "http://127.0.0.1:$port")
        ConfigStore.putString(context, "RTA24rDw9Wz9BR6k9QmX", "http://127.0.0.1:$port/rules")
        ConfigStore.putString(context, "shiWVnin0lChZt4G6eFA", "http://127.0.0.1:$port/api")
    }

    /** A server on 127.0.0.1 that answers every request with [reply] of its body; returns the port. */
    fun serve(reply: (ByteArray) -> String): Int = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { ex ->
            val out = reply(ex.requestBody.readBytes()).toByteArray()
            ex.sendResponseHeaders(200, if (out.isEmpty()) -1 else out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        start()
        address.port
    }
}
