package app.translation

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

/**
 * Fetches the translations for one language and keeps them flattened: nested keys joined with
 * '.', array elements suffixed by their index, an object element kept as its JSON text.
 */
class TranslationLoader(
    private val context: Context,
    private val langCode: String,
    private val rulesUrl: String?
) : Runnable {

    // Filled on the loader thread, read from the main thread.
    private val translations = ConcurrentHashMap<String, String>()

    override fun run() {
        try {
            val connection = URL("$rulesUrl?lang=$langCode").openConnection() as HttpURLConnection
            val body = try {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } finally {
                connection.disconnect()
            }
            flatten("", JSONObject(body))
        } catch (e: Exception) {
            // Translations stay empty; the caller keeps polling.
            TranslationLogger.log(Level.SEVERE)
        }
    }

    private fun flatten(prefix: String, json: JSONObject) {
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val name = if (prefix.isEmpty()) key else "$prefix.$key"
            when (val value = json.get(key)) {
                is JSONObject -> flatten(name, value)
                is JSONArray -> for (i in 0 until value.length()) {
                    translations[name + i] = value.get(i).toString()
                }
                else -> translations[name] = value.toString()
            }
        }
    }

    fun getTranslation(key: String): String? = translations[key]

    /**
     * The value as text, "" when missing.
     */
    fun getString(key: String): String = translations[key] ?: ""
}
