/*
 * Groups the consent screen texts with its checkboxes and decides whether acceptance may proceed.
 */
package app.consent

import android.content.Context

class Consent(
    val accept: String,
    val close: String,
    val decline: String,
    val error: String,
    val footer: String,
    val header: String,
    val pp: String,
    val tos: String,
    val title: String,
    val checkboxes: ArrayList<Checkbox>
) {

    /**
     * Returns true only if every checkbox is either checked or optional for the current country.
     * An empty checkbox list yields true.
     */
    fun areRequiredChecked(context: Context): Boolean {
        checkboxes.forEach {
            if (!(it.checked || it.isOptionalFor(context))) return false
        }

        return true
    }

    override fun toString(): String {
        return "Consent(accept='$accept', close='$close', decline='$decline', error='$error', footer='$footer', header='$header', pp='$pp', tos='$tos', title='$title', checkboxes=${checkboxes.size})"
    }
}
