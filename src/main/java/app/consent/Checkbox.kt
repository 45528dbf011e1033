/*
 * Models one consent checkbox whose visibility and optionality depend on a country string read
 * from ConfigStore, matched against its show and optional lists.
 */
package app.consent

import android.content.Context
import android.text.TextUtils
import com.nordanix.meterd.ConfigStore

class Checkbox(val key: String, private val optional: String, private val show: String, val text: String) {

    var checked: Boolean = false

    fun isShown(context: Context): Boolean {
        // An empty show list hides the box, while a missing country shows it.
        if (TextUtils.isEmpty(show)) return false
        val country = ConfigStore.getString(context, "Hd4sMRDH3k0AXKlbQjws") ?: return true

        // "*" matches every country
        return if (show == "*") true else show.contains(country)
    }

    fun isOptionalFor(context: Context): Boolean {
        // An empty optional list makes the box required, and a hidden box is always optional.
        // Matching is by substring, so optional "DE,AT" with country "AT" returns true.
        if (TextUtils.isEmpty(optional)) return false
        if (!isShown(context)) return true
        val country = ConfigStore.getString(context, "Hd4sMRDH3k0AXKlbQjws") ?: return true

        return if (optional == "*") true else optional.contains(country)
    }

    override fun toString(): String {
        return "Checkbox(key='$key', optional='$optional', show='$show', text='$text', checked=$checked)"
    }
}
