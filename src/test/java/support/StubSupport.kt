package support

import android.content.Context
import com.nordanix.meterd.ConfigStore
import stubserver.StubServer
import java.io.File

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
}
